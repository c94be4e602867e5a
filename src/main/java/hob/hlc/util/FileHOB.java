/*
 * A File that also carries an in-memory byte array, which stays null until m_set_content stores
 * the caller's array reference.
 */
package hob.hlc.util;

import java.io.File;

public class FileHOB extends File {
  
  private byte[] byr_content;
  
  public FileHOB(String str_fullpath){
    super(str_fullpath);
  }

  public FileHOB(File dsl_parent, String str_child){
    super(dsl_parent, str_child);
  }
  
  public byte[] m_get_content(){
    return byr_content;
  }
  
  public void m_set_content(byte[] byr_content){
    this.byr_content=byr_content;
  }
  
  
  
}
