/*
 * German texts for the WSP-Assist client, stored as key-value pairs through put calls inherited
 * from HashtableResourceBundle. The keys match those of the English bundle one for one, so a
 * caller can ask for a message by the same key and get either language.
 */
package hob.wsp.assist.res;

import hob.tools.HashtableResourceBundle;

/**
 * <code>ResourceBundle</code> f\u00FCr WSP-Assist-Client
 * 
 */
public class res_wsp_assist_de extends HashtableResourceBundle
{
    /**
     * Each key is a single Unicode character written as an escape. Texts keep their leading or
     * trailing spaces so they read correctly when joined with other text, as with the exit-value
     * prefix or the " - gescheitert. " suffix.
     */
    protected final void getContents() 
    {
        
        put("\u1001", "HOBLink Secure-Initialisierung gescheitert. "); //NLS
        put("\u1002", "HOBLink Secure: "); //NLS
        put("\u1003", " Lesevorgang gescheitert. "); //NLS
        
        put("\u6001", "Session kann nicht gestartet werden. "); //NLS
        put("\u6002", "Web Secure Proxy beendet mit ExitValue "); //NLS
        put("\u6003", "Verbunden"); //NLS
        put("\u6004", "Trennen"); //NLS

        put("\u6005", "Datei mit Startoptionen nicht gefunden. Standardeinstellungen werden verwendet."); //NLS
        put("\u6006", "WebSecureProxy starten");
        put("\u6007", "WebSecureProxy beenden");
        put("\u6008", " - gescheitert. ");
        put("\u6009", "Laden der EA-Server-Einstellungen");
        // Tab-separated column header; the owner and comment titles are padded with spaces to
        // fixed widths so the columns line up.
        put("\u600A", "Datum/Uhrzeit\tVorgangstyp\tIP-Adresse\tBesitzer             \tKommentar                     ");
        put("\u600B", "Ung\u00FCltiger Befehl");
        put("\u600C", "Ung\u00FCltige AID");
        put("\u600D", "Veraltete Version");
        put("\u600E", "Server beenden");
        put("\u600F", " - abgewiesen. ");
        put("\u6011", "WebSecureProxy neu starten");
        put("\u6012", "WebSecureProxy gestartet.");
        put("\u6013", " - l\u00E4uft bereits.");
        put("\u6014", "WebSecureProxy beendet.");
        put("\u6020", "Benutzer hat keine Konfigurationsrechte.");
        put("\u6021", "Verbindung wird getrennt wegen Zeit\u00FCberschreitung.");
        put("\u6022", "Logbuch initialisiert.");
        put("\u6023", "E-Mail senden initialisiert.");

        put("\u6030", "Abfrage: Status");
        put("\u6031", "Abfrage: Konsolen-Output");
        put("\u6032", "Abfrage: Logbuch");

        
        // The {0} placeholder takes the application name when the text is formatted.
        put("\u6100", "Die Anwendung \"{0}\" registrierte ihre IP-Adresse nicht in der EA-Datenbank. Eventuell ist die Anwendung nicht gestartet.");
    }    
}
