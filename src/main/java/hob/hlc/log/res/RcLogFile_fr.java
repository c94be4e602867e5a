package hob.hlc.log.res;

import hob.tools.HashtableResourceBundle;

public class RcLogFile_fr extends HashtableResourceBundle {
  //Fehlertexte starten bei 9000, Bedienerinformationen bei 9100, Bedienerhinweise bei 9180
  // Status-bar-Texte starten bei 9200.
  protected final void getContents() {
    // Like key 9001 below, this text ends in a space before any value that follows it.
    put ("\u9000","Proc\u00e9dure de rebaptisation de journaux rend ");
    put ("\u9001","Rebaptisation a \u00e9chou\u00e9e: ");
    put ("\u9002","Journal");
    put ("\u9100","Param\u00e9trage de journal");
    // The {0} placeholder has to survive translation so the inserted value still has a place.
    put ("\u9101","La premi\u00e8re ligne de la liste repr\u00e9sente le param\u00e9trage {0} actif.");
    put ("\u9102","Taille maximale de fichier [KO]:");
    put ("\u9103","Adresse serveur SMTP:");
    put ("\u9104","Adresse de serveur SMTP de secours:");
    put ("\u9105","Adresse E-Mail destination:");
    put ("\u9106","Adresse E-Mail origine:");
    put ("\u9107","Sijet du message:");
    put ("\u9108","Carbon Copy (CC) \u00e0:");
    put ("\u9110","Options");
    put ("\u9111","Type de mod\u00e8le");
    put ("\u9112","E-Mail");
    put ("\u9120","\u00c9crire journal");
    put ("\u9121","Envoyer E-Mail");
    put ("\u9180","Champ \"{0}\" ne peut pas rester vide.");
    put ("\u9181","Valeur invalide dans champ\n\"{0}\".");
    put ("\u9182","Param\u00e9trage actuel n\u00b4est pas enregistr\u00e9.\nEnregistrer maintenant?\n(Les modifications ne prennent effet qu\u00b4apr\u00e8s un red\u00e9marrage)");
    put ("\u9210","Erreur");
    put ("\u9211","Avertissement");
    put ("\u9212","Message");
    put ("\u9213","Information");
  } // protected final void getContents()
}  // public class RcLogFile_fr
