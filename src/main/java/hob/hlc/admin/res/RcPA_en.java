package hob.hlc.admin.res;

import hob.tools.HashtableResourceBundle;

/**
 * English texts of the administration program that the log settings, the item list and the
 * browse dialog read. The German bundle holds the same keys.
 */
public class RcPA_en extends HashtableResourceBundle
{
	protected final void getContents()
	{
		put("\u0100",	"OK");
		put("\u0101",	"Cancel");
		put("\u0102",	"Help");
		put("\u0103",	"Yes");
		put("\u0104",	"No");
		put("\u010e",	"Close");
		put("\u0121",	"Create");
		put("\u0122",	"Show");
		put("\u1000",	"Administration");
		put("\u1011",	"Delete");
		put("\u1027",	"Edit");
		// Labels of the item type letters (u, b, g, c, d, o, m) in messages of the browse dialog.
		put("\u1060",	"User");
		put("\u1061",	"Object");
		put("\u1062",	"Group");
		put("\u1063",	"Container");
		put("\u1064",	"Organizational unit");
		put("\u1065",	"Organization");
		put("\u1066",	"Domain");
		put("\u2303",	"Log mode");
		put("\u2304",	"No logging");
		put("\u2305",	"Write to log file");
		put("\u2306",	"Send to log server (UDP)");
		put("\u320b",	"IP address");
		put("\u320c",	"Port");
		put("\u3350",	"Log settings");
		put("\u3358",	"Stored at");
		put("\ub507",	"Select an entry of the list first.");
		// {0} is the kind of settings, {1} the entry they are stored at.
		put("\ub672",	"Delete the {0} stored at\n\"{1}\"?");
		put("\ub675",	"log settings");
		// Base path of the help pages of this language.
		put("HELPBASE",	"help/en/entpradmin/Content/");
	}
}
