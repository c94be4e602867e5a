/*
 * English texts for the same five keys as the German, Spanish and French bundles.
 */
package hob.hlc.res;

import hob.tools.HashtableResourceBundle;

/**
 * <code>ResourceBundle</code> for HlSet and MonClient (English)
 */
public class RcHlSet_en extends HashtableResourceBundle
{
    /**
     * Each put stores one text under its key in the bundle's table.
     */
    protected final void getContents()                              //NLS
    {
        put ("\u7100", "Not connected to the server.");
        put ("\u7104", "Connection to the server failed");
        // Short form with no full stop, as in the other languages.
        put ("\u7111", "Invalid command");
        put ("\u7113", "Connection to the server lost.");
        put ("\u7115", "The server has an older version than this client.");
    }
}
