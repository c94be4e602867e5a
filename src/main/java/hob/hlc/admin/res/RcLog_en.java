package hob.hlc.admin.res;

import hob.tools.HashtableResourceBundle;

/**
 * English texts of the log viewer, its period dialog and the log satellite. The German bundle
 * holds the same keys.
 */
public class RcLog_en extends HashtableResourceBundle
{
	protected final void getContents()
	{
		put("\u0510",	"Log Viewer");
		// {0} is the name and address of the log source.
		put("\u0511",	"Log of {0}");
		put("\u0512",	"Connection closed.");
		put("\u0513",	"{0} lines");
		put("\u0514",	"Invalid data received.");
		put("\u0515",	"Close");
		put("\u0520",	"Log period");
		put("\u0521",	"Server time: {0}");
		put("\u0522",	"From:");
		put("\u0523",	"To:");
		put("\u0524",	"Show new lines as they are written (hot log)");
		put("\u0525",	"Dates as yyyy-MM-dd HH:mm:ss, empty for no limit.");
		put("\u0526",	"Invalid date: {0}");
		put("\u0527",	"The start lies after the end.");
		put("\u0528",	"OK");
		put("\u0529",	"Cancel");
		put("\u2000",	"Error");
		put("\u2001",	"Log file");
		put("\uc020",	"Cannot read the monitor information.");
		put("\uc025",	"Cannot get the server time.");
		put("\uc026",	"Cannot get the log header.");
		put("\uc030",	"Log file not found.");
		put("\uc031",	"No IP address in the monitor information.");
		put("\uc032",	"No agent ID in the monitor information.");
		// Appended to other messages, so it starts a new line.
		put("\uc034",	"\nThe log cannot be shown.");
	}
}
