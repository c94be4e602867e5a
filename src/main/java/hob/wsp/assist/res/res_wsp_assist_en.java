/*
 * English texts for the WSP-Assist client, filled through put calls inherited from
 * HashtableResourceBundle. It uses the same single-character keys as the German bundle, so each
 * message has one text per language.
 */
package hob.wsp.assist.res;

import hob.tools.HashtableResourceBundle;

/**
 * <code>ResourceBundle</code> f\u00FCr WSP-Assist-Client
 * 
 */
public class res_wsp_assist_en extends HashtableResourceBundle
{
    /**
     * Entries that start or end with a space, such as the 6008 " - failed. " suffix, are fragments
     * that read correctly only when appended to another message.
     */
    protected final void getContents()                              //NLS
    {               
        put ("\u1001", "HOBLink Secure init failed ");
        put ("\u1002", "HOBLink Secure: ");
        put ("\u1003", " READ failed ");
        
        put ("\u6001", "Session cannot be run. ");
        put ("\u6002", "WebSecureProxy terminated with ExitValue ");
        put ("\u6003", "Connect"); 
        put ("\u6004", "Close"); 


        put ("\u6005", "File with Startup options not found. Use default settings.");
        put("\u6006", "Start WebSecureProxy");
        put("\u6007", "Terminate WebSecureProxy");
        put("\u6008", " - failed. ");
        put("\u6009", "Reloading EA server settings");
        // The owner and comment titles are padded with spaces like the German header, which keeps
        // the tab-separated columns aligned.
        put ("\u600A", "Date/Time\tAction\tIP address\tOwner                \tComment                       ");
        put ("\u600B", "Invalid command");
        put ("\u600C", "Invalid AID");
        put ("\u600D", "Old version");
        put ("\u600E", "Shut down server");
        put("\u600F", " - Access denied. ");
        put("\u6011", "Restart WebSecureProxy");
        put("\u6012", "WebSecureProxy started.");
        put("\u6013", " - already running.");
        put("\u6014", "WebSecureProxy terminated.");
        put("\u6020", "User has no rights to configure.");
        put("\u6021", "Connection will be closed because of timeout.");
        put("\u6022", "Log file initialized.");
        put("\u6023", "Send e-mail initialized.");

        put("\u6030", "Request: status");
        put("\u6031", "Request: console output");
        put("\u6032", "Request: log file");

        
        // {0} stands for the application name, and the text must be formatted with that argument
        // before it is shown.
        put("\u6100", "Application \"{0}\" did not register its IP address in EA database. May be it is not started.");
    }
}
