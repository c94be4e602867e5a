/*
 * Spanish texts for log-file configuration, e-mail settings and message titles, filled in by
 * getContents with one put per key. The keys and their ranges match the German, English and French
 * classes. Keeping the four key sets equal means adding any new key to each class.
 */
package hob.hlc.log.res;

import hob.tools.HashtableResourceBundle;

public class RcLogFile_es extends HashtableResourceBundle {
  //Fehlertexte starten bei 9000, Bedienerinformationen bei 9100, Bedienerhinweise bei 9180
  // Status-bar-Texte starten bei 9200.
  protected final void getContents() {
    // The text ends with a space, so a value appended to it is kept apart.
    put ("\u9000","El procedimiento para renombrar archivos de registro ha devuelto ");
    put ("\u9001","Ha fallado renombrar: ");
    put ("\u9002","Archivo de Registro");
    put ("\u9100","Configurar archivo de registro");
    put ("\u9101","La primera entrada de la lista es el archivo de configuración {0} activo.");
    put ("\u9102","Tamaño Máx. por archivo [KB]:");
    put ("\u9103","Dirección del Servidor SMTP:");
    put ("\u9104","Respaldar la dirección del Servidor SMTP:");
    put ("\u9105","Dirección del receptor de e-mail:");
    put ("\u9106","Dirección del que envía el e-mail:");
    put ("\u9107","Asunto e-mail:");
    put ("\u9108","Copiar al Carbón (CC) a:");
    put ("\u9110","Opciones");
    put ("\u9111","Acción");
    put ("\u9112","E-mail");
    put ("\u9120","Escribir a un archivo de registro");
    put ("\u9121","Enviar e-mail");
    // {0} is replaced by a field name when the message is shown, and the escaped quotes put that
    // name in quotation marks.
    put ("\u9180","El campo \"{0}\" no debería estar vacío.");
    put ("\u9181","Valor inválido en el campo \n\"{0}\".");
    // The two \n escapes break the question into three lines.
    put ("\u9182","La configuraciones actuales no han sido guardadas.\n¿Desea guardarlas?\n(Las nuevas configuraciones serán activadas después de reiniciar)");
    put ("\u9210","Error");
    put ("\u9211","Advertencia");
    put ("\u9212","Mensaje");
    put ("\u9213","Información");
  } // protected final void getContents()
}  // public class RcLogFile_es
