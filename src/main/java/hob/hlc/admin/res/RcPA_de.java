package hob.hlc.admin.res;

import hob.tools.HashtableResourceBundle;

/**
 * German texts of the administration program that the log settings, the item list and the
 * browse dialog read. The English bundle holds the same keys.
 */
public class RcPA_de extends HashtableResourceBundle
{
	protected final void getContents()
	{
		put("\u0100",	"OK");
		put("\u0101",	"Abbrechen");
		put("\u0102",	"Hilfe");
		put("\u0103",	"Ja");
		put("\u0104",	"Nein");
		put("\u010e",	"Schlie\u00dfen");
		put("\u0121",	"Anlegen");
		put("\u0122",	"Anzeigen");
		put("\u1000",	"Administration");
		put("\u1011",	"L\u00f6schen");
		put("\u1027",	"Bearbeiten");
		// Bezeichnungen der Typ-Buchstaben (u, b, g, c, d, o, m) in Meldungen des Browse-Dialogs.
		put("\u1060",	"Benutzer");
		put("\u1061",	"Objekt");
		put("\u1062",	"Gruppe");
		put("\u1063",	"Container");
		put("\u1064",	"Organisationseinheit");
		put("\u1065",	"Organisation");
		put("\u1066",	"Dom\u00e4ne");
		put("\u2303",	"Log-Modus");
		put("\u2304",	"Kein Logbuch");
		put("\u2305",	"In Log-Datei schreiben");
		put("\u2306",	"An Log-Server senden (UDP)");
		put("\u320b",	"IP-Adresse");
		put("\u320c",	"Port");
		put("\u3350",	"Logbuch-Einstellungen");
		put("\u3358",	"Gespeichert bei");
		put("\ub507",	"Bitte zuerst einen Eintrag der Liste ausw\u00e4hlen.");
		// {0} ist die Art der Einstellungen, {1} der Eintrag, bei dem sie gespeichert sind.
		put("\ub672",	"{0} bei\n\"{1}\" l\u00f6schen?");
		put("\ub675",	"Logbuch-Einstellungen");
		// Basis-Pfad der Hilfeseiten dieser Sprache.
		put("HELPBASE",	"help/de/entpradmin/Content/");
	}
}
