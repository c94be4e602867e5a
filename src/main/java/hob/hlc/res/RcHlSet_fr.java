/*
 * French texts for the same five keys as the German, English and Spanish bundles, with accented
 * letters written as Unicode escapes.
 */
package hob.hlc.res;

import hob.tools.HashtableResourceBundle;

/**
 * <code>ResourceBundle</code> for HlSet and MonClient (French)
 */
public class RcHlSet_fr extends HashtableResourceBundle
{
    /**
     * Each put stores one text under its key.
     */
    protected final void getContents()                              //NLS
    {
        put ("\u7100", "Pas de connexion au serveur.");
        // Like the other languages, this message has no closing full stop.
        put ("\u7104", "La connexion au serveur a \u00E9chou\u00E9");
        put ("\u7111", "Commande invalide");
        put ("\u7113", "Connexion au serveur perdue.");
        put ("\u7115", "Le serveur a une version plus ancienne que ce client.");
    }
}
