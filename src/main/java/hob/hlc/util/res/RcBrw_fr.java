/*
 * Supplies the French texts for the same keys as the other language bundles, added one by one
 * through put in getContents. Non-ASCII letters and marks are written as Unicode escapes, so the
 * file reads the same whatever source encoding the compiler assumes, unlike the German bundle,
 * which writes them literally.
 */
package hob.hlc.util.res;

import hob.tools.HashtableResourceBundle;

public class RcBrw_fr extends HashtableResourceBundle
{	
	protected final void getContents()
	{			
		put("\u0100",  					"OK");
		put("\u0102", 					"Annuler");
		put("\u0101", 					"Aide");
		put("\u0103", 				"Choisir");
		put("\u0110", 		 		"Message");
		
		put("\u1000", 			"Choix d\u00b4\u00e9l\u00e9ment");
		put("\u1010", 			" Structure d\u00b4organisme");
		put("\u1011", 			" Contenu de ");
		
		put("\u1050", 		"Ceci est un utilisateur/objet.");
		put("\u1051", 		"Ceci est un groupe.");
		put("\u1052", 		"Ceci est un conteneur.");
		put("\u1053", 		"Ceci est un unit\u00e9 d\u00b4organisme.");
		put("\u1054", 		"Ceci est un organisme.");
		put("\u1055", 		"Ceci est <inconnu>.");
		put("\u1056", 		"Ceci est <non v\u00e9rifi\u00e9>.");
		
		put("\ua000",  				"Pointeur sur <null>");
	
		put("\ub4fd",    		"Erreur interne:\n");
		put("\ub4fe",    		"Pointeur sur <null>:\n");
		put("\ub4ff",	     		"En cours de d\u00e9veloppement...");
		
		put("\uc010",  		"Fonction de recherche n\u00b4est disponible qu\u00b4avec administration HOB EA.");
		// The "\n" splits this message into lines, and {0} and {1} match the placeholders the
		// other bundles use under this key.
		put("\uc011",  		"Type d\u00b4\u00e9l\u00e9ment incorrect!\n\"{0}\" doit avoir un des types suivants:\n{1}\nChoisissez un type convenable.");
		put("\uc012",  		"\nAction refus\u00e9e.");
		put("\uc013",  		"Choisissez un \u00e9l\u00e9ment.");
		put("\uc014",  		"Ne choisir qu\u00b4un seul \u00e9l\u00e9ment!");
		
		put("\uc015",     			"Fichier existe d\u00e9j\u00e0.\nEcraser?");
		
		put("\uc016",		    "Choisir \u00e9l\u00e9ment cible pour utilisateur/s");
		put("\uc017",		    "Choisir \u00e9l\u00e9ment cible pour groupe/s");
		put("\uc018",			"Choisir conteneur pour y ajouter un/des utilisateur/s.");
		put("\uc019",		"Choisir conteneur / groupe pour cibler le groupe auquel seront ajout\u00e9 les utilisateurs.");
		put("\uc01a",		"Searchfilter:");
		put("\uc01b",   	"HOB Enterprise Access:  Loading data...");
		// This value is identical to the previous one except for the {0} placeholder.
		put("\uc01c",   	"HOB Enterprise Access:  Loading data... ({0})");
		
		// HELPBASE is the only key spelled as a word rather than an escape; its value is a
		// relative path ending in a slash.
		put("HELPBASE",				"help/en/entpradmin/Content/");
	}
}
