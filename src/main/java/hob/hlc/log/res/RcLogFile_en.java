/*
 * English versions of the log-file texts: getContents registers each message with put under a
 * single-character key. The keys match the other language classes, so a caller can switch language
 * without changing keys.
 */
package hob.hlc.log.res;

import hob.tools.HashtableResourceBundle;

public class RcLogFile_en extends HashtableResourceBundle {
  //Fehlertexte starten bei 9000, Bedienerinformationen bei 9100, Bedienerhinweise bei 9180
  // Status-bar-Texte starten bei 9200.
  protected final void getContents() {
    put ("\u9000","Renaming procedure for log files returned ");
    put ("\u9001","Renaming to failed: ");
    put ("\u9002","Log file");
    put ("\u9100","Configure log file");
    // {0} marks where a value is inserted, so the translated text must keep it for the
    // substitution to have a target.
    put ("\u9101","The first list entry is the active {0} configuration file.");
    put ("\u9102","Max. size per file [KB]:");
    put ("\u9103","SMTP server address:");
    put ("\u9104","Backup SMTP server address:");
    put ("\u9105","Recipient's e-mail address:");
    put ("\u9106","Sender's e-mail address:");
    put ("\u9107","Subject of e-mail:");
    put ("\u9108","Carbon Copy (CC) to:");
    put ("\u9110","Options");
    put ("\u9111","Action");
    put ("\u9112","E-mail");
    put ("\u9120","Write to log file");
    put ("\u9121","Send e-mail");
    put ("\u9180","Field \"{0}\" may not be empty.");
    // The \n before the quoted field name puts that name on its own line.
    put ("\u9181","Invalid value in field \n\"{0}\".");
    put ("\u9182","Current settings have not been saved.\nDo you want to save?\n(New settings will be activated after restart)");
    put ("\u9210","Error");
    put ("\u9211","Warning");
    put ("\u9212","Message");
    put ("\u9213","Information");
  } // protected final void getContents()
}  // public class RcLogFile_en
