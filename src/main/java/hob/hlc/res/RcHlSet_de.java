/*
 * German texts of the connection and command messages, each kept under a one-character key that
 * the English, Spanish and French bundles of the same name use too.
 */
package hob.hlc.res;

import hob.tools.HashtableResourceBundle;

/**
 * <code>ResourceBundle</code> for HlSet and MonClient (German)
 */
public class RcHlSet_de extends HashtableResourceBundle
{
    /**
     * Each put stores one text under its key; a key not put here has no German text in this table.
     */
    protected final void getContents()                              //NLS
    {
        put ("\u7100", "Keine Verbindung zum Server.");
        // Ends without a full stop, as in the other three languages.
        put ("\u7104", "Verbindung zum Server fehlgeschlagen");
        put ("\u7111", "Ung\u00FCltiges Kommando");
        put ("\u7113", "Verbindung zum Server unterbrochen.");
        put ("\u7115", "Der Server hat eine \u00E4ltere Version als dieser Client.");
    }
}
