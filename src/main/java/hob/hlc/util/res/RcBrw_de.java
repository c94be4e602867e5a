/*
 * Supplies the German texts for a set of dialog and browse messages. Each text is stored through
 * put under a key that is a single character written as a Unicode escape, and a HELPBASE path is
 * added as well. The other language bundles use the same keys, so a caller finds the matching text
 * whichever bundle it loads.
 */
package hob.hlc.util.res;

import hob.tools.HashtableResourceBundle;

public class RcBrw_de extends HashtableResourceBundle
{
	protected final void getContents()
	{
		put("\u0100",                  	"OK");
		put("\u0102",  				"Abbrechen");
		put("\u0101",                 	"Hilfe");
		put("\u0103",               "Auswählen");
		put("\u0110",    				"Nachricht");
		
		put("\u1000",             "Element wählen");
		put("\u1010",      		" Organisationsstruktur");
		// The leading spaces here are part of the values and are kept the same in each language.
		put("\u1011",      		" Inhalt von ");
		
		put("\u1050", 		"Das ist ein Benutzer/Objekt.");
		put("\u1051", 		"Das ist eine Gruppe.");
		put("\u1052", 		"Das ist ein Container.");
		put("\u1053", 		"Das ist eine Organisationseinheit.");
		put("\u1054", 		"Das ist eine Organisation.");
		put("\u1055", 		"Das ist <unbekannt>.");
		put("\u1056", 		"Das ist <nicht verifiziert>.");
		
		put("\ua000",                 "Zeiger auf <null>");
		
		put("\ub4fd",    		"Internal Error:\n");
		put("\ub4fe",    		"<null>-Pointer:\n");
		put("\ub4ff",	     		"Hier wird noch entwickelt...");
		
		put("\uc010",  		"Suchfunktion wird nur in Verbindung mit HOB EA Administration unterstützt.");
		// The "\n" splits the message into lines, and {0} and {1} are placeholders that the other
		// bundles also carry under this key.
		put("\uc011",  		"Ungeeigneter Elementtyp!\n\"{0}\" muss einem der folgenden Typen entsprechen:\n{1}\nWählen Sie einen geeigneten Typ.");
		put("\uc012",  		"\nEs wird nicht gewählt.");
		put("\uc013",  		"Wählen Sie ein Element.");
		put("\uc014",  		"Nur ein Element wählen!");
		
		put("\uc015",     			"Datei bereits vorhanden.\nÜberschreiben?");
		
		put("\uc016",			"Zielelement für Benutzer wählen");
		put("\uc017",			"Zielelement für Gruppen wählen");
		put("\uc018",			"Container wählen, dem Sie Benutzer hinzufügen möchten.");
		put("\uc019",		"Container/Gruppe als Ziel für die Gruppe wählen, der die Benutzer angehören sollen.");
		put("\uc01a",		"Suchfilter:");
		put("\uc01b",   	"HOB Enterprise Access:  Daten werden geladen...");
		put("\uc01c",   	"HOB Enterprise Access:  Daten werden geladen... ({0})");
		
		// The value is a relative path that ends in a slash.
		put("HELPBASE",				"help/de/entpradmin/Content/");
	}
}
