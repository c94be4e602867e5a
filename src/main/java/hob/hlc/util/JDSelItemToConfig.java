/*
 * Shows a dialog that lists named configuration entries and lets the user create, edit, view or
 * delete one. reload() fills the shared SatCnfLog.vDnContent, which alternates a name and its byte
 * content, and builds a one-column table from the names. Selecting a row picks edit mode 11 for
 * the entry matching SatCnfLog.sSelDnDatabase, or show-only mode 12 for any other entry. Create,
 * Edit/Show and Delete open a modal JDCnfLogfile or a confirmation box. A confirmed result is
 * written through SatCnfLog.writeToFile under sID, and the list is then reloaded.
 */
package hob.hlc.util;

import hob.hlc.Sat;
import hob.hlc.log.JDCnfLogfile;
import hob.hlc.log.SatCnfLog;
import hob.hlc.utilc.GridBagConstraintsHOBc;
import hob.hlc.utilc.HelperAWT;
import hob.hlc.utilc.JDlgShowMsg;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.logging.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

/**
 * allows selecting an object(e.g. a composite, class, ...) 
 * and doing anything with it  
 * (e.g. edit,delete,..)
 * 
 */
public class JDSelItemToConfig extends JDialog
    implements
        ActionListener,
        KeyListener,
        WindowListener,
        ListSelectionListener
{

    /**
     * Replaced by a fresh model on every reload(), so the table never keeps rows from an earlier
     * load.
     */
    private TblMdlConf        tblMdlFile;       // model of the table jtDN
    private ListSelectionModel   rowSM;         // for selecting objects from jtDN
    /**
     * Stays 0 until valueChanged runs; onEditShow and onNewEditShow pass it on as the dialog mode.
     */
    private int                  iDisplayMode;  // 11=user's own settings, 12=other's settings
    /**
     * Converted by HelperAWT.getStrVersion for the title bar.
     */
    private int                  iVersion = 1301;  // version of this dialog, shown in the title
    /**
     * Owner of the message boxes and of the configuration dialog opened from here.
     */
    private Frame                fParent;

    //buttons ...
    public static CompoundBorder       cb;
    
    //ressource-bundles and resources ...
    private ResourceBundle[]     pRes;                         // Resources. Error Messages and other ressources
    /**
     * Filled in the constructor before reload(), because reload() also uses this header as the
     * column identifier when it installs the renderer.
     */
    private final String[]       psColNames = new String[1];   // column name of jtDN
    /**
     * One row per name; row count is half the size of SatCnfLog.vDnContent.
     */
    private Object[][]           ppoData;                      // names of the entries shown in jtDN
    
    /**
     * Cast to SatCnfLog wherever it is used, so at run time it must be that type.
     */
    private Sat                   claSat;
    /**
     * Key passed to writeToFile; an empty value makes onNewEditShow refuse to save.
     */
    private String                sID = "";
    
    //************************************************

    public JDSelItemToConfig(Frame parent, Sat claSat_Inp,
            String sID_Inp, ResourceBundle[] pRes_In)
            throws Exception
    {
        // The parent frame owns the dialog, so it stays with that window.
        super(parent);
        fParent = parent;
        claSat = claSat_Inp;
        sID    = sID_Inp;
        
        pRes = pRes_In  ;
        
        // Read before reload(), since reload() looks the column up by this text.
        psColNames[ 0] = pRes[0].getString("\u3358"  );
        
        //*********************************
        
        getContentPane().setLayout(new GridBagLayout());
        // Content size before insets; addNotify later widens it by the window insets.
        setSize(490,300);                 
        setVisible(false);
        // Title text plus the formatted version number.
        setTitle(pRes[1].getString("\u9100") + ", v" + HelperAWT.getStrVersion(iVersion) );

    //jlInfo ...
    jlInfo.setText(MessageFormat.format(pRes[1].getString("\u9101"), (Object[]) new String [] { pRes[1].getString("\u9002")}));
    // Spans all four grid columns in row 0 and stretches only horizontally.
    getContentPane().add( jlInfo, new GridBagConstraintsHOBc(0,0, 4,1, 1.,.0, GridBagConstraintsHOBc.WEST, GridBagConstraints.HORIZONTAL, new Insets(15,20,10,20), 0,0));
    jlInfo.setForeground(Color.black);
    jlInfo.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));

    //jspDN , jtDN ...
    jspDN.setOpaque(true);
    // Takes columns 0 to 2 and rows 1 to 2 and grows both ways, so extra dialog space goes to the
    // list; column 3 holds the Create/Edit/Delete panel.
    getContentPane().add( jspDN, new GridBagConstraintsHOBc(0,1, 3,2, 1.,1., GridBagConstraintsHOBc.CENTER, GridBagConstraints.BOTH, new Insets(10,20,20,10), 0,0));
    // The table becomes the scroll pane's view, so long lists scroll.
    jspDN.getViewport().add(jtDN);
    jtDN.setBounds(0,0,326,0);

    //jpBtn
    jpBtn.setLayout(new GridBagLayout());
    // Row 8 is the only row below the table; GridBagLayout gives empty rows no height, so the
    // panel sits right under the list.
    getContentPane().add( jpBtn, new GridBagConstraintsHOBc(0,8, 4,1, 1.,.0, GridBagConstraintsHOBc.CENTER, GridBagConstraints.HORIZONTAL, new Insets(00,20,10,20), 0,0));

      //jbClose ...
      jbClose.setText(pRes[0].getString("\u010e"));
      // Close uses column 2 and Help column 3 of the button panel; the large outer insets keep the
      // two away from the dialog edges.
      jpBtn.add( jbClose, new GridBagConstraintsHOBc(2,0, 1,1, 1.,1., GridBagConstraintsHOBc.CENTER, GridBagConstraints.BOTH, new Insets(0,50,0,10), 0,0));
      jbClose.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));

      //jbHlp ...
      jbHlp.setText(pRes[0].getString("\u0102"));
      jpBtn.add( jbHlp, new GridBagConstraintsHOBc(3,0, 1,1, 1.,1., GridBagConstraintsHOBc.CENTER, GridBagConstraints.BOTH, new Insets(0,10,0,50), 0,0));
      jbHlp.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));

    //jbCreate,jbEdit ... 
    jpCrEdDel.setLayout(new GridBagLayout());
    // Zero horizontal weight keeps this panel at its preferred width beside the table.
    getContentPane().add( jpCrEdDel, new GridBagConstraintsHOBc(3,1, 1,1, 0.,.0, GridBagConstraintsHOBc.CENTER, GridBagConstraints.VERTICAL, new Insets(10,20,10,20), 0,0));
    
      //jbCreate
      jbCreate.setText(pRes[0].getString("\u0121"));
      // Create, Edit/Show and Delete stack in rows 0 to 2 of their panel and share its width.
      jpCrEdDel.add( jbCreate, new GridBagConstraintsHOBc(0,0, 1,1, 0.,1., GridBagConstraintsHOBc.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,5,0), 0,0));
      jbCreate.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
      
      //jbEditShow ...
      jbEditShow.setText(pRes[0].getString("\u1027"));
      jpCrEdDel.add( jbEditShow, new GridBagConstraintsHOBc(0,1, 1,1, 0.,1., GridBagConstraintsHOBc.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5,0,5,0), 0,0));
      jbEditShow.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));

      //jbDel ...
      jbDel.setText(pRes[0].getString("\u1011"));
      jpCrEdDel.add( jbDel, new GridBagConstraintsHOBc(0,2, 1,1, 0.,1., GridBagConstraintsHOBc.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5,0,5,0), 0,0));
      jbDel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));


    //
    // add Listener
    //

    reload();

    // Listeners are added after reload() has set which buttons are enabled. Action and key events
    // go to the same handlers, so a click and Enter on a focused button do the same thing.
    jbClose.addActionListener(this);
    jbHlp.addActionListener(this);
    jbCreate.addActionListener(this);
    jbEditShow.addActionListener(this);
    jbDel.addActionListener(this);
    
    jbClose.addKeyListener(this);
    jbHlp.addKeyListener(this);
    jbCreate.addKeyListener(this);
    jbEditShow.addKeyListener(this);
    jbDel.addKeyListener(this);
    
    // rowSM is only non-null here because reload() has already run. The table keeps its selection
    // model, so the listener is taken off first and stays registered once.
    rowSM.removeListSelectionListener(this);
    rowSM.addListSelectionListener(this);
    
    // Centres the dialog using the size set above.
    HelperAWT.centerCompToScreen(this);        // recenter

    // buttons with bevel border
    //
    Border bevelBorder1 = BorderFactory.createBevelBorder(BevelBorder.RAISED);
    // The look-and-feel button margin is kept inside the bevel, so text spacing matches other
    // buttons.
    Object oMarg = UIManager.get("Button.margin");
    // Static field, so each new dialog replaces the border shared by all instances.
    cb = new CompoundBorder(bevelBorder1, new EmptyBorder( (javax.swing.plaf.InsetsUIResource) oMarg) );
    jbClose.setBorder(cb);
    jbHlp.setBorder(cb);
    jbCreate.setBorder(cb);
    jbEditShow.setBorder(cb);
    jbDel.setBorder(cb);

  }

    //********************************************************************************  
    
    /**
     * only for jtDN: 
     * - the own file will be displayed in black,
     * - the other ones will be displayed in gray
     */                                                                                
    class RendOwnFile extends JLabel implements TableCellRenderer
    {
    /**
     * One label serves every cell; each call resets all its properties, so no state carries over
     * from the previous cell.
     */
    private JLabel jLabel = new JLabel();

    public RendOwnFile()   { super(); }
    
    /**
     * The cell value is cast to String and compared case-insensitively with
     * SatCnfLog.sSelDnDatabase, the same test valueChanged uses.
     */
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column)
     {
       jLabel.setText((String) value);
       jLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
       jLabel.setForeground( SatCnfLog.sSelDnDatabase.equalsIgnoreCase((String) value) ? Color.black : Color.gray);
       // Selected rows take the table's selection colour; all others are white.
       jLabel.setBackground(isSelected ? table.getSelectionBackground() : Color.white);
       // JLabel is not opaque by default, and without this the background set above would not be
       // painted.
       jLabel.setOpaque(true);
       return jLabel;
     }
    }
    
   //********************************************************************************

   public void addNotify() {
     // The size is taken before the native peer exists; the insets read below are only reliable
     // after super.addNotify().
     Dimension size = getSize();
     super.addNotify();
     // Only the first addNotify enlarges the window; later calls, such as after a dispose and
     // re-show, keep the current size.
     if (frameSizeAdjusted)
          return;
     frameSizeAdjusted = true;
   
     // Adjust size of frame according to the insets and menu bar
     Insets    insets  = getInsets();
     JMenuBar  menuBar = getRootPane().getJMenuBar();
   
     int menuBarHeight = 0;
     if (menuBar != null)
        menuBarHeight = menuBar.getPreferredSize().height;
	 // Example: 490x300 with insets left 8, right 8, top 30, bottom 8 and no menu bar gives
	 // 506x338, so the content area keeps the requested size.
	 setSize(insets.left + insets.right  + size.width,
	       insets.top + insets.bottom + size.height + menuBarHeight);
   }

   
    /**
     * Set by the first addNotify so the size is enlarged just once.
     */
    boolean  frameSizeAdjusted      = false;   
    /**
     * Field initialisers run right after super(parent) and before the rest of the constructor, so
     * these components exist when the constructor lays them out.
     */
    JLabel jlInfo = new JLabel();
    JScrollPane jspDN = new JScrollPane();
    JTable jtDN = new JTable();
    JPanel jpBtn = new JPanel();
    JButton jbClose = new JButton();
    JButton jbHlp = new JButton();
    JPanel jpCrEdDel = new JPanel();
    JButton jbCreate = new JButton();
    JButton jbEditShow = new JButton();
    JButton jbDel = new JButton();
  

   //********************************************************************************
   //***************************  Interface WindowListener **************************
   //********************************************************************************

   public void windowActivated  (WindowEvent e)   {                                                            }
   public void windowClosed     (WindowEvent e)   {                                                            }
   public void windowDeactivated(WindowEvent e)   {                                                            }
   public void windowDeiconified(WindowEvent e)   {                                                            }
   public void windowIconified  (WindowEvent e)   {                                                            }
   public void windowOpened     (WindowEvent e)   {                                                            }
   /**
    * Closing from the title bar only hides the dialog, as the Close button does.
    */
   public void windowClosing    (WindowEvent e)   { if (e.getSource() == this)  onClose();                     }

   //********************************************************************************
   //***************************  Interface ActionListener **************************
   //********************************************************************************

   public void actionPerformed(ActionEvent e)
   {
     // Buttons are recognised by identity. Create passes mode 10 with an empty PNode that the
     // configuration dialog fills.
     Object claObj=e.getSource();
     if      (claObj == jbClose       )    onClose();
     else if (claObj == jbHlp         )    onHelp();
     else if (claObj == jbCreate      )    onNewEditShow(10, new PNode());   // new
     else if (claObj == jbEditShow    )    onEditShow();
     else if (claObj == jbDel         )    onDel();
   }

   //********************************************************************************
   //***************************  Interface KeyListener  ****************************
   //********************************************************************************
   // only keyPressed neccessary for buttons ...
   
   public void keyPressed(KeyEvent e)    {
     Object claObj=e.getSource();
     // Only Enter acts on keyPressed; the event is consumed so no other handler processes the same
     // key.
     if ( e.getKeyCode() == KeyEvent.VK_ENTER  )
     {
       if (claObj == jbClose)                   { e.consume();  onClose();                      }
       else if  (claObj == jbHlp)               { e.consume();  onHelp();                       }
       else if  (claObj == jbCreate)            { e.consume();  onNewEditShow(10, new PNode()); // new
                                                                                                                 }
       else if  (claObj == jbEditShow)          { e.consume();  onEditShow();                   }
       else if  (claObj == jbDel)               { e.consume();  onDel();                        }
     }
   }

   /**
    * Escape closes on key release; this only applies while one of the buttons has focus, since
    * they are the only components with this listener.
    */
   public void keyReleased(KeyEvent e)   {  if  (e.getKeyCode() == KeyEvent.VK_ESCAPE )  { e.consume(); onClose(); }   }
   public void keyTyped   (KeyEvent e)   {                                                                             }


    //********************************************************************************
    //***************************  rows of jtDN selected *****************************
    //********************************************************************************

   public void valueChanged(ListSelectionEvent e) {

    // Reads the table's current selection rather than the event's index range; a row of -1 leaves
    // the buttons as they are.
    int iSelRow = jtDN.getSelectedRow();
    if (iSelRow == -1) return;                                // nothing selected => nothing can be done
    String sDN = (String)jtDN.getModel().getValueAt(iSelRow, 0);
    
    // Same case-insensitive test as the renderer, so black rows can be edited and deleted and grey
    // rows can only be viewed.
    if (sDN.equalsIgnoreCase(SatCnfLog.sSelDnDatabase))
    {                                // display user's own settings, he can edit or delete his own ones ..
      jbEditShow.setText(pRes[0].getString("\u1027") );
      // onEditShow later passes this mode to onNewEditShow.
      iDisplayMode = 11;
      jbDel.setEnabled(true);
    }
    else
    {                                // someone else's settings => the user can only see them
      jbEditShow.setText(pRes[0].getString("\u0122") );
      iDisplayMode = 12;
      jbDel.setEnabled(false);
    }
   }
   
    //********************************************************************************      
    //*******************************************************************************
    //**************************  btnClick : onXxx *********************************  
    //*******************************************************************************
    //********************************************************************************

    private void onClose() 
    {
      // Hides without disposing, so the same instance can be shown again with its current list.
      setVisible(false);
    }
    
    //********************************************************************************
    
    private void onHelp() 
    {
      // Wait cursor while CHM.showDoc opens the help page; the cursor is reset afterwards.
      setCursor(new Cursor(Cursor.WAIT_CURSOR));                                   
      CHM.showDoc(pRes[0], "DlgLogCfg.html");
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR)); 
    }
    
    //********************************************************************************  
       
    private int onEditShow() 
    {
        // Returns -1 if nothing is selected, -2 if the name is not in vDnContent, -3 if its
        // content is null, otherwise the result of onNewEditShow.
        int iSelRow = jtDN.getSelectedRow();
        if (iSelRow == -1) 
        {
            JDlgShowMsg.swingMsgBox(fParent, true , pRes[0].getString("\u3350"), 
                                    pRes[0].getString("\ub507"), 1, null, null);
            return -1;              // nothing selected => show message and do nothing
        } 
        
        String sDN = (String)jtDN.getModel().getValueAt(iSelRow, 0);
        
        // 1) get the byte-array stored after the name in SatCnfLog.vDnContent
        int iPos = SatCnfLog.vDnContent.indexOf(sDN);
        if (iPos <0)   return -2; 
        byte[] pbCont = (byte[])SatCnfLog.vDnContent.elementAt(iPos+1);
        if (pbCont == null)    return -3; 
        
        // 2) get individual features from byte-file
        PNode pnThisItem = new PNode(pbCont);
        // Mode 11 or 12 comes from the last selection change, so the entry opens editable only if
        // it is the user's own.
        return onNewEditShow(iDisplayMode, pnThisItem);
    }

    //********************************************************************************
    //1) edit, display or create a config
    //2) write new or edited config 
    //
    // iMode: 10=create new(!), 11=edit existing logfile config, 12=show existing logfile config
    //                    
    
    private int onNewEditShow(int iMode, PNode pNdSettings) 
    {
      // 1) 
      int[] piRetVal    = new int[3];
      // piRetVal[0] starts at 1; only a value of 2 after the dialog closes counts as confirmed, so
      // anything else skips saving.
      int in_edit_dir   = 1 ;
      piRetVal   [0]   = in_edit_dir;
      // Create always yields slot 1 = 11. Otherwise the current display mode is used; for example,
      // showing another user's entry sends [1, 12, 12].
      piRetVal   [1]   = iMode == 10 ? 11 : iDisplayMode;
      piRetVal   [2]   = iMode;
      
      JDCnfLogfile claJDCnfLogfile = null;
      try
      { 
        // setVisible(true) on a modal dialog blocks until it closes, so piRetVal and pNdSettings
        // hold the dialog's results when the code continues.
        claJDCnfLogfile = new JDCnfLogfile(fParent, pNdSettings, piRetVal);
        claJDCnfLogfile.setModal(true);
        claJDCnfLogfile.setVisible  (true);
      }
      catch(Throwable e)   
      { 
        // Any failure while building or showing the dialog is logged and returns -1 without
        // saving.
        Log.ds_log.m_log(null, 1000  , "Throwable", new Integer(65421), e);
        return -1;
      }
      // Disposed here because the modal call has already returned.
      claJDCnfLogfile.dispose();
      claJDCnfLogfile = null;
      
      // 2)
      if (piRetVal[0] == 2)             // settings confirmed in the dialog ?
      {
        // Returns -2 when sID is empty, before anything is serialised.
        if (sID.equals(""))
        {
          Log.ds_log.m_log(null, 1000  , "Cannot save because no ID specified.", new Integer(65000), null);
          return -2;            // really no ID specified
        }
        
        // Sets the "filetype" value to 2 in the node before it is turned into bytes.
        pNdSettings.writeInt("filetype", 2, 0);
        byte[] pbSett = pNdSettings.toByteArray();
        if (pbSett == null)
        {
          Log.ds_log.m_log(null, 1000  , "pbSett == null", new Integer(65001), null);
          return -3;
        }
        
        // Returns -4 when the write fails; the list is then not reloaded.
        if ( !((SatCnfLog) claSat).writeToFile(sID, pbSett) )
          return -4;

        //"all ok" => refresh the list
        try 
        {
          // A failed reload is only logged; the method still returns 1 because the write has
          // succeeded.
          reload();
        } 
        catch (Exception e) 
        {
          Log.ds_log.m_log(null, 1000  , "Exception", new Integer(65422), e);
        }
      }
      return 1;
    }

    //********************************************************************************       
    
    private int onDel() 
    {
        // Same selection check and message as onEditShow; -1 means nothing was selected.
        int iSelRow = jtDN.getSelectedRow();
        if (iSelRow == -1) 
        {
            JDlgShowMsg.swingMsgBox(fParent, true , pRes[0].getString("\u3350"), 
                                    pRes[0].getString("\ub507"), 1, null, null);
            return -1;              // nothing selected => show message and do nothing
        } 

         String sDN = (String)jtDN.getModel().getValueAt(iSelRow, 0);

         // user has pressed "Delete" => "are you sure dialog" !!!                                                              
         String[] psArgs = {pRes[0].getString("\ub675"), sDN};
         String[] sBtn = { pRes[0].getString("\u0103"), pRes[0].getString("\u0104") } ;
         int[] piRet = new int[1];

         // piRet[0] receives the chosen button; any value other than 1 returns 0 and leaves the
         // entry untouched.
         JDlgShowMsg.swingMsgBox(fParent, true, pRes[0].getString("\u3350"), 
                                 MessageFormat.format(pRes[0].getString("\ub672"), (Object[]) psArgs), 
                                 3, sBtn, piRet);
         if (piRet[0] != 1)   return 0;       //  OK ?

         
        // Writing null content under sID removes the entry; the name sDN is used only in the
        // question.
        if (     !((SatCnfLog) claSat).writeToFile(sID, null)     )      // null=="file does not exist any more"
           return -2;

         //"all ok" => refresh the list
        try 
        {
          // Reloaded so the removed entry leaves the list and the Create and Delete states are
          // recomputed.
          reload();
        } 
        catch (Exception e) 
        {
          Log.ds_log.m_log(null, 1000  , "Exception", new Integer(65423), e);
        }
        return 1;
    }
    
    //********************************************************************************
    
   /**
    * 
    * 
    * @throws Exception - uniq. Error-ID: 65421
    * 
    */
   private void reload() throws Exception
   {
     // Replaces the static SatCnfLog.vDnContent that onEditShow reads. A null result throws, and
     // when called from the constructor this aborts the dialog's creation.
     SatCnfLog.vDnContent = ((SatCnfLog) claSat).getDNsAndFiles(SatCnfLog.sTheID, SatCnfLog.sFile);
     if ( SatCnfLog.vDnContent == null )   throw new Exception("65421: Invalid structure.");
     int iSize = SatCnfLog.vDnContent.size();
     // One row for each name/content pair; for example, 6 elements give 3 rows taken from indices
     // 0, 2 and 4.
     ppoData = new Object[iSize / 2][1];        // "1": cols
     for (int i = 0; i < iSize; i=i+2)
       ppoData[ i/2][0] = SatCnfLog.vDnContent.elementAt(i);

     tblMdlFile = new TblMdlConf();
     tblMdlFile.setupData(ppoData,psColNames);
     // Passing null to setEditableCols is meant to leave every cell read-only.
     tblMdlFile.setEditableCols(null);
     // A new model makes JTable rebuild its columns, so the renderer must be installed again right
     // after.
     jtDN.setModel(tblMdlFile);
     jtDN.getColumn(psColNames[0] ).setCellRenderer(new RendOwnFile());  // only for jtDN: own file black, the others gray

     // The selection model is re-read after the model change and limited to one row, which
     // valueChanged and the handlers rely on.
     rowSM = jtDN.getSelectionModel();
     rowSM.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

     // nothing to select => deactivate buttons ...
     if (ppoData.length == 0)
     {
       // An empty list leaves nothing to edit or delete.
       jbEditShow   .setEnabled(false);
       jbDel        .setEnabled(false);
     }
     else
     {
       jbEditShow   .setEnabled(true);
       jbDel        .setEnabled(true);
     }

     // If the user's own file exists, Create is disabled. Otherwise Create is enabled and Delete
     // is disabled, overriding the setting just above.
     if (((SatCnfLog) claSat).bOwnFileExists) 
       jbCreate.setEnabled(false);
     else
     {
       jbCreate .setEnabled(true);
       jbDel    .setEnabled(false);
     }
     
     // Removing first keeps repeated reloads from stacking registrations that would call
     // valueChanged several times per change.
     rowSM.removeListSelectionListener(this);
     rowSM.addListSelectionListener(this);
     
   }
   
   // end of class ***********************************************************************
   ///////////////

    
} 
// End class
