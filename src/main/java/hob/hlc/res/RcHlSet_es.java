/*
 * Spanish texts for the same five keys as the German, English and French bundles, with accented
 * letters written as Unicode escapes.
 */
package hob.hlc.res;

import hob.tools.HashtableResourceBundle;

/**
 * <code>ResourceBundle</code> for HlSet and MonClient (Spanish)
 */
public class RcHlSet_es extends HashtableResourceBundle
{
    /**
     * Each put stores one text under its key in the bundle's table.
     */
    protected final void getContents()                              //NLS
    {
        put ("\u7100", "No hay conexi\u00F3n con el servidor.");
        // Like the other languages, this message has no closing full stop.
        put ("\u7104", "La conexi\u00F3n con el servidor ha fallado");
        put ("\u7111", "Comando no v\u00E1lido");
        put ("\u7113", "Conexi\u00F3n con el servidor perdida.");
        put ("\u7115", "El servidor tiene una versi\u00F3n m\u00E1s antigua que este cliente.");
    }
}
