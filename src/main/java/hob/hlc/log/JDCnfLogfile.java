/*
 * Shows a dialog for editing the logging settings held in a PNode. The settings cover the log mode
 * (none, file or UDP) with its log length or UDP address and port, a logging flag and a mail flag
 * for each of four categories, and the mail server fields. The constructor builds three tabs,
 * registers listeners and then loads the node's values through fillFields. Any later edit puts a
 * star on the selected tab and sets bChanges. OK, closing the window, or Enter on OK runs onOK,
 * which may ask whether to save and then has getFields validate the fields and write them back to
 * the node. The caller reads the outcome from slot 0 of the int array it passed in: 1 for not
 * saved, 2 for saved.
 */
package hob.hlc.log;

import hob.hlc.util.TblMdlConf;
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
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.DefaultStyledDocument;

/**
 * The dialog is its own listener. The same instance handles button actions, the Enter and Escape
 * keys, radio button item changes and window events, and each handler tells the sources apart by
 * comparing event.getSource() with the fields.
 */
public class JDCnfLogfile extends JDialog implements ActionListener, ItemListener, KeyListener,WindowListener
{
	/**
	 * Model behind the categories table. It is created in the constructor and filled, given its
	 * editable columns and attached to the table in fillFields; getFields reads the checked flags
	 * back from it.
	 */
	private TblMdlConf tblMdlCategories;
	/**
	 * Four rows, one per category, in the same order as psIconFiles. Column 0 holds the category
	 * name, and the log and mail columns hold Boolean values.
	 */
	private Object[][] ppoCategoryData;
	/**
	 * The header texts also serve as the keys for jtblCategories.getColumn when the renderers are
	 * attached, so the three texts need to differ.
	 */
	private String[]   psColNames;

	/**
	 * Set only by setEnabledEmail, which fillFields calls with whether the stored mail pattern is
	 * non-zero. getFields checks the mail fields only while this is true.
	 */
	private boolean 	bSendmail=false;

	/**
	 * Text field documents, each with a DocListener. The options loop fills slots 0 to 2 and the
	 * email loop then fills all six slots, so the array ends up holding the email fields'
	 * documents.
	 */
	DefaultStyledDocument[] pDsd;
	/**
	 * Indexed by table row in CategoryRenderer, so row n shows the icon loaded from
	 * psIconFiles[n].
	 */
	ImageIcon[] pIcons;
	
 	// Je nach Index wird ein Bild aus dem Array fürs JTable benutzt
 	private static final String[] psIconFiles = new String[]
 	{	"HCred.png", "HCobject.png", "HCgreen.png", "HCblue.png"
 	};

	/**
	 * True when the caller passes 10 in slot 2. onOK then goes through the save path even if
	 * nothing was edited.
	 */
	private boolean bNew=false;
	
	// false, nachdem getFields 0 geliefert hat: der nächste onOK-Aufruf speichert ohne Nachfrage
	private boolean bAskUserForSaving=true;
	/**
	 * True when the caller passes 11 in slot 1. It gates whether the radio buttons, the text
	 * fields for the chosen mode, the mail fields and the table flag columns are enabled.
	 */
	private boolean bEditingAllowed=false;
	
	/**
	 * Stays false while fillFields sets the loaded values, so the document, item and table events
	 * fired during loading do not count as edits.
	 */
	protected boolean bChangeListenersActivated   = false;
	/**
	 * Set by setStarToTabTitle. Together with bNew it decides whether onOK offers to save.
	 */
	private   boolean bChanges=false;
	
	/**
	 * Makes addNotify add the window insets only once.
	 */
	boolean frameSizeAdjusted = false;

	private ResourceBundle res;
	private ResourceBundle resAdmin;

	/**
	 * The number of fields on the options tab, the length of pJL_Options and pJT_Options: the log
	 * length and the two UDP fields, whose indices follow.
	 */
	private final int iLabelsOptions=3;
	private final int iIdxLogLength=0;

	private final int IDX_IP_UDP = 1;
	private final int IDX_PORT_UDP = 2;
	
	/**
	 * The six mail fields, in the order fillFields reads them: server, backup server, mailto,
	 * mailfrom, subject and CC.
	 */
	private final int iLabelsEmail=6;
	/**
	 * These two indices, the backup server and CC, are the only mail fields that getFields lets
	 * stay empty.
	 */
	private final int iIdxIPbak=1;
	private final int iIdxCC=5;

	/**
	 * Column indices in the categories table; column 0 holds the category name.
	 */
	private final int iIdxColLogEntries=1;
	private final int iIdxColSendEmail=2;

	/**
	 * Tab indices, following the order in which the constructor adds the tabs. onHelp uses them to
	 * choose a help page, and setEnabledEmail uses the mail index.
	 */
	private final int iIdxOptions=0;
	private final int iIdxCategories=1;
	private final int iIdxEmail=2;
	
	/**
	 * Appended to a tab title to mark unsaved edits.
	 */
	private final String sStar="*";
		
	private  Frame    fParent;
	private  PNode pnLogSet;
	/**
	 * Shared with the caller. Slot 1 and slot 2 are read once as the editing and new flags, and
	 * slot 0 receives the result: 1 when nothing was saved, 2 after getFields accepted and wrote
	 * the values. The array needs at least three slots.
	 */
	private  int[] piUsrDecsn;
	
