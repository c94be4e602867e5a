package hob.hlc.admin.res;

import hob.tools.HashtableResourceBundle;

/**
 * German texts of the log viewer, its period dialog and the log satellite. The English bundle
 * holds the same keys.
 */
public class RcLog_de extends HashtableResourceBundle
{
	protected final void getContents()
	{
		put("\u0510",	"Log-Anzeige");
		// {0} ist Name und Adresse der Log-Quelle.
		put("\u0511",	"Logbuch von {0}");
		put("\u0512",	"Verbindung beendet.");
		put("\u0513",	"{0} Zeilen");
		put("\u0514",	"Ung\u00fcltige Daten empfangen.");
		put("\u0515",	"Schlie\u00dfen");
		put("\u0520",	"Log-Zeitraum");
		put("\u0521",	"Server-Zeit: {0}");
		put("\u0522",	"Von:");
		put("\u0523",	"Bis:");
		put("\u0524",	"Neue Zeilen laufend anzeigen (Hot-Log)");
		put("\u0525",	"Datum als yyyy-MM-dd HH:mm:ss, leer f\u00fcr keine Grenze.");
		put("\u0526",	"Ung\u00fcltiges Datum: {0}");
		put("\u0527",	"Der Beginn liegt nach dem Ende.");
		put("\u0528",	"OK");
		put("\u0529",	"Abbrechen");
		put("\u2000",	"Fehler");
		put("\u2001",	"Log-Datei");
		put("\uc020",	"Die Monitor-Informationen k\u00f6nnen nicht gelesen werden.");
		put("\uc025",	"Die Server-Zeit kann nicht ermittelt werden.");
		put("\uc026",	"Der Log-Kopf kann nicht ermittelt werden.");
		put("\uc030",	"Log-Datei nicht gefunden.");
		put("\uc031",	"Keine IP-Adresse in den Monitor-Informationen.");
		put("\uc032",	"Keine Agent-ID in den Monitor-Informationen.");
		// Wird an andere Meldungen angeh\u00e4ngt und beginnt daher eine neue Zeile.
		put("\uc034",	"\nDas Logbuch kann nicht angezeigt werden.");
	}
}
