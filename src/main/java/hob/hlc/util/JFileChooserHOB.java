/*
 * Extends JFileChooser so that, when asked to, it shows a yes/no question before approving a
 * selected file that already exists; a No keeps the chooser open. The static m_setup_jfilechooser
 * builds such a chooser with one extension filter per group, a preselected filter, a title and a
 * start directory. The shorter overload preselects filter 0. Construction errors are logged and
 * give null, so callers must check the result.
 */
package hob.hlc.util;

import hob.tools.CHM;
import hob.tools.logging.Log;

import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 *  JFileChooser with Filter...
 */
public class JFileChooserHOB extends JFileChooser  {
  
  /**
   * When true, approveSelection asks before accepting an existing file.
   */
  private boolean  bCheckFileExists;
  private ResourceBundle res;
  
  /**
   * 
   * @param bCheckFileExists
   * @throws Exception
   */
  public JFileChooserHOB(boolean bCheckFileExists) throws Exception
  {
    this.bCheckFileExists = bCheckFileExists;    
    // The question text comes from this bundle; a loading failure propagates, and
    // m_setup_jfilechooser then returns null.
    res = CHM.getResourceBundle("hob.hlc.util.res.RcBrw", null);
  } 
  
  //*************************************************************
    
  public void approveSelection() {   
      
    // Returning early without calling super leaves the dialog open so the user can pick another
    // file.
    if (bCheckFileExists)
    {
      File fSelectedFile = getSelectedFile();
      if ( fSelectedFile != null   &&   fSelectedFile.exists() ) 
      {
        int iResponse = JOptionPane.showConfirmDialog(
                                    this,
                                    res.getString("\uc015") + "\n(" + fSelectedFile.getPath() + ")",
                                    "HOB Enterprise Access",
                                    JOptionPane.YES_NO_OPTION);
        if(iResponse != JOptionPane.YES_OPTION) return;
      }
    }
    super.approveSelection(); 
  }
  
  //*************************************************************
  //*************  m_setup_jfilechooser                 *********
  //*************************************************************

  /**
   * sets up a file-dialog
   */
  public static JFileChooser m_setup_jfilechooser(String str_title,
                                                  File ds_last_dir,
                                                  String[][] strrr_extensions,
                                                  String[] strr_descriptions,
                                                  boolean bo_with_filter,           // with ?
                                                  boolean bo_check_file_exist,      // confirm dialog in case the file exists ?               
                                                  boolean bo_enable_accept_all_filter)
  {
    // Delegates with index 0, so the first filter group is preselected.
    return m_setup_jfilechooser(str_title, ds_last_dir, strrr_extensions, 0, strr_descriptions,
                                bo_with_filter, bo_check_file_exist, bo_enable_accept_all_filter);
  } // end m_setup_jfilechooser
  //  ---------------------------------------------------------

  /**
   * sets up a file-dialog
   */
  public static JFileChooser m_setup_jfilechooser(String str_title,
                                                    File ds_last_dir,
                                                    String[][] strrr_extensions,
                                                    int in_idx_sel_extension, // index of the filter to select
                                                    String[] strr_descriptions,
                                                    boolean bo_with_filter,            // with ?
                                                    boolean bo_check_file_exist,      // confirm dialog in case the file exists ?               
                                                    boolean bo_enable_accept_all_filter)
{

    JFileChooser dsl_fc            = null;
    try{
         // If the bundle cannot be loaded, the failure is logged and null is returned.
         dsl_fc = new JFileChooserHOB(bo_check_file_exist);      
    }catch(Exception e)           {      Log.ds_log.m_log(null, 1000  , "Exception", new Integer(0), e);   return null; }

    FileFilterHOB  dsl_filter         =  null;
    FileFilterHOB  dsl_filter_to_sel  =  null;

    // Filter anhängen ...
    if ( bo_with_filter ) {

      if  ( strrr_extensions != null )    { 

        // Missing descriptions become an array of nulls, which the loop replaces with empty
        // strings.
        if ( strr_descriptions == null )     strr_descriptions   = new String[strrr_extensions.length];

        // One filter per row of extensions; for example, {{"txt","log"},{"csv"}} gives two
        // filters, the first accepting both extensions.
        for ( int i = 0; i < strrr_extensions.length; ++i ) {
          dsl_filter  = new FileFilterHOB();
          for ( int k = 0; k < strrr_extensions[i].length; ++k )    
            dsl_filter.addExtension(strrr_extensions[i][k]);
          if ( strr_descriptions[i] == null )       strr_descriptions[i] = "";
          dsl_filter.setDescription(strr_descriptions[i]);

          // An index outside the groups matches no filter, so no filter is explicitly selected.
          if (i==in_idx_sel_extension)
            dsl_filter_to_sel = dsl_filter;
          
          dsl_fc.addChoosableFileFilter(dsl_filter);                   // & Filter anhängen !!!

          // Set on every pass with the same value, so the result is that of one call.
          dsl_fc.setAcceptAllFileFilterUsed(bo_enable_accept_all_filter);
        }
        
        if (dsl_filter_to_sel != null)
          dsl_fc.setFileFilter(dsl_filter_to_sel);   
      }
    }

    dsl_fc.setDialogTitle(str_title);
    // With a null directory, JFileChooser starts in the user's default directory.
    dsl_fc.setCurrentDirectory(ds_last_dir);

    return dsl_fc;
  } // end m_setup_jfilechooser
  //  ---------------------------------------------------------

}