	/**
	 * Fails with an Exception if either argument is null, if a resource bundle is missing, or if
	 * the node holds an unknown log mode. In each of those cases the dialog is never completed.
	 */
	public JDCnfLogfile(Frame fPrntFrame, PNode pnLogSettings, int[] piRet)throws Exception
	{
		super(fPrntFrame);
		fParent=fPrntFrame;
		pnLogSet=pnLogSettings;
		piUsrDecsn=piRet;
		
		if (pnLogSet==null)
			throw new Exception("55000: No settings passed.");
		
		if (piUsrDecsn==null)
			throw new Exception("55001: No int[] passed.");
		
		// Only the exact values 11 and 10 switch these flags on; any other value leaves the dialog
		// read-only or treats the settings as existing ones.
		bEditingAllowed = piUsrDecsn[1] == 11;
		bNew = piUsrDecsn[2] == 10;
			
		String sResToLoad = "hob.hlc.log.res.RcLogFile";
		
  	try
  	{
			// sResToLoad is updated before each load, so when a bundle is missing the log entry
			// and the exception name that bundle.
			res = CHM.getResourceBundle(sResToLoad,null);
			sResToLoad = "hob.hlc.admin.res.RcPA";
  	  resAdmin = CHM.getResourceBundle(sResToLoad,null);
  	}
  	catch(java.util.MissingResourceException mResExcp)
  	{
  		Log.ds_log.m_log(null, 1000, 
  	 		"No resources (" + sResToLoad + ") found." + "",
  	 		new Integer(55002), mResExcp);
  		throw new Exception("55002: No resources (" + sResToLoad + ") found.");
  	}  	
  	
  	// ---------------------------------------------------------------------
  	// load the icons
  	int iLen = psIconFiles.length; 
	// One slot per icon file; a failed load leaves its slot null rather than stopping the dialog.
	pIcons = new ImageIcon[iLen];
		
	InputStream in = null;
	byte[] buffer = null;
	for (int iconNumber = 0; iconNumber < iLen; iconNumber++)
		try
		{
			in = CHM.getResourceAsStream(getClass(), "hob/img/" + psIconFiles[iconNumber]);
			// A missing resource is reported on standard error and skipped, which leaves that row
			// without an icon.
			if (in == null)
			{
				System.err.println("Image not found: " + psIconFiles[iconNumber]);
				continue;
			}
			// Reads the whole resource. A missing or unreadable image leaves its slot null, and
			// CategoryRenderer then draws that row as text only.
			buffer = in.readAllBytes();
			// Toolkit builds the image from the raw bytes, so a PNG can be turned into an icon
			// without a file path.
			Image img = Toolkit.getDefaultToolkit().createImage(buffer);
			if (img == null)
				continue;
			pIcons[iconNumber] = new ImageIcon(img);
		}
		catch (java.io.IOException e)
		{
			Log.ds_log.m_log(null, 1000, 
					"Unable to read image: " + psIconFiles[iconNumber] + "",
					new Integer(55012), e);
		}
		finally
		{
			try { if (in != null) in.close(); } catch (java.io.IOException e) {}
		}
  	// ---------------------------------------------------------------------

    // load fonts
 		pDsd = new DefaultStyledDocument[6];
    
   Font f  = new Font("Dialog", Font.PLAIN, 12);
   Font fa = new Font("Arial", Font.PLAIN, 12);
   Font fBold   = new Font("Dialog", Font.BOLD,12);

    // The arrays are built before the layout code because the layout places pJL_Options and
    // pJT_Options by index.
    this.pJL_Options = new JLabel[this.iLabelsOptions];
    this.pJT_Options = new JTextField[this.iLabelsOptions];
    
    for (int i=0;i<this.iLabelsOptions;i++)
    {
      pJL_Options[i] = new JLabel();
      pJL_Options[i].setFont(f);
      // Each text field is given its own document carrying a DocListener, so typing in any field
      // marks the selected tab as changed.
      pDsd[i] = new DefaultStyledDocument();
      pDsd[i].addDocumentListener(new DocListener());
      pJT_Options[i] = new JTextField(pDsd[i],null,0);
    }
    
    pJL_Email = new JLabel[this.iLabelsEmail];
    pJT_Email = new JTextField[this.iLabelsEmail];
    
    for (int i=0;i<this.iLabelsEmail;i++)
    {
      pJL_Email[i] = new JLabel();
      pJL_Email[i].setFont(f); 
	    // For i from 0 to 2 this replaces the options documents in pDsd; those documents stay
	    // attached to the options text fields created above.
	    pDsd[i] = new DefaultStyledDocument();
	    pDsd[i].addDocumentListener(new DocListener());
      pJT_Email[i] = new JTextField(pDsd[i],null,0);
	  }
	  
		getContentPane().setLayout(new GridBagLayout());
      // This is the content size. addNotify later grows the window by its insets so the content
      // area keeps roughly 500 by 430.
      setSize(500,430);
      // This goes through the overridden setVisible. With false it skips the centering but still
      // requests focus for OK.
      setVisible(false);
      setTitle(res.getString("\u9100"));
      // Tabmaks 
      getContentPane().add(JTabP,              new GridBagConstraintsHOBc(0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
      JTabP.setOpaque(true);

		// Buttons
		jpBtn.setLayout(new GridBagLayout());
      // The button row sits below the tabs with no vertical weight, so extra height goes to the
      // tabs. OK, Cancel and Help use grid columns 0, 2 and 3.
      getContentPane().add(jpBtn,   						   								 new GridBagConstraintsHOBc(0,1,1,1,1.0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(10,20,10,20),0,12));
			jbOK.setFont(fBold);
			jbOK.setBorder(new BevelBorder(BevelBorder.RAISED));
			jbOK.setText(resAdmin.getString("\u0100"));
      jpBtn.add(jbOK,											 							new GridBagConstraintsHOBc(0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,10),0,0));
			jbCnc.setFont(fBold);
			jbCnc.setBorder(new BevelBorder(BevelBorder.RAISED));
			jbCnc.setText(resAdmin.getString("\u0101"));
      jpBtn.add(jbCnc,											 						new GridBagConstraintsHOBc(2,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,10,0,10),0,0));
			jbHelp.setFont(fBold);
			jbHelp.setBorder(new BevelBorder(BevelBorder.RAISED));
			jbHelp.setText(resAdmin.getString("\u0102"));
      jpBtn.add(jbHelp,											 						new GridBagConstraintsHOBc(3,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,10,0,0),0,0));
			
