package hob.hlc.util;

import java.io.File;

/**
 * Carries the files involved in a failed copy. Only the backup file is exposed, and it is null if
 * null was passed.
 */
public class CopyException extends Exception{
  private File ds_f_src;
  private File ds_f_dest;
  private File ds_f_backup;
  
    /**
     * Creates the exception with the source, destination and
     * backup file of the failed copy.
     */
  public CopyException(String msg, File dsl_f_src, File dsl_f_dest, File dsl_f_backup){
    super(msg);
    ds_f_dest=dsl_f_dest;
    ds_f_src=dsl_f_src;
    ds_f_backup=dsl_f_backup;
  }
  
  public File m_get_backup_file(){
    return ds_f_backup;
  }
  
} //class
