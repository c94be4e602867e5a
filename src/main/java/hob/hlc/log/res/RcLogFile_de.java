package hob.hlc.log.res;

import hob.tools.HashtableResourceBundle;

public class RcLogFile_de extends HashtableResourceBundle {
  //Fehlertexte starten bei 9000, Bedienerinformationen bei 9100, Bedienerhinweise bei 9180
  // Status-bar-Texte starten bei 9200.
  protected final void getContents() {
    // The text ends with a space, so a value appended after it stays apart.
    put ("\u9000","Umbenennungs-Prozedur für Log-Dateien gibt zurück ");
    put ("\u9001","Umbenennen nach schlug fehl: ");
    put ("\u9002","Logbuch");
    put ("\u9100","Konfiguration Logbuch");
    // {0} stays in the text for a value filled in when the message is shown.
    put ("\u9101","Der erste Listeneintrag ist die aktive {0}-Konfiguration.");
    put ("\u9102","Max. Größe pro Datei [KB]:");
    put ("\u9103","SMTP-Server-Adresse:");
    put ("\u9104","Ersatz-SMTP-Server-Adresse:");
    put ("\u9105","E-Mail-Adresse des Empfängers:");
    put ("\u9106","E-Mail-Adresse des Absenders:");
    put ("\u9107","Betreffzeile der E-Mail:");
    put ("\u9108","Carbon Copy (CC) an:");
    put ("\u9110","Optionen");
    put ("\u9111","Vorgangstyp");
    put ("\u9112","E-Mail");
    put ("\u9120","In Logbuch schreiben");
    put ("\u9121","E-Mail senden");
    put ("\u9180","Feld \"{0}\" darf nicht leer sein.");
    put ("\u9181","Ungültiger Wert in Feld \n\"{0}\".");
    // The \n breaks split the question over three lines.
    put ("\u9182","Aktuelle Einstellungen sind nicht gespeichert.\nMöchten Sie sie jetzt speichern?\n(Die neuen Einstellungen werden erst nach einem Neustart aktiv)");
    put ("\u9210","Fehler");
    put ("\u9211","Warnung");
    put ("\u9212","Meldung");
    put ("\u9213","Information");
  } // protected final void getContents()
}  // public class RcLogFile_de