			// Tab Optionen
			jpOptions.setLayout(new GridBagLayout());
  		JTabP.add(res.getString("\u9110"),jpOptions);
  		
  		dsg_pnl_logmode.setLayout(new GridBagLayout());
  		dsg_pnl_logmode.setBorder(new TitledBorder(new LineBorder(Color.gray,1), resAdmin.getString("\u2303"), 0,0, fa, Color.black));
  		// The ButtonGroup allows at most one selected mode, and getFields relies on that when it
  		// derives the mode from the three isSelected checks.
  		dsg_grp_logmode.add(dsg_rd_log_no);
  		dsg_grp_logmode.add(dsg_rd_log_file);
  		dsg_grp_logmode.add(dsg_rd_log_udp);
  		dsg_rd_log_no.setText(resAdmin.getString("\u2304"));
  		dsg_rd_log_file.setText(resAdmin.getString("\u2305"));
  		dsg_rd_log_udp.setText(resAdmin.getString("\u2306"));
  			
 			dsg_pnl_logmode.add(dsg_rd_log_no, new GridBagConstraintsHOBc(0,0,4,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(20,15,0,20),0,0));
 			// The radio buttons can only be switched while editing is allowed; the text fields
 			// below them are enabled in m_react_on_logmodus.
 			dsg_rd_log_no.setEnabled(bEditingAllowed);
 			dsg_rd_log_no.setFont(f);
  		dsg_pnl_logmode.add(dsg_rd_log_file, new GridBagConstraintsHOBc(0,1,4,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(10,15,0,20),0,0));
 			dsg_rd_log_file.setFont(f);
 			dsg_rd_log_file.setEnabled(bEditingAllowed);
 			// The log length row sits under the file radio button because it is only enabled and
 			// checked in file mode.
 			pJL_Options[iIdxLogLength].setText(res.getString("\u9102"));
  		dsg_pnl_logmode.add(pJL_Options[iIdxLogLength],			new GridBagConstraintsHOBc(0,2,1,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new Insets(0,60,0,0),0,0));
  		dsg_pnl_logmode.add(pJT_Options[iIdxLogLength],    	new GridBagConstraintsHOBc(1,2,2,1,5,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,20),0,0));
  		dsg_pnl_logmode.add(dsg_rd_log_udp, 		new GridBagConstraintsHOBc(0,3,4,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(10,15,0,20),0,0));
  		dsg_rd_log_udp.setFont(f);
  		dsg_rd_log_udp.setEnabled(bEditingAllowed);
  		// The UDP address and port rows follow the UDP radio button and are only enabled and
  		// checked in UDP mode.
  		pJL_Options[IDX_IP_UDP].setText(resAdmin.getString("\u320b")+":");
  		dsg_pnl_logmode.add(pJL_Options[IDX_IP_UDP],			new GridBagConstraintsHOBc(0,4,1,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new Insets(0,60,0,0),0,0));
  		dsg_pnl_logmode.add(pJT_Options[IDX_IP_UDP],    	new GridBagConstraintsHOBc(1,4,2,1,5,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,20),0,0));
  		pJL_Options[IDX_PORT_UDP].setText(resAdmin.getString("\u320c")+":");
  		dsg_pnl_logmode.add(pJL_Options[IDX_PORT_UDP],			new GridBagConstraintsHOBc(0,5,1,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new Insets(0,60,30,0),0,0));
  		dsg_pnl_logmode.add(pJT_Options[IDX_PORT_UDP],    	new GridBagConstraintsHOBc(1,5,2,1,5,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new Insets(0,0,30,20),0,0));
  		
  		jpOptions.add(dsg_pnl_logmode,										 			 							new GridBagConstraintsHOBc(0,1,1,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.BOTH,new Insets(30,20,10,20),0,0));

      // Tab Kategorien
      jpCategories.setLayout(new GridBagLayout());
  		JTabP.add(res.getString("\u9111"),jpCategories);

      jspCategories.setOpaque(true);
      jpCategories.add(jspCategories,           	new GridBagConstraintsHOBc(0,1,1,2,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(10,20,0,10),0,0));
      jspCategories.getViewport().add(jtblCategories);
      // With editing not allowed, the whole table is disabled on top of the editable column limits
      // set in fillFields.
      jtblCategories.setEnabled(bEditingAllowed);
			// Setting the selection colour equal to the background keeps a selected row from
			// looking highlighted, so the checkboxes read the same in every row.
			jtblCategories.setSelectionBackground(jtblCategories.getBackground());
  		// Tabellenwerte
			tblMdlCategories = new TblMdlConf(this);
			psColNames = new String[3];
	  	psColNames[0] = res.getString("\u9111");
	  	psColNames[1] = res.getString("\u9120");
	  	psColNames[2] = res.getString("\u9121");
			// Four category rows; fillFields fills the names and flags, then hands the array to
			// the model.
			ppoCategoryData = new Object[4][psColNames.length];
	
			// Tab Email
			jpEmail.setLayout(new GridBagLayout());
  		JTabP.add(res.getString("\u9112"),jpEmail);
  		// The mail panel starts hidden. Whether its tab can be used is decided by setEnabledEmail
  		// during fillFields.
  		jpEmail.setVisible(false);                             												
			pJL_Email[0].setText(res.getString("\u9103"));
  		jpEmail.add(pJL_Email[0], 							 						 			  new GridBagConstraintsHOBc(0,1,1,1,1.0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(10,20,10,0),0,0));
      jpEmail.add(pJT_Email[0],    	   	 					 	 					new GridBagConstraintsHOBc(1,1,2,1,5.0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(10,0,10,20),0,0));
      pJL_Email[1].setText(res.getString("\u9104"));
  		jpEmail.add(pJL_Email[1], 							 						 			  new GridBagConstraintsHOBc(0,2,1,1,1.0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(10,20,10,0),0,0));
      jpEmail.add(pJT_Email[1],    	   	 					 	 					new GridBagConstraintsHOBc(1,2,2,1,5.0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(10,0,10,20),0,0));
      pJL_Email[2].setText(res.getString("\u9105"));
  		jpEmail.add(pJL_Email[2], 							 						 			  new GridBagConstraintsHOBc(0,3,1,1,1.0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(10,20,10,0),0,0));
      jpEmail.add(pJT_Email[2],    	   	 					 	 					new GridBagConstraintsHOBc(1,3,2,1,5.0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(10,0,10,20),0,0));
      pJL_Email[3].setText(res.getString("\u9106"));
  		jpEmail.add(pJL_Email[3], 							 						 			  new GridBagConstraintsHOBc(0,4,1,1,1.0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(10,20,10,0),0,0));
      jpEmail.add(pJT_Email[3],    	   	 					 	 					new GridBagConstraintsHOBc(1,4,2,1,5.0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(10,0,10,20),0,0));
      pJL_Email[4].setText(res.getString("\u9107"));
  		jpEmail.add(pJL_Email[4], 							 						 			  new GridBagConstraintsHOBc(0,5,1,1,1.0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(10,20,10,0),0,0));
      jpEmail.add(pJT_Email[4],    	   	 					 	 					new GridBagConstraintsHOBc(1,5,2,1,5.0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(10,0,10,20),0,0));
      pJL_Email[5].setText(res.getString("\u9108"));
  		jpEmail.add(pJL_Email[5], 							 						 			  new GridBagConstraintsHOBc(0,6,1,1,1.0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(10,20,10,0),0,0));
      jpEmail.add(pJT_Email[5],    	   	 					 	 					new GridBagConstraintsHOBc(1,6,2,1,5.0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(10,0,10,20),0,0));

	    //Erzwingt Anzeige des ersten Tabs
	    JTabP.setSelectedIndex(0);

		HelperAWT.centerCompToScreen(this);
		
		// Listeners are registered before fillFields, so the radio item events fired while loading
		// still update the enabled state of the text fields through m_react_on_logmodus.
		registerListeners();
		// Change tracking starts only once fillFields has returned true. Anything fillFields
		// throws leaves the constructor before this point.
		bChangeListenersActivated = fillFields();
		HelperAWT.centerCompToScreen(fParent);
	}
	
	/**
	 * These initialisers run before the constructor body even though they are declared after it,
	 * so the constructor can already use the panels, table and buttons.
	 */
	JTabbedPane JTabP = new JTabbedPane();
	JPanel jpOptions = new JPanel();
	JLabel[] pJL_Options;
	JTextField[] pJT_Options;
	JPanel jpCategories = new JPanel();
	JScrollPane jspCategories = new JScrollPane();
	JTable jtblCategories = new JTable();
	JPanel jpEmail = new JPanel();
	JLabel[] pJL_Email;
	JTextField[] pJT_Email;
	JPanel jpBtn = new JPanel();
  JButton jbOK = new JButton();
  JButton jbCnc = new JButton();
  JButton jbHelp = new JButton();

	/**
	 * When shown, the dialog is centred on its parent component. The OK button asks for focus
	 * before the base class changes visibility.
	 */
	public void setVisible(boolean bVisi)
	{
		if (bVisi)
		{
			// Example: a parent at x 100 with width 1000 and a dialog width of 500 gives x = 100 +
			// (1000 - 500) / 2 = 350.
			Rectangle bounds = getParent().getBounds();
			Dimension dimSize = getSize();

			setLocation(bounds.x + (bounds.width - dimSize.width) / 2,
						bounds.y + (bounds.height - dimSize.height) / 2);
		}
		jbOK.requestFocus();
	    super.setVisible(bVisi);
	}
	
	public void addNotify()
	{
		// The size is read before super.addNotify, which creates the native peer and with it the
		// insets used below.
		Dimension dimSize = getSize();
		super.addNotify();
		jbOK.requestFocus();

		if (frameSizeAdjusted)
			return;
		// The flag is set before resizing so a repeated addNotify does not add the insets a second
		// time.
		frameSizeAdjusted = true;

		Insets insets = getInsets();
		setSize(insets.left + insets.right + dimSize.width,
				insets.top + insets.bottom + dimSize.height);
	}
	
	public void windowActivated(WindowEvent event)
	{}
	public void windowClosed(WindowEvent event)
	{}
	public void windowDeactivated(WindowEvent event)
	{}
	public void windowDeiconified(WindowEvent event)
	{}
	public void windowIconified(WindowEvent event)
	{}
	public void windowOpened(WindowEvent event)
	{}
	/**
	 * Closing the window is treated like OK, so pending edits lead to the save question and may
	 * keep the dialog open.
	 */
	public void windowClosing(WindowEvent event)
	{
		if (event.getSource() == this)
			onOK();
	}
			
	// Enabled Komponenten
	public void setEnabledEmail(boolean bEnabled)
	{
		for (int i=0;i<this.iLabelsEmail;i++)
		{
			pJL_Email[i].setEnabled(bEnabled && bEditingAllowed);
			pJT_Email[i].setEnabled(bEnabled && bEditingAllowed);
		}
    JTabP.setEnabledAt(this.iIdxEmail,bEnabled);
    // Recording the state here makes getFields check the mail fields only when mail was enabled at
    // load time.
    bSendmail=bEnabled;
	}
	
	private ButtonGroup dsg_grp_logmode = new ButtonGroup();
	JPanel dsg_pnl_logmode = new JPanel();
	JRadioButton dsg_rd_log_no = new JRadioButton();
	JRadioButton dsg_rd_log_file = new JRadioButton();
	JRadioButton dsg_rd_log_udp = new JRadioButton();
	
	/**
	 * Only the three mode radio buttons matter here. The field enablement is refreshed on every
	 * event, but a star is set only after loading has finished.
	 */
	public void itemStateChanged(ItemEvent event)
	{
		Object object = event.getSource();
		
		if (object == dsg_rd_log_no || 
				object == dsg_rd_log_file ||
				object == dsg_rd_log_udp )
		{
			m_react_on_logmodus();
			if(this.bChangeListenersActivated)
			  setStarToTabTitle();
		}
	}	
	public void actionPerformed(ActionEvent event)
	{
		Object object = event.getSource();
		if (object == jbOK)
		  onOK();
		else if (object == jbCnc)
			onCancel();
		else if (object == jbHelp)
			onHelp();
	}
	/**
	 * Enter on a focused button triggers that button's action. The event is consumed so
	 * keyReleased does not also act on it.
	 */
	public void keyPressed(KeyEvent event)
	{
		Object object = event.getSource();
		if(event.getKeyCode() == KeyEvent.VK_ENTER)
		{
			if (object == jbOK)
		  {
		  	event.consume();
		  	onOK();
		  }
			else if (object == jbCnc)
			{
				event.consume();
				onCancel();
			}
			else if (object == jbHelp)
			{
		  	event.consume();
		   	onHelp();
			}
		}
	}
	/**
	 * Escape anywhere among the registered components cancels. Enter on a text field or radio
	 * button only moves focus to OK, so a second Enter confirms.
	 */
	public void keyReleased(KeyEvent event)
	{
	  int nKeyCode = event.getKeyCode();
	  if (nKeyCode  == KeyEvent.VK_ESCAPE)
	  {
	  	event.consume();
	 		onCancel();
	  }
	  else if (nKeyCode == KeyEvent.VK_ENTER)
		{
	 		event.consume();
	 		jbOK.requestFocus();
	  }
	}
	public void keyTyped(KeyEvent event) {}
	
	// ---------------------------------------------------------------------------
	// private methods
	// ---------------------------------------------------------------------------
	
  // Enabled der Text fields mit der Auswahl des LogModus
	private void m_react_on_logmodus(){
	  // The log length field is usable only in file mode and the UDP address and port only in UDP
	  // mode; with editing off, all three stay disabled.
	  pJL_Options[iIdxLogLength].setEnabled(this.dsg_rd_log_file.isSelected() && bEditingAllowed);
	  pJT_Options[iIdxLogLength].setEnabled(this.dsg_rd_log_file.isSelected() && bEditingAllowed);
	  pJL_Options[IDX_IP_UDP].setEnabled(this.dsg_rd_log_udp.isSelected() && bEditingAllowed);
	  pJT_Options[IDX_IP_UDP].setEnabled(this.dsg_rd_log_udp.isSelected() && bEditingAllowed);
	  pJL_Options[IDX_PORT_UDP].setEnabled(this.dsg_rd_log_udp.isSelected() && bEditingAllowed);
	  pJT_Options[IDX_PORT_UDP].setEnabled(this.dsg_rd_log_udp.isSelected() && bEditingAllowed);
	}
	
	/**
	 * The help page is chosen from the selected tab index. The wait cursor is reset afterwards
	 * whether or not a page was found.
	 */
	private void onHelp()
	{
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
		String szHelpFile = null;
		if (JTabP.getSelectedIndex() == this.iIdxOptions)
			szHelpFile = "CfgLogOptTab.html";
		else if (JTabP.getSelectedIndex() == this.iIdxCategories)
			szHelpFile = "CfgLogTypeTab.html";
		else if (JTabP.getSelectedIndex() == this.iIdxEmail)
			szHelpFile = "CfgLogEmailTab.html";
		
		if (szHelpFile != null)
			CHM.showDoc(resAdmin,szHelpFile);
		
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));		
	}
	
	private void onOK()
	{
		piUsrDecsn[0] = 1; // vorbelegt wie bei Cancel, 2 erst nach erfolgreichem Speichern
		
		// A read-only dialog is hidden here, but the method goes on, so bNew can still lead to the
		// save question.
		if (!bEditingAllowed)
			setVisible(false);

		// Without edits and without bNew there is nothing to save, and the dialog closes with
		// result 1.
		if (bChanges || bNew)
		{
			int[] piRet = new int[1];
			piRet[0] = 0;

			// After getFields has returned 0, this question is skipped and the next OK goes
			// straight to validation and saving.
			if (bAskUserForSaving)
			{
				String[] psBtnTexts = new String [3];
				psBtnTexts[0] = resAdmin.getString("\u0103");
				psBtnTexts[1] = resAdmin.getString("\u0104");
				psBtnTexts[2] = resAdmin.getString("\u0101");
				JDlgShowMsg.swingMsgBox(fParent, true, res.getString("\u9100"), res.getString("\u9182"),
						JOptionPane.QUESTION_MESSAGE, psBtnTexts, piRet);

				// A result of 0 or 3 returns with the dialog still open. Result 1 saves, and any
				// other value falls through to closing without saving.
				if (piRet[0] == 0 || piRet[0] == 3)
					return;
			}

			// When the question is skipped, piRet[0] stays 0, so the second part of this condition
			// is what leads into the save.
			if (piRet[0] == 1 || !bAskUserForSaving)
			{
				int iCorrectEntries=getFields();

				// getFields returns 0 or -1 after showing a warning; in both cases the dialog
				// stays open so the user can correct the field.
				if (iCorrectEntries==0)
				{
					bAskUserForSaving = false;
					return;
				}
				else if (iCorrectEntries==-1)
				{
					// After -1 the next OK asks the save question again; after 0 it does not.
					bAskUserForSaving = true;
					return;
				}
					
				// Set only once getFields has written every value to the node.
				piUsrDecsn[0] = 2;
			} // END OK
		}
		// Also reached when the user declines saving, in which case slot 0 keeps the value 1 set
		// at the start.
		setVisible(false);
	}
	
	/**
	 * Discards edits: nothing is written to the node, and the caller sees 1 in slot 0.
	 */
	private void onCancel()
	{
		piUsrDecsn[0] = 1;
		setVisible(false);
	}
	
	/**
	 * Copies the node's values into the three tabs and builds the table model. It returns true or
	 * throws, and the constructor uses that return value to switch on change tracking.
	 */
	private boolean fillFields()throws Exception
	{		
		// Tab Optionen (0)
		pJT_Options[iIdxLogLength].setText(String.valueOf(pnLogSet.readInt("loglength",512)));

		// A missing log mode reads as 1, which selects the file radio button.
		int in_log_mode = pnLogSet.readInt("logmode", 1);
                                                                                                                                         
		switch (in_log_mode) 
		{
  		case 0:
    		dsg_rd_log_no.setSelected(true);
    		break;
  		case 1:
    		dsg_rd_log_file.setSelected(true);
    		break;
  		case 2:
    		dsg_rd_log_udp.setSelected(true);
    		break;
  		default:
    		// Any mode other than 0, 1 or 2 aborts loading, and with it the constructor.
    		throw new Exception("Unknown log mode " + in_log_mode);
		}
            	
		pJT_Options[IDX_IP_UDP].setText(pnLogSet.readString("log_ip_udp",""));
		// A missing port reads as -1 and is shown as the text "-1", which getFields rejects in UDP
		// mode because it is outside 1 to 65535.
		pJT_Options[IDX_PORT_UDP].setText(String.valueOf(pnLogSet.readInt("log_port_udp",-1)));
		
		m_react_on_logmodus();
		
		// Tab Kategorien (1)
		int iBitPatternLogfile = pnLogSet.readInt("pattern_log",15);
		int iBitPatternEmail = pnLogSet.readInt("pattern_email",0);

		// A mail pattern of 0, which is also the default, disables the mail tab and its checks.
		setEnabledEmail(iBitPatternEmail!=0);
		
		int   iToCheck = 0;
		for (int iCategory = 0; iCategory < 4; iCategory++)
		{
			if (iCategory == 0)
	 			ppoCategoryData[iCategory][0] = res.getString("\u9210");
			else if (iCategory == 1)
	 			ppoCategoryData[iCategory][0] = res.getString("\u9211");
			else if (iCategory == 2)
	 			ppoCategoryData[iCategory][0] = res.getString("\u9212");
			else if (iCategory == 3)
	 			ppoCategoryData[iCategory][0] = res.getString("\u9213");
			
	 	// Bit n stands for category n. Example: the default log pattern 15 is binary 1111, so for
	 	// category 2 the mask is 4 and 15 & 4 == 4 gives TRUE; with the default mail pattern 0,
	 	// every mail cell is FALSE.
	 	iToCheck = 1 << iCategory;
	 			
	 	ppoCategoryData[iCategory][iIdxColLogEntries] = ((iBitPatternLogfile & iToCheck) == iToCheck)? Boolean.TRUE : Boolean.FALSE;
    ppoCategoryData[iCategory][iIdxColSendEmail] =((iBitPatternEmail & iToCheck)  == iToCheck)?   Boolean.TRUE : Boolean.FALSE;
		}

		// The model is set up before it is attached to the table and before its listener is added,
		// so filling the data does not count as an edit.
		tblMdlCategories.setupData(ppoCategoryData,psColNames);
		if (!bEditingAllowed)
		{
			int[] piIdxColEditable=new int[1]; piIdxColEditable[0] = 0;
	    tblMdlCategories.setEditableCols(piIdxColEditable);	// nur die Kategorien-Spalte beschreibbar
		}
		else
		{
			int[] piIdxColEditable=new int[2]; piIdxColEditable[0] = iIdxColLogEntries; piIdxColEditable[1] = iIdxColSendEmail;
	    tblMdlCategories.setEditableCols(piIdxColEditable);	// Spalten von Logile und Email beschreibbar
		}
		
  	jtblCategories.setModel(tblMdlCategories);
		tblMdlCategories.addTableModelListener(new TblMdlListener());
	    	
		// The renderers are attached by the header texts in psColNames, so this must follow
		// setModel, which creates the columns.
		jtblCategories.getColumn(psColNames[0]).setCellRenderer(new CategoryRenderer());
		jtblCategories.getColumn(psColNames[1]).setCellRenderer(new BooleanRenderer());
		jtblCategories.getColumn(psColNames[2]).setCellRenderer(new BooleanRenderer());
		
		// Tab Email (2)
		pJT_Email[0].setText(pnLogSet.readString("mailSMTPServerAdr",""));
		pJT_Email[1].setText(pnLogSet.readString("mailSMTPServerAdrBak",""));
		pJT_Email[2].setText(pnLogSet.readString("mailto",""));
		pJT_Email[3].setText(pnLogSet.readString("mailfrom",""));
		pJT_Email[4].setText(pnLogSet.readString("mailsubject",""));
		pJT_Email[5].setText(pnLogSet.readString("mailCC",""));
    return true;
	}
	
	/**
	 * Checks the fields of the chosen mode and, while mail is enabled, the required mail fields.
	 * It returns 1 after writing everything to the node. On the first bad field it selects the
	 * tab, focuses the field, shows a two-button warning and returns without writing: 0 for
	 * results other than 0 and 2, and -1 for 0 or 2.
	 */
	private int getFields()
	{										
		// The mode starts as 1 (file) and is changed only if the none or UDP button is selected,
		// matching the values fillFields reads.
		int	in_log_mode=1;
		
		if (this.dsg_rd_log_no.isSelected())
			in_log_mode=0;
			
		if (this.dsg_rd_log_udp.isSelected()){
	  		in_log_mode=2;
		}
		
		// Each index is validated only in its own mode, so fields of the other modes may hold
		// anything.
		for (int i = 0; i < iLabelsOptions; i++)
		{
			// In file mode the log length must be present and an integer from 1 to 65535.
			if (i == iIdxLogLength && in_log_mode == 1)
			{
				if (pJT_Options[i].getText().equals(""))
				{
		 		 	JTabP.setSelectedComponent(jpOptions);
		 		 	pJT_Options[i].requestFocus();
		 		 	int[] piRet = new int[1];
		 		 	piRet[0] = 0;
					JDlgShowMsg.swingMsgBox(fParent, true, res.getString("\u9100"),
									MessageFormat.format(res.getString("\u9180"),
									new String[] { pJL_Options[i].getText()}),
									JOptionPane.WARNING_MESSAGE,
									new String[] {resAdmin.getString("\u0100"),resAdmin.getString("\u0101")}, piRet);

					// For example, a result of 1 returns 0, which makes onOK save without asking
					// on the next OK.
					if (piRet[0] != 0 && piRet[0] != 2)
						return 0;
					return -1;
				}
				else if (i == iIdxLogLength && !HelperAWT.m_is_str_to_int_valid(pJT_Options[i].getText(),"1","65535",null))
				{
					JTabP.setSelectedComponent(jpOptions);
			    pJT_Options[iIdxLogLength].requestFocus();
			    pJT_Options[iIdxLogLength].selectAll();
			    int[] piRet = new int[1];
			    piRet[0] = 0;
					JDlgShowMsg.swingMsgBox(fParent, true, res.getString("\u9100"),
			          MessageFormat.format(res.getString("\u9181"),
			          new String[] { pJL_Options[i].getText()}),
			          JOptionPane.WARNING_MESSAGE,
			          new String[] {resAdmin.getString("\u0100"),resAdmin.getString("\u0101")}, piRet);

		  		if (piRet[0] != 0 && piRet[0] != 2)
		  			return 0;
		  		return -1;							
				}
				
			}
			else if (i == IDX_IP_UDP && in_log_mode == 2)
			{
				// In UDP mode the address only has to be non-empty; its format is not checked.
				if (pJT_Options[i].getText().equals(""))
				{
		 		 	JTabP.setSelectedComponent(jpOptions);
		 		 	pJT_Options[i].requestFocus();
		 		 	int[] piRet = new int[1];
		 		 	piRet[0] = 0;
					JDlgShowMsg.swingMsgBox(fParent, true, res.getString("\u9100"),
									MessageFormat.format(res.getString("\u9180"),
									new String[] { pJL_Options[i].getText()}),
									JOptionPane.WARNING_MESSAGE,
									new String[] {resAdmin.getString("\u0100"),resAdmin.getString("\u0101")}, piRet);

					if (piRet[0] != 0 && piRet[0] != 2)
						return 0;
					return -1;							
				}				
			}
			else if (i == IDX_PORT_UDP && in_log_mode == 2)
			{
				// In UDP mode the port must be present and an integer from 1 to 65535.
				if (pJT_Options[i].getText().equals(""))
				{
		 		 	JTabP.setSelectedComponent(jpOptions);
		 		 	pJT_Options[i].requestFocus();
		 		 	int[] piRet = new int[1];
		 		 	piRet[0] = 0;
					JDlgShowMsg.swingMsgBox(fParent, true, res.getString("\u9100"),
									MessageFormat.format(res.getString("\u9180"),
									new String[] { pJL_Options[i].getText()}),
									JOptionPane.WARNING_MESSAGE,
									new String[] {resAdmin.getString("\u0100"),resAdmin.getString("\u0101")}, piRet);

					if (piRet[0] != 0 && piRet[0] != 2)
						return 0;
					return -1;							
				}
				else if (!HelperAWT.m_is_str_to_int_valid(pJT_Options[i].getText(),"1","65535",null))
				{
					JTabP.setSelectedComponent(jpOptions);
			    pJT_Options[i].requestFocus();
			    pJT_Options[i].selectAll();
			    int[] piRet = new int[1];
			    piRet[0] = 0;
					JDlgShowMsg.swingMsgBox(fParent, true, res.getString("\u9100"),
			          MessageFormat.format(res.getString("\u9181"),
			          new String[] { pJL_Options[i].getText()}),
			          JOptionPane.WARNING_MESSAGE,
			          new String[] {resAdmin.getString("\u0100"),resAdmin.getString("\u0101")}, piRet);

		  		if (piRet[0] != 0 && piRet[0] != 2)
		  			return 0;
		  		return -1;										
				}
			}
		}
		
		// Both flag columns are read from the model before the mail check, which can still return
		// early without writing anything.
		int iNewBitPatternLogfile = tblMdlCategories.getActivatedItems(iIdxColLogEntries);
		int iNewBitPatternEmail = tblMdlCategories.getActivatedItems(iIdxColSendEmail);
		
		// With mail enabled, every mail field except the backup server and CC must be non-empty.
		// The first empty one is reported.
		if (bSendmail==true)
			for (int i=0;i<this.iLabelsEmail;i++)
			  if (pJT_Email[i].getText().equals(""))
			    if(i!=iIdxIPbak && i!=iIdxCC)
			    {
			 		 	JTabP.setSelectedComponent(jpEmail);
			 		 	pJT_Email[i].requestFocus();
 		 
						int[] piRet = new int[1]; 
		 		 	piRet[0] = 0;
						JDlgShowMsg.swingMsgBox(fParent, true, res.getString("\u9100"),
										MessageFormat.format(res.getString("\u9180"),
										new String[] { pJL_Email[i].getText()}),
										JOptionPane.WARNING_MESSAGE,
										new String[] {resAdmin.getString("\u0100"),resAdmin.getString("\u0101")}, piRet);

						if (piRet[0] != 0 && piRet[0] != 2)
							return 0;
						return -1;			    	
					}
		
		// A number field of the mode not chosen is not checked: unless it holds a number, the
		// stored value stays.
		int[] inl_val = new int[1];
		if (HelperAWT.m_is_str_to_int_valid(pJT_Options[iIdxLogLength].getText(), null, null, inl_val))
			pnLogSet.writeInt("loglength", inl_val[0], 512);
		// The mode is written every time. The UDP address is written as typed, even when it is
		// empty or file mode is chosen.
		pnLogSet.writeInt("logmode", in_log_mode, 1);	
		
		pnLogSet.writeString("log_ip_udp", pJT_Options[IDX_IP_UDP].getText(), "");
		if (HelperAWT.m_is_str_to_int_valid(pJT_Options[IDX_PORT_UDP].getText(), null, null, inl_val))
			pnLogSet.writeInt("log_port_udp", inl_val[0], -1);
		
	  // The third argument matches the default that fillFields uses when reading the same key.
	  pnLogSet.writeInt("pattern_log",iNewBitPatternLogfile,15);
	  pnLogSet.writeInt("pattern_email", iNewBitPatternEmail, 0);
	  										
	  // Tab Email 
	  pnLogSet.writeString("mailSMTPServerAdr",pJT_Email[0].getText(), "");
		pnLogSet.writeString("mailSMTPServerAdrBak",pJT_Email[1].getText(), "");
		pnLogSet.writeString("mailto",pJT_Email[2].getText(), "");
		pnLogSet.writeString("mailfrom",pJT_Email[3].getText(), "");
		pnLogSet.writeString("mailsubject",pJT_Email[4].getText(), "");
		pnLogSet.writeString("mailCC",pJT_Email[5].getText(), "");
		
    // Reached only after all writes, so 1 means the node holds the dialog's values.
    return 1;	
	}

	/**
	 * Key listeners sit on the tabs, every text field, the buttons and the radio buttons, so
	 * Escape and Enter work wherever the focus is.
	 */
	private void registerListeners(){
  	
  	addWindowListener(this);
  	// windowClosing hides the dialog itself, unless the user keeps it open
  	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    jbOK.addActionListener(this);
    jbCnc.addActionListener(this);
    jbHelp.addActionListener(this);
    JTabP.addKeyListener(this);
    for(int i=0;i<iLabelsOptions;i++)
      pJT_Options[i].addKeyListener(this);
    for(int i=0;i<iLabelsEmail;i++)
      pJT_Email[i].addKeyListener(this);
    jbOK.addKeyListener(this);
    jbCnc.addKeyListener(this);
    jbHelp.addKeyListener(this);
    dsg_rd_log_no.addKeyListener(this);
    dsg_rd_log_file.addKeyListener(this);
    dsg_rd_log_udp.addKeyListener(this);
    dsg_rd_log_no.addItemListener(this);
    dsg_rd_log_file.addItemListener(this);
    dsg_rd_log_udp.addItemListener(this);
  }

	/**
	 * Marks unsaved changes and puts a star on the tab that is selected at that moment, which is
	 * the tab being edited whenever the edit is made through the UI.
	 */
	protected void setStarToTabTitle()
	{
		bChanges = true;
		int iTab = JTabP.getSelectedIndex();
    String sTabTitle = JTabP.getTitleAt(iTab);
    // Checking for an existing star keeps repeated edits from adding more than one.
    if(!sTabTitle.endsWith(sStar)){
      JTabP.setTitleAt(iTab,sTabTitle + sStar);
    }
	}


	// Wenn eine Checked/Unchecked Checkbox geändert wird
	protected class TblMdlListener implements TableModelListener
	{
		/**
		 * Fires for every model change, including checkbox toggles; loading does not count because
		 * the flag is still false then.
		 */
		public void tableChanged(TableModelEvent te)
		{
			if (bChangeListenersActivated)
				setStarToTabTitle();
		}
	}
  // Anderung im Textfield
	protected class DocListener implements DocumentListener
	{
	  /**
	   * Inserting, removing and attribute changes all count as edits once loading is done.
	   */
	  public void insertUpdate(DocumentEvent e)
	  {
	    // erzwingt das nachträgliche Speichern ...
      //wenn etwas am Tab verändert wurde
      if (bChangeListenersActivated)
      	setStarToTabTitle();
	  }
	  public void removeUpdate(DocumentEvent e)
	  {
      //wenn etwas am Tab verändert wurde
      if (bChangeListenersActivated)
      	setStarToTabTitle();
	  }
	  public void changedUpdate(DocumentEvent e)
	  {
      //wenn etwas am Tab verändert wurde
      if (bChangeListenersActivated)
      	setStarToTabTitle();
	  }
	}

	/**
	 * Builds a new label for each cell with the category name. It adds the row's icon when one was
	 * loaded and otherwise shows the text alone.
	 */
	public class CategoryRenderer extends JLabel implements TableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value,
				   boolean isSelected, boolean hasFocus, int row, int column)
		{
			setBackground(table.getBackground());
			JLabel JLRet = null;

	    // Row indices run from 0 to 3, the same range as pIcons, since the table has exactly four
	    // rows.
	    if (pIcons[row] != null)
	    	JLRet = new JLabel((String)value, pIcons[row], JLabel.LEFT);
	    else
	    	JLRet = new JLabel((String)value);
	    
			return JLRet;
		}
	}

	/**
	 * Reuses one checkbox for all flag cells and sets its state per call; cells in other columns
	 * are returned with their earlier state.
	 */
	public class BooleanRenderer extends JCheckBox implements TableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value,
				   boolean isSelected, boolean hasFocus, int row, int column)
		{
			setBackground(table.getBackground());
			
			if (column == iIdxColLogEntries || column == iIdxColSendEmail)
			{ 
				// The cell values are the Booleans set in fillFields or by editing, and they are
				// unboxed into the checkbox state.
				setSelected((Boolean)value);			
				// The checkbox is drawn disabled wherever the model does not allow editing, so
				// read-only columns look different from editable ones.
				setEnabled(table.isCellEditable(row,column));
				setHorizontalAlignment(SwingConstants.CENTER);
			}

			return this;
		}
	}	
}
