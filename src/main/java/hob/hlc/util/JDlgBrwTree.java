/*
 * Implements a dialog for picking directory entries from a tree of containers on the left and a
 * list of the selected container's content on the right. The constructor asks claHlSet.hlGeneric
 * for the root, builds the tree from it and may expand a given path. Each selection or expansion
 * then runs updateTreeNode, which uses prepareTreeNode and getNodeContent to fetch the node's
 * content, bring its child tree nodes in line with it and refill the list. Search filters per DN
 * from DnFilters fill an editable combo box and go with the requests getRoot and getNodeContent
 * send. On Select, onSel adds the chosen entries to the caller's PNode, and closeDlg writes the
 * outcome into piUsrDcs[0]: 0 for selected, -1 for cancelled, 2 when setup fails.
 */
package hob.hlc.util;

import hob.hlc.HlSet;
import hob.hlc.IEntprAdmin;
import hob.hlc.admin.HelperPA;
import hob.hlc.admin.lstMoPA;
import hob.hlc.admin.trRePA;
import hob.hlc.objects.DnFilters;
import hob.hlc.utilc.GridBagConstraintsHOBc;
import hob.hlc.utilc.Helper;
import hob.hlc.utilc.HelperAWT;
import hob.hlc.utilc.JDlgShowMsg;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.logging.Log;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Listens to its own buttons, tree, list and window; each handler checks the event source, so one
 * listener method serves several components.
 */
public class JDlgBrwTree extends JDialog implements ActionListener, FocusListener, KeyListener, MouseListener, WindowListener,
                                                   ListSelectionListener, TreeExpansionListener, TreeSelectionListener
{
    Frame fParentFrame;
    /**
     * Caller's node: it supplies the "allowsel", "multisel" and "showpath" settings, and on Select
     * it receives one child node for each chosen entry.
     */
    PNode pNdTrans;

    /**
     * Set while a tree selection or collapse is handled, so updateTreeNode skips
     * nodeStructureChanged; each handler resets it to false when done.
     */
    private boolean bAlreadyUpdated;
    /**
     * Guards mouseReleased against handling a second double click while doubleClickOrEnterInList
     * is still running for the first.
     */
    private boolean bDoubleClicked;
    /**
     * True while code expands or selects tree paths itself; the tree selection handler then loads
     * nothing, because the code that changed the selection loads the node.
     */
    private boolean bExpand = false;
    /**
     * When false, onSel clears the "context" value of each chosen entry before passing it to the
     * caller; the composed "dn" value is kept either way.
     */
    private boolean bWriteCoTxt = false;
    /**
     * Selection background while the tree has focus; isTreeNodeSelected compares the renderer's
     * colour with this instance by reference, so the instance must not be replaced.
     */
    private Color colSelTree;
    private DefaultTreeCellRenderer clatrRe;
    /**
     * Optional caller parameters. When given, "isportad" must be "by_portad" or the user is told
     * and code 2 is recorded, and "resource" supplies the bundle onHelp prefers.
     */
    public Hashtable htParams;
    protected HlSet claHlSet;
    /**
     * Caller-owned array; closeDlg stores the outcome in element 0, so it needs at least one
     * element.
     */
    private int[] piUsrDcs;
    /**
     * Bit set of the iCM_ flags below; several can be combined with bitwise OR, and each is tested
     * with &.
     */
    private int iCallMode;

    /**
     * Flag values for iCallMode. iCM_VPN is zero, so it sets no bit and no & test can detect it;
     * it stands for a mode with none of the other bits.
     */
    public static int iCM_VPN              = 0x0000;
    public static int iCM_NameType         = 0x0001;
    public static int iCM_ImportUser       = 0x0002;
    public static int iCM_SelectMaxUsers   = 0x0004;
    public static int iCM_SelectMaxGroups  = 0x0008;
    public static int iCM_LDAP_ADMIN_SEARCHUSER = 0x0010;
    public static int iCM_WSP_SETT         = 0x0020;
    public static int iCM_GROUP_OF_CREATED_USER = 0x0040;
    public static int iCM_MEMBER           = 0x0080;
    public static int iCM_COPYSETTINGS     = 0x0100;

    /**
     * Time of the last key typed into the list; keyPressed starts a new search prefix when more
     * than 1500 ms have passed since then.
     */
    private long lLastTime_KeyToList = System.currentTimeMillis();
    private ResourceBundle res, resPA, resVPN;
    private String szAdminFor, szFillUpContext;
    /**
     * sSearchKeys is the type-ahead prefix built by keyPressed. szAllowedTypes holds the
     * "allowsel" string of pNdTrans: each character is a type letter onSel accepts, and null
     * accepts every type.
     */
    private String sSearchKeys = "", szAllowedTypes;
    /**
     * Root entry found by getRoot. szRootID still starts with its type letter, which getRoot
     * copies into szRootType and defTrMd strips off.
     */
    private String szRootID, szRootName, szRootType;
    /**
     * pszButtonTxts and pnUsrDecsnMsg are reused by every message box; only element 0 of the
     * button texts is ever set.
     */
    private String szMsg, pszButtonTxts[];
    private int pnUsrDecsnMsg[];
    /**
     * Administration interface that supplies the fill-up context, the DN filters and the type
     * labels, and in import mode the node reads of checkItemsOfPath.
     */
    IEntprAdmin claPortAd;

    /**
     * Creates a Browse dialog.
     */
    public JDlgBrwTree(Frame fPrntFrame, HlSet claHlSetTrans, PNode pNdTransfer, Hashtable params,
            boolean bWriteCoTxt, int[] piUsrDcs, int iCallMode, IEntprAdmin claPortAd) {
        // Field initializers, including the initial JTree and the filter combo box, have already
        // run. The order below matters: getRoot needs the filters and the fill-up context, and
        // registerListeners must come after JTrTree is replaced.
        super (fPrntFrame);
        fParentFrame = fPrntFrame;
        claHlSet   = claHlSetTrans;
        pNdTrans   = pNdTransfer;
        htParams   = params;
        this.bWriteCoTxt    = bWriteCoTxt;
        this.piUsrDcs       = piUsrDcs;
        this.iCallMode = iCallMode;
        this.claPortAd = claPortAd;
        colSelTree = new Color(204,204,255);

        // Border shared by the three buttons in setupComp.
        bevelBorder1 = new BevelBorder(BevelBorder.RAISED);
        pszButtonTxts = new String[5];
        pnUsrDecsnMsg = new int[1];
        // sResToLoad is updated before each load, so the error message names the bundle that
        // failed.
        String sResToLoad = "hob.hlc.util.res.RcBrw";
        try {
            res = CHM.getResourceBundle( sResToLoad );
            sResToLoad = "hob.hlc.admin.res.RcPA";
            resPA = CHM.getResourceBundle( sResToLoad );
        }
        catch (MissingResourceException mrExc) {
            Log.ds_log.m_log(null, 1000, "Exception", new Integer(24700), mrExc);
            res = null;
            szMsg = "No resources (" + sResToLoad + ") found.\nCannot browse.";
            JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite", szMsg,
                                    4, null, pnUsrDecsnMsg);
            // closeDlg only records 2 in piUsrDcs[0] and hides the dialog. Without resources
            // nothing can be shown, so the constructor ends here.
            closeDlg(2);
            return;
        }
        // If the parameters do not mark the call as coming from the administration interface, the
        // user is told and closeDlg(2) records the failure; the constructor goes on afterwards.
        if (htParams != null) {
            String szByPortAd = (String) htParams.get("isportad");
            if ((szByPortAd == null) || !szByPortAd.equals("by_portad")) {
                pszButtonTxts[0] = res.getString("\u0100");
                JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite", res.getString("\uc010"),
                                        4, pszButtonTxts, pnUsrDecsnMsg);
                closeDlg(2);
            }
            resVPN = (ResourceBundle) htParams.get("resource");
        }
        // Each missing argument is reported with a resource text followed by the argument name and
        // a numeric code.
        if (claHlSet == null) {
            szMsg = res.getString("\ub4fe")+"claHlSet, 24000";
            pszButtonTxts[0] = res.getString("\u0100");
            JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite", szMsg, 4,
                                    pszButtonTxts, pnUsrDecsnMsg);
            closeDlg(2);
        }
        if (pNdTrans == null) {
            szMsg = res.getString("\ub4fe")+"pNdTrans, 24001";
            pszButtonTxts[0] = res.getString("\u0100");
            JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite", szMsg, 4,
                                    pszButtonTxts, pnUsrDecsnMsg);
            closeDlg(2);
        }
        // iOffGridY is 1 in import mode. The header label then takes row 0, and the split pane and
        // button panel move one row down.
        int iOffGridY = 0;
        // Import mode needs claPortAd for checkItemsOfPath, so without it the dialog closes with
        // code 2.
        if ((iCallMode & iCM_ImportUser) != 0) {
            if (this.claPortAd == null) {
                JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite",
                res.getString("\ub4fe")+"claPortAd, 24010",
                                        4, null, null);
                closeDlg(2);
                return;
            }
            iOffGridY = 1;
        }
        //
        if (pNdTrans != null) {
            szAllowedTypes = pNdTrans.readString("allowsel", null);
        }
        //
        // Outside the import mode claPortAd may be null: nothing is filled up then.
        if (claPortAd != null) {
            szFillUpContext = claPortAd.szFillUpContext();
            szAdminFor = claPortAd.szAdminFor();
        }
        // Any exception while reading the filters is logged, and the dialog goes on with an empty
        // DnFilters. m_get_searchfilter, which getRoot calls, relies on dsg_dnfilters being
        // non-null.
        try { // read the dn filters.
            dsg_dnfilters   = claPortAd.m_read_dnfilters();
        }
        catch (Exception dsl_e) {
            Log.ds_log.m_log(null, 800, "No file, which contains DnFilters, is available -> ignored.", "24722", null);
        }
        if (dsg_dnfilters == null) {
            dsg_dnfilters = new DnFilters();
        }
        // getRoot returns 1 on success or a negative code. The message shows the code without its
        // sign, so -24038 appears as 24038.
        int iRet = getRoot();
        if (iRet <= 0) {
            szMsg = res.getString("\ub4fd")+String.valueOf(iRet*-1);
            pszButtonTxts[0] = res.getString("\u0100");
            JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite", szMsg, 4,
                                    pszButtonTxts, pnUsrDecsnMsg);
            closeDlg(2);
            return;         // no root: nothing to build the tree from.
        }

        // Replaces the tree made by the field initializer with one whose model holds only the
        // root; prepareTreeNode adds the children later.
        JTrTree = new JTree(defTrMd());
        // Registering with the shared ToolTipManager is needed for tool tips from the cell
        // renderer to appear.
        ToolTipManager.sharedInstance().registerComponent(JTrTree);
        clatrRe  = new trRePA(claPortAd);
        JTrTree.setCellRenderer(clatrRe);
        clatrRe.setBackgroundSelectionColor(colSelTree);
        // Single tree selection is why getInfoSelNode yields at most one tree entry.
        JTrTree.getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);
        //{{INIT_CONTROLS
        getContentPane().setLayout(new GridBagLayout());
        // 680x500 is taken as the content size; addNotify later adds the window insets to it.
        setSize(680,500);
        setVisible(false);
        JSplitPane1.setLeftComponent(JPnlL);
        JSplitPane1.setRightComponent(JPnlR);
        JSplitPane1.setDividerLocation(300);
        if (iOffGridY == 1) {
            getContentPane().add(JLblHeader, new GridBagConstraintsHOBc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(8, 10, 8, 10), 0, 8));
        }
        // Multiple list selection stays on unless the caller sets "multisel" to false; onSel
        // checks the same flag again.
        if (pNdTrans.readBool("multisel", true) == false) {
            JLstNodeContent.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        JPnlBtn.setLayout(new GridBagLayout());
        getContentPane().add(JPnlBtn, new GridBagConstraintsHOBc(0, iOffGridY+1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(8, 10, 8, 10), 0, 8));
        JPnlBtn.add(JBtnSel, new GridBagConstraintsHOBc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 4), 0, 14));
        JPnlBtn.add(JBtnCnc, new GridBagConstraintsHOBc(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 4), 0, 14));
        JBtnHlp.setMnemonic(KeyEvent.VK_H);
        JPnlBtn.add(JBtnHlp, new GridBagConstraintsHOBc(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 4), 0, 14));
        JPnlR.setLayout(new GridBagLayout());
        JPnlR.add(JLblList, new GridBagConstraintsHOBc(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 4, 6), 0, 0));
        JLblList.setForeground(Color.black);
        JLblList.setFont(new Font("Dialog", Font.PLAIN, 12));
        JPnlR.add(dsg_lbl_list_filter, new GridBagConstraintsHOBc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 6, 4, 6), 0, 0));
        dsg_lbl_list_filter.setFont(new Font("Dialog", Font.BOLD, 12));
        JPnlR.add(dsg_cb_list_filter, new GridBagConstraintsHOBc(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 4, 6), 0, 0));
        dsg_cb_list_filter.setFont(new Font("Dialog", Font.BOLD, 12));
        dsg_cb_list_filter.setEditable(true);
        JScrPLst.setOpaque(true);
        JPnlR.add(JScrPLst, new GridBagConstraintsHOBc(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 6, 6, 6), 0, 0));
        JScrPLst.getViewport().add(JLstNodeContent);
        JPnlL.setLayout(new GridBagLayout());
        JPnlL.add(JLblTree, new GridBagConstraintsHOBc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 4, 6), 0, 0));
        JLblTree.setForeground(Color.black);
        JLblTree.setFont(new Font("Dialog", Font.PLAIN, 12));
        JScrPTree.setOpaque(true);
        JPnlL.add(JScrPTree, new GridBagConstraintsHOBc(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 6, 6, 6), 0, 0));
        JScrPTree.getViewport().add(JTrTree);
        JTrTree.setBounds(0,0,58,54);
        JSplitPane1.setDividerSize(4);
        // The split pane takes all extra space through its 1.0 weights, while the button panel
        // only stretches horizontally.
        getContentPane().add(JSplitPane1, new GridBagConstraintsHOBc(0, iOffGridY+0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 4, 0, 4), 0, 0));
        //}}

        // register event listeners
        registerListeners();
        // Setup component init etc.
        setupComp();
        // expandAPath returns false when "showpath" is null or not found. The root row is then
        // selected and loaded explicitly.
        if (expandAPath(pNdTrans.readString("showpath", null)) == false) {
            JTrTree.setSelectionRow(0);       // no path given or found: select the root.
            TreePath tPa = JTrTree.getSelectionPath();
            if (tPa != null) {
                updateTreeNode(tPa, true);
            }
        }
        //** select the container with the most users or groups.
        if ((iCallMode & iCM_ImportUser) != 0) {
            // Only rows visible after the expansion above are examined, and row 0, the root, is
            // skipped. With iCM_SelectMaxUsers the user count (element 0) decides, otherwise the
            // group count (element 1). The comparison is strict, so ties keep the earlier row. If
            // no row has a count above zero, iSel stays 0 and the selection is left as it is.
            // Example: counts 0, 3, 3 on rows 1 to 3 select row 2.
            int iSel = 0, iMaxU = 0, iMaxG = 0, piUsersGroups[];
            TreePath tPaCheck;
            for (int i=1; i<JTrTree.getRowCount(); i++) {
                tPaCheck = JTrTree.getPathForRow(i);
                if ((piUsersGroups = checkItemsOfPath(tPaCheck)) != null) {
                    if ((iCallMode & iCM_SelectMaxUsers) != 0) {
                        if (piUsersGroups[0] > iMaxU) {
                            iMaxU = piUsersGroups[0];
                            iSel  = i;
                        }
                    } else {
                        if (piUsersGroups[1] > iMaxG) {
                            iMaxG = piUsersGroups[1];
                            iSel  = i;
                        }
                    }
                }
            }
            if (iSel != 0) {
                JTrTree.setSelectionRow(iSel);
            }
        }
        //**
        JTrTree.requestFocus();
    }


    /**
     * Builds the model from the values getRoot stored, so it must run after a successful getRoot.
     * The ID passed to Item drops its first character, the type letter: ID "c123" gives type "c"
     * and ID "123".
     */
    private DefaultTreeModel defTrMd() {
        Item root = new Item(null, szRootName, szRootType, szRootID.substring(1));
        PATrNd rootNode = new PATrNd(root);
        return new DefaultTreeModel (rootNode);
    }

    /**
     * This method is overridden to set the default size of the frame
     * and center the frame on the screen.
     * This method will not affect frames that are already visible.
     * @param none
     * @returns void
     */
    public void addNotify() {
        // Record the size of the window prior to calling parents addNotify.
        Dimension size = getSize();

        // Must show the frame so that the insets are filled in, so call parents addNotify()
        super.addNotify();
        // Insets are added only on the first call, so repeated calls do not grow the window.
        if (frameSizeAdjusted) {
            return;
        }
        frameSizeAdjusted = true;

        // Adjust size of frame according to the insets
        Insets insets = getInsets();
        // The size recorded before super.addNotify is treated as the content size. With 680x500
        // and insets of 8 left, 8 right, 30 top and 8 bottom, the window becomes 696x538.
        setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);

        // Center this Frame to screen
        HelperAWT.centerCompToScreen(this);
    }

// THis is the section where the Dialog is fabricated.
//   Controls of our class are declared here.

    boolean frameSizeAdjusted = false;
    /**
     * Header shown only in import mode, in row 0.
     */
    JLabel JLblHeader = new javax.swing.JLabel();
    JPanel JPnlBtn = new javax.swing.JPanel();
    JButton JBtnSel = new javax.swing.JButton();
    JButton JBtnCnc = new javax.swing.JButton();
    JButton JBtnHlp = new javax.swing.JButton();
    JPanel JPnlR = new javax.swing.JPanel();
    JLabel JLblList = new javax.swing.JLabel();
    JScrollPane JScrPLst = new javax.swing.JScrollPane();
    /**
     * Content of the selected tree node. Its model is cast to lstMoPA wherever entries are read,
     * so whatever fills the list must install that model type.
     */
    JList JLstNodeContent = new javax.swing.JList();
    JPanel JPnlL = new javax.swing.JPanel();
    JLabel JLblTree = new javax.swing.JLabel();
    JScrollPane JScrPTree = new javax.swing.JScrollPane();
    /**
     * Replaced in the constructor before any listener is registered.
     */
    JTree JTrTree = new javax.swing.JTree();
    JSplitPane JSplitPane1 = new javax.swing.JSplitPane();
    BevelBorder bevelBorder1;


    /**
     * Register event listeners
     */
    void registerListeners() {
        // - Window type events
        addWindowListener (this);
        // - Action type events
        JBtnSel.addActionListener(this);
        JBtnCnc.addActionListener(this);
        JBtnHlp.addActionListener(this);
        // Ignores events while m_get_searchfilter refills the box, and ignores the
        // "comboBoxEdited" command. Any other action with a non-null selected item stores that
        // text as a new filter for the selected tree node and reloads the node.
        dsg_cb_list_filter.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent dsl_event) {
                    if (bog_do_not_react_to_changes_in_dsg_cb_list_filter == true) {
                        return;
                    }
                    if (dsl_event.getSource() == dsg_cb_list_filter) {
                        if (dsl_event.getActionCommand().equals("comboBoxEdited") == true) { // should not work here.
                            return;
                        }
                        String str_new_filterstring = (String) dsg_cb_list_filter.getSelectedItem();
                        //
                        if (str_new_filterstring != null) {
                            m_add_new_filterstring(str_new_filterstring);
                        }
                    }
                }
            }
        );
        // - Key type events
        JBtnSel.addKeyListener(this);
        JBtnCnc.addKeyListener(this);
        JBtnHlp.addKeyListener(this);
        // The tree and the list report key, mouse and focus events here; focusGained keeps track
        // of which of the two was used last.
        JTrTree.addMouseListener(this);
        JTrTree.addTreeSelectionListener(this);
        JTrTree.addTreeExpansionListener(this);
        JTrTree.addKeyListener(this);
        JTrTree.addFocusListener(this);
        JLstNodeContent.addListSelectionListener(this);
        JLstNodeContent.addMouseListener(this);
        JLstNodeContent.addKeyListener(this);
        JLstNodeContent.addFocusListener(this);
    }


    /***
     * Empty Event handler - not used here.
     **/
    public void windowActivated   (WindowEvent event) {}
    public void windowClosed      (WindowEvent event) {}
    public void windowDeactivated (WindowEvent event) {}
    public void windowDeiconified (WindowEvent event) {}
    public void windowIconified   (WindowEvent event) {}
    public void windowOpened      (WindowEvent event) {}


    /***
     * Event handler
     * - When the dialog has been 'closed' through the system,
     *   set the user response flag to -1 and close.
     ***/
    public void windowClosing(WindowEvent event) {
        // Closing through the window frame counts as cancel.
        if (event.getSource() == this) {
            closeDlg(-1);
        }
    }


    /***
     * Mouse Event handler - only LstNodeContent is interested.
     ***/
    public void mouseClicked (MouseEvent eMouse)  {}
    public void mousePressed (MouseEvent e)  {}
    public void mouseEntered (MouseEvent e)  {}
    public void mouseExited  (MouseEvent e)  {}
    public void mouseReleased(MouseEvent eMouse)  {
        Object object = eMouse.getSource();
        // Only a double click released over the list is handled. locationToIndex gives the nearest
        // row, or -1 for an empty list, which doubleClickOrEnterInList ignores.
        if ((object == JLstNodeContent) && (eMouse.getClickCount() == 2 && !bDoubleClicked)) {
            bDoubleClicked = true;
            JList theList = (JList)eMouse.getSource();
            int iIndex = theList.locationToIndex(eMouse.getPoint());
            doubleClickOrEnterInList(theList, iIndex);
            bDoubleClicked = false;
        }
    }


    /***
     * Tree Event handler
     ***/
    public void treeCollapsed(TreeExpansionEvent event) {
        // Selecting the collapsed node shows its content in the list; the selection handler loads
        // it through updateTreeNode.
        bAlreadyUpdated = true;
        TreePath tPaNew = event.getPath();
        if (tPaNew != null) {
            JTrTree.setSelectionPath(tPaNew);
        }
        bAlreadyUpdated = false;
    }


    public void treeExpanded(TreeExpansionEvent event) {
        // Reference comparison: the event is skipped only when its path is the very TreePath
        // object that is selected.
        if (event.getPath() == JTrTree.getSelectionPath()) {
            return;
        }
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        // bExpand stops the selection change made inside updateTreeNode from loading the node a
        // second time. bAlreadyUpdated false lets updateTreeNode call nodeStructureChanged so the
        // new children appear.
        bExpand = true;
        bAlreadyUpdated = false;
        TreePath tPaNew = event.getPath();
        if (tPaNew != null) {
            updateTreeNode(tPaNew, true);
        }
        bAlreadyUpdated = false;
        bExpand = false;
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }


    public void valueChanged(TreeSelectionEvent event) {
        // Selecting a node loads its content. While bExpand is set, the code that changed the
        // selection loads it instead. bAlreadyUpdated suppresses nodeStructureChanged, which is
        // left to expansions.
        bAlreadyUpdated = true;
        TreePath tPaNew = event.getPath();
        if (tPaNew != null && !bExpand) {
            updateTreeNode(tPaNew, true);
        }
        bAlreadyUpdated = false;
    }


    /***
     * List Event handler - only LstNodeContent is interested.
     ***/
    public void valueChanged(ListSelectionEvent e) {
    }


    /***
     * Focus Event handlers
     ***/
    public void focusGained(FocusEvent e) {
        // The renderer's selection colour records where the focus went: colSelTree for the tree
        // and light gray for the list. isTreeNodeSelected reads it later to decide whether Select
        // takes the tree or the list selection.
        Object object = e.getSource();
        if (object == JTrTree) {
            clatrRe.setBackgroundSelectionColor(colSelTree);
            JLstNodeContent.clearSelection();
        } else if (object == JLstNodeContent) {
            clatrRe.setBackgroundSelectionColor(Color.lightGray);
            JTrTree.repaint();
            // Focusing a non-empty list with nothing selected selects the first entry, so Select
            // or Enter has something to act on.
            if (JLstNodeContent.getSelectedIndices() == null ||
                (JLstNodeContent.getSelectedIndices().length <= 0 &&
                JLstNodeContent.getModel().getSize() > 0)) {
                JLstNodeContent.setSelectedIndex(0);
            }
        }
    }


    public void focusLost(FocusEvent e) {
    }


    public void actionPerformed(ActionEvent event) {
        Object object = event.getSource();
        if (object == JBtnSel) {
            onSel();
        } else if (object == JBtnCnc) {
            closeDlg(-1);
        } else if (object == JBtnHlp) {
            onHelp();
        }
    }


    public void keyPressed(KeyEvent event) {
        Object object = event.getSource();
        int nKeyCode = event.getKeyCode();
        // Type-ahead search: typed characters are appended to sSearchKeys, and a pause of more
        // than 1500 ms starts a new prefix. Example: "s", then "m" 400 ms later, searches "sm"; a
        // third key 2 s later searches that key alone. Shift, alt and control are skipped. Only
        // entries of type "u" whose name starts with the prefix count, case-sensitive, and the
        // first match wins.
        if (object == JLstNodeContent) { // search in List on key inputs
            long lNow = System.currentTimeMillis();
            if (lNow-lLastTime_KeyToList>1500) sSearchKeys = "";
            if (nKeyCode == KeyEvent.VK_SHIFT || nKeyCode == KeyEvent.VK_ALT ||
                nKeyCode == KeyEvent.VK_CONTROL) {
                return;
            }
            sSearchKeys += event.getKeyChar();
            Object[] poEntry;
            String szName, szType;
            int iToSel = -1;
            for (int i=0; i<JLstNodeContent.getModel().getSize(); i++) {
                // Each list element is an Object array with the name at index 0 and the type at
                // index 2.
                poEntry = (Object[])JLstNodeContent.getModel().getElementAt(i);
                szName = (String)poEntry[0];
                szType = (String)poEntry[2];
                if (szName == null) continue;
                if (szName.startsWith(sSearchKeys) && szType != null && szType.equals("u")) {
                    // Marks the list as the selection source, as focusGained does.
                    clatrRe.setBackgroundSelectionColor(Color.lightGray);
                    JTrTree.repaint();
                    JLstNodeContent.setSelectedIndex(i);
                    iToSel  = i;
                    break;
                }
            }
            if (iToSel != -1) {
                JLstNodeContent.ensureIndexIsVisible(iToSel);
            }
            // Updated even when nothing matched, so each keystroke extends the 1500 ms window.
            lLastTime_KeyToList = lNow;
        }
        // Enter on a focused button triggers it, as a click would.
        if (event.getKeyCode() == KeyEvent.VK_ENTER) {
            if (object == JBtnSel) {
                onSel();
                event.consume();
            } else if (object == JBtnCnc) {
                closeDlg(-1);
                event.consume();
            } else if (object == JBtnHlp) {
                onHelp();
                event.consume();
            }
        }
    }


    public void keyReleased(KeyEvent event) {
        int nKeyCode = event.getKeyCode();
        // Escape cancels from any component registered in registerListeners. Enter in the list
        // acts like a double click on the selected entry.
        if (nKeyCode == KeyEvent.VK_ESCAPE) {
            closeDlg(-1);
            event.consume();
        } else
        if (nKeyCode == KeyEvent.VK_ENTER && event.getSource() == JLstNodeContent) {
            int iIdx = JLstNodeContent.getSelectedIndex();
            if (iIdx >= 0) {
                doubleClickOrEnterInList(JLstNodeContent, iIdx);
            }
            event.consume();
        }
    }


    public void keyTyped(KeyEvent event) {
    }

    /**
     * Adds the text as the first filter of the selected tree node's DN, the Item's szID, then
     * reloads the node so the list is fetched with it. Nothing happens without a tree selection,
     * and exceptions are logged and shown as a warning.
     */
    void m_add_new_filterstring(String str_new_filterstring) {
        try {
            TreePath dsl_tp = JTrTree.getSelectionPath();
            if (dsl_tp == null) {
                return;
            }
            String str_dn = ((Item)((PATrNd)dsl_tp.getLastPathComponent()).getUserObject()).szID;
            dsg_dnfilters.m_add_filter_to_dnfilter(str_dn, 0, str_new_filterstring);
            updateTreeNode(dsl_tp, true);
        }
        catch (Exception dsl_e) {
            Log.ds_log.m_log(null, 900, dsl_e.getMessage(), "24529", dsl_e);
            JOptionPane.showMessageDialog(fParentFrame, "24529: " + dsl_e.getMessage(), "Sample Directory Suite Administration", JOptionPane.WARNING_MESSAGE);
        }
    }
    /**
     * Refills the combo box with the filters stored for str_dn and returns the first, or "" when
     * there is none or it is empty. The flag is set during the refill so the combo listener does
     * not take the selection changes from removeAllItems and addItem as a user choice. Since
     * getRoot and getNodeContent call this for each request, the box shows the filters of the last
     * requested DN.
     */
    private String m_get_searchfilter(String str_dn) {
        String str_ret = "";
        bog_do_not_react_to_changes_in_dsg_cb_list_filter = true;
        dsg_cb_list_filter.removeAllItems();
        String str_spec_searchfilter;
        ArrayList<String> dsl_lst_filters = dsg_dnfilters.m_get_filters_for_dn(str_dn);
        if (dsl_lst_filters.size() > 0) {
            for (int i=0; i<dsl_lst_filters.size(); i++) {
                dsg_cb_list_filter.addItem(dsl_lst_filters.get(i));
            }
            str_spec_searchfilter = dsl_lst_filters.get(0);
            if (str_spec_searchfilter != null && str_spec_searchfilter.length() > 0) {
                str_ret = str_spec_searchfilter;
            }
        }
        bog_do_not_react_to_changes_in_dsg_cb_list_filter = false;
        return str_ret;
    }


    /***
     * This method handles the selection of the dialog.
     *   Fill target PNode and set flag to 0.
     ***/
    void onSel() {
        // getInfoSelNode returns numbered child nodes "0", "1" and so on, each with name, ctype,
        // context and id. It returns null after it has already told the user why.
        PNode pNdSel = getInfoSelNode();
        if (pNdSel != null) {
            int iCount = pNdSel.getNodeCount();
            if (iCount > 0) {
                // Several entries with "multisel" false are refused before anything is written.
                if (iCount > 1 && pNdTrans.readBool("multisel", true) == false) {
                    JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite", res.getString("\uc014"),
                                            4, null, null);
                    return;
                }
                int iNmbToWrite = 0;
                for (int i=0; i<iCount; i++) {
                    String szName = pNdSel.getNode(String.valueOf(i)).readString("name", null);
                    String szType = pNdSel.getNode(String.valueOf(i)).readString("ctype", null);
                    String szCoTxt = pNdSel.getNode(String.valueOf(i)).readString("context", null);
                    String szID = pNdSel.getNode(String.valueOf(i)).readString("id", null);
                    if (szName != null && szType != null && szID != null) {
                        // The type must occur in szAllowedTypes. The message lists one label per
                        // allowed character, taken from claPortAd when it is present, otherwise
                        // from HelperPA, and "unknown" when neither gives one.
                        if (szAllowedTypes != null && szAllowedTypes.indexOf(szType) == -1) {
                            String szLabel, sAllowedLabels = "";
                            for (int iChar=0; iChar<szAllowedTypes.length(); iChar++) {
                                szLabel = HelperPA.getTypeLabel(fParentFrame, null, 0, szAllowedTypes.charAt(iChar), null);
                                if (claPortAd != null) {
                                    szLabel = claPortAd.getTypeLabel(null, 0, szAllowedTypes.charAt(iChar));
                                }
                                if (szLabel == null) {
                                    szLabel = "unknown";
                                }
                                    szLabel = "- "+szLabel+"\n";
                                sAllowedLabels += szLabel;
                            }
                            JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite",
                                MessageFormat.format(res.getString("\uc011"), (Object[]) new String[] {szName,sAllowedLabels}),
                                                    4, null, null);
                            return;
                        }
                        // The dn is the name followed by the context: name "x" with context "b,a"
                        // gives "x,b,a"; without a context it is the name alone.
                        String szDn = (szCoTxt == null) ? szName : szName+","+szCoTxt;
                        pNdSel.getNode(String.valueOf(i)).writeString("dn", szDn, null);
                        if (!bWriteCoTxt) pNdSel.getNode(String.valueOf(i)).writeString("context", null, null);
                        // Accepted entries are renamed to the count of accepted entries before
                        // them, so the copy loop below fetches them as "0" to iNmbToWrite-1.
                        if (i != iNmbToWrite) pNdSel.getNode(String.valueOf(i)).setName(String.valueOf(iNmbToWrite));
                        iNmbToWrite++;
                    }
                    else {
                        szMsg = res.getString("\ub4fe")+"claHlSet, 24020";
                        pszButtonTxts[0] = res.getString("\u0100");
                        JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite", szMsg, 4,
                                                pszButtonTxts, pnUsrDecsnMsg);
                    }
                }
                // Written only now, so an item refused above leaves pNdTrans unchanged. Reached
                // even when some items were skipped with a message.
                for (int i=0; i<iNmbToWrite; i++) pNdTrans.addNode(pNdSel.getNode(String.valueOf(i)));
                // 0 reports a successful selection to the caller.
                closeDlg(0);
            }
        }
    }


    /***
     * This method handles the help request button.
     *   Show the documentation OR a MessageBox (dep. on call mode).
     ***/
    private void onHelp() {
        // Help page choice: the caller's bundle from htParams wins, then the first matching mode
        // flag in the order below. With no matching flag a message box is shown instead.
        if (resVPN != null) {
            CHM.showDoc(resVPN, "gui.misc.portal.html");
        }
        else if ((iCallMode & iCM_NameType) != 0) {
            CHM.showDoc(res, "DlgApplyProdCfg.html");
        }
        else if ((iCallMode & iCM_LDAP_ADMIN_SEARCHUSER) != 0) {
            CHM.showDoc(res, "PopupLDAPSUBrowse.html");
        }
        else if ((iCallMode & iCM_ImportUser) != 0) {
            CHM.showDoc(res, "DlgImportTargetItem.html");
        }
        else if ((iCallMode & iCM_WSP_SETT) != 0) {
            CHM.showDoc(res, "DlgSelectItem.html");
        }
        else if ((iCallMode & iCM_GROUP_OF_CREATED_USER) != 0) {
            CHM.showDoc(res, "PropUser_Add.html");
        }
        else if ((iCallMode & iCM_MEMBER) != 0) {
            CHM.showDoc(res, "Select_Member.html");
        }
        else if ((iCallMode & iCM_COPYSETTINGS) != 0) {
            CHM.showDoc(res, "Copy_Settings.html");
        }
        else {
            JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite", res.getString("\ub4ff"),
                                    4, null, null);
        }
    }


    /***
     * Response on double click/enter in list
     * so select node or open subtree
     ***/
    void doubleClickOrEnterInList(JList theList, int index) {
        // index is -1 when nothing is under the pointer or selected.
        if (index < 0) return;
        lstMoPA claLstMo = (lstMoPA)theList.getModel();
        String szTypeSelected = claLstMo.getType (JLstNodeContent.getModel().getElementAt(index));
        String szSelectedItem = claLstMo.getName (JLstNodeContent.getModel().getElementAt(index));
        // Types "u", "b" and "g" are selected at once; any other type is treated as a container to
        // open in the tree.
        if (szTypeSelected.equals("u") ||
            szTypeSelected.equals("b") ||
            szTypeSelected.equals("g")) {
            onSel();        // user, mailbox or group: select it.
        } else {
            TreePath tPa = JTrTree.getSelectionPath();
            if (tPa == null) return;
            // The depth a child of the selected node has. TreePath prints as "[a, b, c]", so a
            // child named x is recognised by a path string ending in "x]" together with a path
            // count of iOrder.
            int iOrder = tPa.getPathCount()+1;
            PATrNd paTr = (PATrNd)tPa.getLastPathComponent();
            if (paTr == null) {
                szMsg = res.getString("\ub4fe")+"claHlSet, 24058";
                pszButtonTxts[0] = res.getString("\u0100");
                JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite", szMsg, 4,
                                        pszButtonTxts, pnUsrDecsnMsg);
                return;
            }

            // container: check whether the selected item is already shown as child in the tree;
            //            if not, expand the current node first, then expand and select the item.
            boolean bDabei = false;
            int iCountNodes_thisAndChilds = JTrTree.getRowCount();
            TreePath[] treePaths_thisAndChilds = null;
            if (iCountNodes_thisAndChilds > 0){
                treePaths_thisAndChilds = new TreePath[iCountNodes_thisAndChilds];
                for (int ii=0; ii<iCountNodes_thisAndChilds; ii++) {
                    treePaths_thisAndChilds[ii] = JTrTree.getPathForRow(ii);
                    if (treePaths_thisAndChilds[ii].toString().endsWith(szSelectedItem+"]") && treePaths_thisAndChilds[ii].getPathCount()==iOrder) {
                        bDabei = true;
                        break;
                    }
                }
            }
            else {
                treePaths_thisAndChilds = new TreePath[0];
            }

            // item not visible yet: expand the current node.
            if (!bDabei) {
                // Expanding the row whose string ends with the selected node's name makes its
                // children visible; bExpand keeps the selection handler from loading anything
                // meanwhile.
                for (int ii=0; ii<iCountNodes_thisAndChilds; ii++) {
                    treePaths_thisAndChilds[ii] = JTrTree.getPathForRow(ii);
                    if (treePaths_thisAndChilds[ii].toString().endsWith(paTr.toString()+"]")) {
                        bExpand = true; // expand.
                        JTrTree.expandPath(treePaths_thisAndChilds[ii]);
                        bExpand = false;
                        JTrTree.validate();
                        break;
                    }
                }
            }

            // Rows change after the expansion, so the paths are read again.
            iCountNodes_thisAndChilds = JTrTree.getRowCount();
            if (iCountNodes_thisAndChilds > 0){
                treePaths_thisAndChilds = new TreePath[iCountNodes_thisAndChilds];
                for (int ii=0; ii<iCountNodes_thisAndChilds; ii++) {
                    treePaths_thisAndChilds[ii] = JTrTree.getPathForRow(ii);
                }
            }
            int iToExpand = -1;
            // There is no break, so the last matching row is used.
            for (int ii=0; ii<iCountNodes_thisAndChilds; ii++) {
                if (treePaths_thisAndChilds[ii].toString().endsWith(szSelectedItem+"]") && treePaths_thisAndChilds[ii].getPathCount()==iOrder) {
                    iToExpand = ii;
                }
            }
            if (iToExpand >= 0) {
                // The child is expanded and selected under bExpand. When the child was already
                // visible an expansion event may not come, for example if it is already expanded,
                // so its content is loaded explicitly.
                bExpand = true;
                JTrTree.expandPath(treePaths_thisAndChilds[iToExpand]);
                JTrTree.setSelectionPath(treePaths_thisAndChilds[iToExpand]);
                bExpand = false;
                if (bDabei) {
                    updateTreeNode(treePaths_thisAndChilds[iToExpand], true);
                }
            }
            JTrTree.requestFocus();
        }
    }


    /***
     * Initialize component.
     * - Set the labels, buttons and title to sensible values.
     ***/
    void setupComp() {
        // Button, title and label texts come from the RcBrw bundle under fixed keys; the mnemonics
        // are S, A and H.
        JBtnSel.setText(res.getString("\u0103"));
        JBtnSel.setBorder(bevelBorder1);
        JBtnSel.setMnemonic(KeyEvent.VK_S);
        JBtnCnc.setText(res.getString("\u0102"));
        JBtnCnc.setMnemonic(KeyEvent.VK_A);
        JBtnCnc.setBorder(bevelBorder1);
        JBtnHlp.setText(res.getString("\u0101"));
        JBtnHlp.setMnemonic(KeyEvent.VK_H);
        JBtnHlp.setBorder(bevelBorder1);
        this.setTitle(res.getString("\u1000"));
        JLblTree.setText(res.getString("\u1010"));
        JLblList.setText(res.getString("\u1011"));
        //** in Header + targetuser:
        if ((iCallMode & iCM_ImportUser) != 0) {
            if ((iCallMode & iCM_SelectMaxUsers) != 0) {
                this.setTitle(res.getString("\uc016"));
                JLblHeader.setText(res.getString("\uc018"));
            }
            else if ((iCallMode & iCM_SelectMaxGroups) != 0) {
                this.setTitle(res.getString("\uc017"));
                JLblHeader.setText(res.getString("\uc019"));
            }
            else {
                this.setTitle(res.getString("\uc017"));
                JLblHeader.setText(res.getString("\uc019"));
            }
        }
        // *** Set new title for list filter
        dsg_lbl_list_filter.setText(res.getString("\uc01a"));
    }


    /***
     * This method is called when the component's selection
     *   changes. So update the node.
     ***/
    protected void updateTreeNode(TreePath tPa, boolean bProcessUO) {
        // prepareTreeNode fills pvSorted. Element 0 gets the sorted containers, and element 1 is
        // set only for an XML answer, with the remaining items, so a non-null element 1 marks the
        // XML case.
        Vector[] pvSorted = new Vector[2];      // fill in prepareTreeNode();
        PATrNd paTr = prepareTreeNode(tPa, bProcessUO, pvSorted);
        if (paTr == null) {
            Log.ds_log.m_log(null, 800, "paTr == null", new Integer(24257), null);
            return;
        }
        boolean bo_response_is_xml = false;
        if (pvSorted[1] != null) {
            bo_response_is_xml = true;
        }

        // nodeStructureChanged makes the tree show the inserted and removed children. It is
        // skipped when the call comes from the selection or collapse handlers, which set
        // bAlreadyUpdated.
        if (bAlreadyUpdated == false) {
            ((DefaultTreeModel)JTrTree.getModel()).nodeStructureChanged(paTr);
        }
        // With no selection yet, bExpand keeps the following setSelectionPath from starting a
        // second load through the selection handler. Afterwards bExpand is false, whatever it was
        // before.
        if (JTrTree.getSelectionPath() == null) bExpand = true;
        JTrTree.setSelectionPath(tPa);
        JTrTree.scrollPathToVisible(tPa);
        bExpand = false;

        if (bProcessUO) {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));

            String[][] ppszTrans = null;
            // XML case: containers first, then the other items, in two parallel rows of names (row
            // 0) and types (row 1). Example: 2 containers and 3 other items give in_size 5 and
            // in_offset 2, so the items fill indexes 2 to 4.
            if (bo_response_is_xml) {
                int in_offset = 0;
                int in_size   = 0;
                Item dsl_item;
                if (pvSorted[0] != null) {
                    in_size   += pvSorted[0].size();
                    in_offset  = pvSorted[0].size();
                }
                if (pvSorted[1] != null) {
                    in_size   += pvSorted[1].size();
                }
                ppszTrans = new String[2][in_size];
                if (pvSorted[0] != null) {
                    for (int i = 0; i < pvSorted[0].size(); i++) {
                        dsl_item = (Item)pvSorted[0].elementAt(i);
                        ppszTrans[0][i] = dsl_item.szName;
                        ppszTrans[1][i] = dsl_item.szType;
                    }
                }
                if (pvSorted[1] != null) {
                    for (int i = 0; i < pvSorted[1].size(); i++) {
                        dsl_item = (Item)pvSorted[1].elementAt(i);
                        ppszTrans[0][in_offset + i] = dsl_item.szName;
                        ppszTrans[1][in_offset + i] = dsl_item.szType;
                    }
                }
            }
            else {
                // Non-XML case: HelperPA.prepareList builds the same name and type rows, and a
                // null result leaves the list as it was.
                ppszTrans = HelperPA.prepareList(paTr, tPa, pvSorted[0]);
                if (ppszTrans == null) {
                    Log.ds_log.m_log(null, 800, "ppszTrans == null", new Integer(24207), null);
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    return;
                }
            }

            HelperPA.fillList(paTr, tPa, ppszTrans[0], ppszTrans[1], JLstNodeContent, JLblList, null, claPortAd, 2);
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }


    /***
     * Return a PNode describing the items selected in the Tree or List.
     ***/
    private PNode getInfoSelNode() {
        // The indexes hold context, name, type and id, refilled for each entry.
        String pszTrNd[] = new String[4]; // context, name, type, id
        PNode pNdRet = new PNode();
        int iNo = 0;
        // Which selection counts is decided by isTreeNodeSelected, that is, by where the focus
        // went last.
        if (isTreeNodeSelected()) { // Node is selected in Tree
            TreePath[] pTPa = JTrTree.getSelectionPaths();
            if (pTPa == null) {
                return null;
            }
            for (iNo=0; iNo<pTPa.length; iNo++) {
                // For a tree node the context is its ancestors only (bAll false), nearest first.
                // Any failure, or a missing name or type, returns null for the whole selection.
                int iRet = getPathInfoLeft(pTPa[iNo], 1, false, pszTrNd, null, null);
                if (iRet <= 0 || pszTrNd[1] == null || pszTrNd[2] == null) {
                return null;
                }
                pNdRet.getNode(String.valueOf(iNo)).writeString("context", pszTrNd[0], null);
                pNdRet.getNode(String.valueOf(iNo)).writeString("name",    pszTrNd[1], null);
                pNdRet.getNode(String.valueOf(iNo)).writeString("ctype",   pszTrNd[2], null);
                pNdRet.getNode(String.valueOf(iNo)).writeString("id",      pszTrNd[3], null);
            }
            return pNdRet;
        } else {                  // select Node in List.
            // All list entries share the selected tree node as parent, and each gets the next
            // numbered child in the order of the selected indexes.
            int[] iSelList = JLstNodeContent.getSelectedIndices();
            if (iSelList != null && iSelList.length > 0) {
                int iRet;
                for (int i=0; i<iSelList.length; i++) {
                lstMoPA claLstMo = (lstMoPA)JLstNodeContent.getModel();
                String szName =  claLstMo.getName(JLstNodeContent.getModel().getElementAt(iSelList[i]));
                String szType =  claLstMo.getType(JLstNodeContent.getModel().getElementAt(iSelList[i]));
                if (szName == null || szType == null) {
                    szMsg = res.getString("\ub4fe")+"claHlSet, 24045";
                    pszButtonTxts[0] = res.getString("\u0100");
                    JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite", szMsg, 4,
                                            pszButtonTxts, pnUsrDecsnMsg);
                        return null;
                }
                    // getPathInfo uses bAll true, so the context includes the selected tree node
                    // itself.
                    if ((iRet = getPathInfo(1, true, pszTrNd, szName, szType)) <= 0 || pszTrNd[1] == null || pszTrNd[2] == null) {
                return null;
                    }
                    // A null context comes from the root without a fill-up context; the root's own
                    // name is used then.
                    if (pszTrNd[0] == null) pszTrNd[0] = JTrTree.getSelectionPath().getLastPathComponent().toString();
                    // Name and type are replaced by the list entry's, since getPathInfo filled
                    // them from the tree node.
                    pszTrNd[1] = szName;
                    pszTrNd[2] = szType;
                    pNdRet.getNode(String.valueOf(iNo)).writeString("context", pszTrNd[0], null);
                    pNdRet.getNode(String.valueOf(iNo)).writeString("name",    pszTrNd[1], null);
                    pNdRet.getNode(String.valueOf(iNo)).writeString("ctype",   pszTrNd[2], null);
                    pNdRet.getNode(String.valueOf(iNo)).writeString("id",      pszTrNd[3], null);
                    iNo++;
                }
            }
            else {
                // There is neither a usable tree selection nor any list selection, so the user is
                // told and null is returned.
                pszButtonTxts[0] = res.getString("\u0100");
                JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite", res.getString("\uc013"),
                                        4, pszButtonTxts, pnUsrDecsnMsg);
            return null;
            }
        }
        return pNdRet;
    }


    /**
     * Describes the selected tree node, or, when szNameInList is given, an entry listed under it.
     * Context, name and type come from the tree node. The id comes from the node itself, from the
     * user objects prepareTreeNode stored for types "u", "b" and "g", or from the child node with
     * that name. Returns 1, or -1 after reporting an error.
     */
    private int getPathInfo(int iDownUp, boolean bAll, String[] pszTrNd, String szNameInList, String szTypeInList) {
        if (pszTrNd == null) {
            szMsg = res.getString("\ub4fe")+"claHlSet, 24046";
            pszButtonTxts[0] = res.getString("\u0100");
            JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite", szMsg, 4,
                                    pszButtonTxts, pnUsrDecsnMsg);
            return -1;
        }
        TreePath tPa = JTrTree.getSelectionPath();
        if (tPa == null) return -1;
        PATrNd paTr = (PATrNd)tPa.getLastPathComponent();
        if (paTr == null) {
            szMsg = res.getString("\ub4fe")+"claHlSet, 24035";
            pszButtonTxts[0] = res.getString("\u0100");
            JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite", szMsg, 4,
                                    pszButtonTxts, pnUsrDecsnMsg);
            return -1;
        }
        pszTrNd[0] = getCoTxtPATr(paTr, tPa, iDownUp, bAll, false);
        pszTrNd[1] = paTr.toString();
        pszTrNd[2] = ((Item)paTr.getUserObject()).getType();
        if (szNameInList == null) {
        pszTrNd[3] = ((Item)paTr.getUserObject()).getID();
        } else {
            if (szTypeInList.equals("u") ||
                szTypeInList.equals("b") ||
                szTypeInList.equals("g")) {
                pszTrNd[3] = ((Item)paTr.getUserObject()).getPNdUO().getNode(szNameInList).readString("id", null);
            } else {
                PATrNd paTest;
                String szNameTest;
            Enumeration enChilds = paTr.children();
            while (enChilds.hasMoreElements()) {
                paTest    = (PATrNd)enChilds.nextElement();
                szNameTest = ((Item)paTest.getUserObject()).getName();
                if (szNameInList.equals(szNameTest)) {
                    pszTrNd[3] = ((Item)paTest.getUserObject()).getID();
                    break;
                }
            }
        }
        }
        return 1;
    }


    /**
     * Works like getPathInfo but for a given path instead of the selection. Only "u" and "b" are
     * looked up in the stored user objects; "g" is searched among the child nodes.
     */
    private int getPathInfoLeft(TreePath tPa, int iDownUp, boolean bAll, String[] pszTrNd, String szNameInList, String szTypeInList) {
        if (pszTrNd == null) {
            szMsg = res.getString("\ub4fe")+"claHlSet, 24015";
            pszButtonTxts[0] = res.getString("\u0100");
            JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite", szMsg, 4,
                                    pszButtonTxts, pnUsrDecsnMsg);
            return -1;
        }
        PATrNd paTr = (PATrNd)tPa.getLastPathComponent();
        if (paTr == null) {
            szMsg = res.getString("\ub4fe")+"claHlSet, 24005";
            pszButtonTxts[0] = res.getString("\u0100");
            JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite", szMsg, 4,
                                    pszButtonTxts, pnUsrDecsnMsg);
            return -1;
        }
        pszTrNd[0] = getCoTxtPATr(paTr, tPa, iDownUp, bAll, false);
        pszTrNd[1] = paTr.toString();
        pszTrNd[2] = ((Item)paTr.getUserObject()).getType();
        if (szNameInList == null) {
        pszTrNd[3] = ((Item)paTr.getUserObject()).getID();
        } else {
            if (szTypeInList.equals("u") ||
                szTypeInList.equals("b")) {
                pszTrNd[3] = ((Item)paTr.getUserObject()).getPNdUO().getNode(szNameInList).readString("id", null);
            } else {
                PATrNd paTest;
                String szNameTest;
            Enumeration enChilds = paTr.children();
            while (enChilds.hasMoreElements()) {
                paTest    = (PATrNd)enChilds.nextElement();
                szNameTest = ((Item)paTest.getUserObject()).getName();
                if (szNameInList.equals(szNameTest)) {
                    pszTrNd[3] = ((Item)paTest.getUserObject()).getID();
                    break;
                }
            }
        }
        }
        return 1;
    }


    /**
     * Records the outcome in piUsrDcs[0] (0 selected, -1 cancelled, 2 setup failure in this class)
     * and hides the dialog; a failure while hiding is only logged. The constructor calls it too,
     * before the dialog was ever shown.
     */
    private void closeDlg(int iRet) {
        piUsrDcs[0] = iRet;
        try {
            setVisible(false);
        }
        catch (Exception exc) {
            Log.ds_log.m_log(null, 1000, "Exception", new Integer(24701), exc);
        }
    }

    /**
     * Read the root node.
     */
    private int getRoot() {
        // Sends command 3 with XML requested. With a fill-up context the request names szAdminFor
        // as "dnn"; otherwise only a search filter is sent, taken for the "ldaproot" of
        // claPortAd's connection node or for "". Returns 1 after setting szRootName, szRootID and
        // szRootType, else a negative code.
        PNode       pNdCom, pNdRet;
        byte[]      pByte = null;

        // Read this node.
        pNdCom = new PNode();
        if (szFillUpContext != null) {
            pNdCom.writeString("dnn", szAdminFor, "");
            pNdCom.writeString("searchfilter", m_get_searchfilter(szAdminFor), "");
        }
        else if (claPortAd != null) {
            if (claPortAd.pNdConnect() != null) {
                pNdCom.writeString("searchfilter", m_get_searchfilter(claPortAd.pNdConnect().readString("ldaproot", "")), "");
            }
            else {
                pNdCom.writeString("searchfilter", m_get_searchfilter(""), "");
            }
        }
        pNdCom.writeInt   ("cmd", 3, -1);
        try {
            pNdCom.writeBool ("xml", true, false);
            // A null answer gives -24038 and an exception gives -24036.
            if ((pByte = claHlSet.hlGeneric(pNdCom, null)) == null) {
                return -24038;
            }
        }
        catch (Exception exc) {
            Log.ds_log.m_log(null, 1000, "Exception", new Integer(24702), exc);
            return -24036;
        }
        // The answer is either XML, with the root in child "own" holding "name" and "id", or a
        // plain node with exactly one child whose name is the root name and whose "#" attribute is
        // the ID.
        pNdRet = new PNode(pByte); // returns node(s)
        if (pNdRet.bXML) {
            PNode dsl_pn_own = pNdRet.getNode("own");
            if (dsl_pn_own == null) {
                return -24211;
            }
            //
            szRootName = dsl_pn_own.readString("name", null);
            if (szRootName == null) { // other error
                return -24212;
            }
            szRootID = dsl_pn_own.readString("id", null);
            if (szRootID == null) { // other error
                return -24213;
            }
        }
        else {
            if (pNdRet.getNodeCount() != 1) {
                return -24040;
            }

            // The count check above makes this loop run once.
            Enumeration eN = pNdRet.enumNodes();
            while (eN.hasMoreElements()) {
                szRootName = (String)eN.nextElement();
                if (szRootName == null) { // other error
                    return -24041;
                }
                szRootID = pNdRet.getNode(szRootName).readString("#", null);
                if (szRootID == null) { // other error
                    return -24042;
                }
            }
        }
        //
        if (szRootID.startsWith("o")) {
            szRootType = "o";
        } else if (szRootID.startsWith("m")) {
            szRootType = "m";
        } else if (szRootID.startsWith("d")) {
            szRootType = "d";
        } else if (szRootID.startsWith("c")) {
            szRootType = "c";
        } else if (szRootID.startsWith("z")) {
            szRootType = "z";
        } else if (szRootID.startsWith("v")) {
            szRootType = "v";
        } else { // other error
            return pNdRet.bXML ? -14 : -24043;
        }
        return 1;               // o.k.
    }


    /**
     * Returns the context for the specified node
     * @parameter paTr
     * @parameter tPa
     * @parameter iMode 0 = to root, 1 = falling through
     * @parameter bAll    include Node to full path
     * @parameter bForHeader: delete FillUpContext (which is szContxt now)
     * @returns     String
     */
    protected String getCoTxtPATr(PATrNd paTr, TreePath tPa, int iMode, boolean bAll, boolean bForHeader) {
        // Joins the string forms of the path components with commas. For the path [R, A, B] with B
        // as the node: iMode 0 gives "R,A,B", iMode 1 with bAll gives "B,A,R", and without bAll
        // "A,R". Unless bForHeader is set, ",F" is appended when a fill-up context F exists.
        String szContxt = null;
        if (paTr.getLevel() != 0) {
            szContxt = "";
            if (iMode == 0) {
                for (int i=0; i<tPa.getPathCount(); i++) {
                    szContxt += tPa.getPathComponent(i) + ",";
                }
            }
            else {
                if (bAll) {
                    for (int i=tPa.getPathCount()-1; i>-1; i--) {
                        szContxt += tPa.getPathComponent(i) + ",";
                    }
                }
                else {
                    for (int i=tPa.getPathCount()-2; i>-1; i--) {
                        szContxt += tPa.getPathComponent(i) + ",";
                    }
                }
            }
            if (szContxt.endsWith(",")) {
                szContxt = szContxt.substring(0,szContxt.length()-1);
            }
            if (bForHeader) {
                return szContxt;
            }
            if (szFillUpContext != null) {
                szContxt += "," + szFillUpContext;
            }
        } else {
            // For the root the result is the fill-up context alone, preceded by the root name when
            // bAll is set, as in "R,F". Without a fill-up context it is null, and bForHeader
            // always yields null.
            if (szFillUpContext != null) {
                szContxt = szFillUpContext;
            }
            if (bAll && szContxt != null) {
                szContxt = paTr + "," + szContxt;
            }
            if (bForHeader) {
                szContxt = null;
            }
        }
        return szContxt;
    }


    /**
     * Get the contents at a node
     * @param szPath
     * @param bo_xml  request the response as XML
     * @returns        PNode with child information, null on error
     */
    protected PNode getNodeContent(String szPath, boolean bo_xml) {
        // Null means an error has already been shown to the user; callers only log it.
        if (szPath == null) {
            szMsg = res.getString("\ub4fe")+"claHlSet, 24031";
            pszButtonTxts[0] = res.getString("\u0100");
            JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite", szMsg, 4,
                                    pszButtonTxts, pnUsrDecsnMsg);
            return null;
        }

        PNode       pNdCom, pNdRet;
        byte[]      pByte = null;

        // Read this node.
        pNdCom = new PNode();
        // Command 3 for szPath with that DN's first search filter; as a side effect the combo box
        // is refilled for szPath.
        pNdCom.writeString("dnn", szPath, "");
        pNdCom.writeInt ("cmd", 3, -1);
        pNdCom.writeString("searchfilter", m_get_searchfilter(szPath), "");
        pNdCom.writeBool("xml", bo_xml, false);
        try {
            pByte = claHlSet.hlGeneric(pNdCom, null);
        }
        catch (Exception exc) {
            Log.ds_log.m_log(null, 1000, "Exception", new Integer(24703), exc);
            pszButtonTxts[0] = res.getString("\u0100");
            JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite", exc.toString(), 4,
                                    pszButtonTxts, pnUsrDecsnMsg);
            return null;
        }
        if (pByte == null) {
            szMsg = res.getString("\ub4fe")+"claHlSet, 24032";
            pszButtonTxts[0] = res.getString("\u0100");
            JDlgShowMsg.swingMsgBox(fParentFrame, true, "Sample Directory Suite", szMsg, 4,
                                    pszButtonTxts, pnUsrDecsnMsg);
            return null;
        }
        // An empty answer gives an empty PNode instead of being parsed.
        if (pByte.length == 0) pNdRet = new PNode();
        else                   pNdRet = new PNode(pByte);
        return pNdRet; // return node content
    }


    private boolean isTreeNodeSelected() {
        //** clatrRe.setBackgroundSelectionColor(colSelTree) = Selection in Tree
        //** clatrRe.setBackgroundSelectionColor(Color.lightGray) = Selection in List
        if (clatrRe.getBackgroundSelectionColor() != colSelTree) {
            if (clatrRe.getBackgroundSelectionColor() != Color.lightGray) {
                return false;
            } else if (JLstNodeContent.getSelectedIndices() != null &&
                       JLstNodeContent.getSelectedIndices().length > 0) {
                return false;
            }
        }
        return true;
    }


    /**
     *  - expands the tree along the given comma separated path,
     *    starting at the root.
     *  - returns false if either invalid arg. or invalid path.
     **/
    protected boolean expandAPath(String szPathToExpand) {
        boolean bError = false;
        int iCountNodes_thisAndChilds = 0;
        TreePath[] treePaths_thisAndChilds = null;

        if (szPathToExpand != null) {
//      Expand path to root, then expand the last one as given with szPathToExpand;
//      precondition is: szRootName is set.
            String[] sz_ContextPath = Helper.tokenizeString(szPathToExpand, false, ',');
            if (sz_ContextPath == null) {
                return false;
            }
            // The root name may itself contain commas, so its parts are merged back into one first
            // element. Example: root "a,b" gives iCount 2; the path "a,b,c,d" gives 4 tokens,
            // iTemp 3 and the levels "a,b", "c", "d".
            if (szRootName.indexOf(",") != -1) {
                int iCount = 0;
                for (int iChar=0; iChar<szRootName.length(); iChar++) {
                    if (szRootName.charAt(iChar) == ',') iCount++;
                }
                iCount++;
                //
                // Compose sz_ContextPath.
                //
                String[] pszTemp = new String[sz_ContextPath.length];
                System.arraycopy(sz_ContextPath, 0, pszTemp, 0, sz_ContextPath.length);
                int iTemp = pszTemp.length-iCount+1;
                if (iTemp <= 0) {iTemp = 1;}
                sz_ContextPath = new String[iTemp];
                sz_ContextPath[0] = szRootName;
                for (int iPart = 1; (iPart<pszTemp.length) && (iPart<sz_ContextPath.length); iPart++) {
                    if (iPart + (iCount-1) >= pszTemp.length) {
                        return false;
                    }
                    sz_ContextPath[iPart] = pszTemp[iPart + (iCount-1)];
                }
            }

            String szPath = null;
            // Each level extends szPath in the ", " form TreePath.toString uses and looks,
            // ignoring case, for a visible row whose string ends with it. A match is loaded with
            // updateTreeNode and expanded so the next level's rows appear.
            for (int iLevel=0; iLevel<sz_ContextPath.length; iLevel++) {
                if (iLevel==0) {
                    szPath = sz_ContextPath[0];     // start with the root.
                } else {
                    szPath += ", " + sz_ContextPath[iLevel];
                }
                iCountNodes_thisAndChilds = JTrTree.getRowCount();
                if (iCountNodes_thisAndChilds > 0){
                    treePaths_thisAndChilds = new TreePath[iCountNodes_thisAndChilds];
                    for (int ii=0; ii<iCountNodes_thisAndChilds; ii++) {
                        setCursor(new Cursor(Cursor.WAIT_CURSOR));
                        bError = true;
                        treePaths_thisAndChilds[ii] = JTrTree.getPathForRow(ii);
                        if (treePaths_thisAndChilds[ii].toString().toLowerCase(Locale.ENGLISH).endsWith((szPath+"]").toLowerCase(Locale.ENGLISH))) {
                            bExpand = true; // expand.
                            updateTreeNode(treePaths_thisAndChilds[ii], true);
                            JTrTree.expandPath(treePaths_thisAndChilds[ii]);
                            bExpand = false;
                            bError  = false; // success
                            break;
                        }
                    }
                }
                else {  // no tree nodes
                    bError = true;
                }
            }

        } else { // szPathToExpand == null
            bError = true;
        }
        // The result reflects the last level searched: true when its row was found.
        return !bError;     // false = error.
    }


    /**
     * Method: prepareTreeNode
     * Parameters: TreePath,
     *             bProcessUO
     *    - tPa = TreePath, to the belonging PATrNd.
     *    - reads the node content and updates the child nodes.
     **/
    public PATrNd prepareTreeNode(TreePath tPa, boolean bProcessUO, Vector[] pvSorted) {
        // Loads the node's content and brings its child tree nodes in line with the containers in
        // it, keeping existing children so the view is not reset. The request path is the node and
        // its ancestors, nearest first, plus the fill-up context; for the root without one it is
        // the root's name.
        String szPath, szTmp, szNm, szTy, szID;
        int iPos;
        PNode pNdNew, pNdNew1;

        PATrNd paTr = (PATrNd)tPa.getLastPathComponent();
        if (paTr == null) {
            Log.ds_log.m_log(null, 800, "paTr == null", new Integer(24137), null);
            return null;
        }

        szPath = getCoTxtPATr(paTr, tPa, 1, true, false);
        if (szPath == null) {
            // A null context for a node below the root cannot be requested, so null is returned.
            if (tPa.getPathCount() != 1) {
                return null;        // no root
            }
            szPath = paTr.toString();
        } else if (szPath.equals(szFillUpContext)) {
            szPath = paTr.toString()+","+szPath;
        }
        pNdNew1 = getNodeContent(szPath, true);
        if (pNdNew1 == null) {
            Log.ds_log.m_log(null, 800, "pNdNew1 == null", new Integer(24138), null);
            return null;
        }

        // XML answer: HelperPA.m_get_sorted_items splits it into containers (element 0) and other
        // items (element 1).
        if (pNdNew1.bXML) {
            Vector<Item>[] dsl_v_sorted = HelperPA.m_get_sorted_items(pNdNew1);

            pvSorted[0] = dsl_v_sorted[0];
            pvSorted[1] = dsl_v_sorted[1];

            // *** Add only simple items, don't change view
            Item dsl_item;
            for (int i = 0; i < dsl_v_sorted[0].size(); i++) {
                dsl_item = dsl_v_sorted[0].elementAt(i);
                boolean bExist = false;
                Enumeration enChilds = paTr.children();
                while (enChilds.hasMoreElements()) {
                    PATrNd paTest    = (PATrNd)enChilds.nextElement();
                    String szNameTest = ((Item)paTest.getUserObject()).getName();
                    if (dsl_item.szName.equals(szNameTest)) {
                        bExist = true;
                        break;
                    }
                }
                // A missing container is inserted at its index i in the sorted answer, so new
                // children follow the answer's order among the existing ones.
                if (!bExist) {
                    paTr.insert(new PATrNd(dsl_item), i);
                }
            }
            // *** Delete only simple items, don't change view
            boolean bDel = true;
            PATrNd paToTest = null;
            // Children not named among the containers are collected first and removed after the
            // enumeration ends, so the child list does not change while it is being enumerated.
            Vector vToDel = new Vector();
            Enumeration enChilds = paTr.children();
            while (enChilds.hasMoreElements()) {
                bDel = true;
                paToTest = (PATrNd)enChilds.nextElement();
                for (int i = 0; i < dsl_v_sorted[0].size(); i++) {
                    dsl_item = dsl_v_sorted[0].elementAt(i);
                    if (paToTest.toString().equals(dsl_item.szName)) {
                        bDel = false;
                        break;
                    }
                }
                if (bDel) {
                    vToDel.addElement(paToTest);
                }
            }
            for (int i = 0; i < vToDel.size(); i++) {
                paTr.remove((PATrNd)vToDel.elementAt(i));
            }

            // and save forever unsorted user objects.
            if (bProcessUO) {
                // The non-container items are stored as one PNode per name, passed through
                // HelperPA.doubleBackSlashes, with "ctype" and "id"; getPathInfo reads ids from
                // it.
                PNode pn = new PNode();
                for (int i = 0; i < dsl_v_sorted[1].size(); i++) {
                    dsl_item = dsl_v_sorted[1].elementAt(i);
                    szNm = HelperPA.doubleBackSlashes(dsl_item.szName, ',');
                    pn.getNode(szNm).writeString("ctype", dsl_item.szType, "z");
                    pn.getNode(szNm).writeString("id", dsl_item.szID, null);
                }
                paTr.getItem().setPNdUO(pn);
            }
            return paTr;
        }

        // use only the first part of the node name.
        szTmp = paTr.toString();
        iPos  = HelperAWT.getFirstSeparator(szTmp, ',', '\\');
        if (iPos > 0) {
            szTmp = szTmp.substring(0, iPos);
        }
        szTmp = HelperPA.doubleBackSlashes(szTmp, ',');
        pNdNew = pNdNew1.getNode (szTmp);
        if (pNdNew == null) {
            Log.ds_log.m_log(null, 800, "pNdNew == null", new Integer(24035), null);
            return null;
        }
        // Child nodes of that entry are containers. sortTypePlusAlpha returns them as [name, type]
        // vectors in display order, and each ID is taken from its "#" attribute minus the first
        // character.
        if (pNdNew.getNodeCount() > 0) {
            pNdNew = HelperPA.switchGroups(pNdNew);
            pvSorted[0] = HelperPA.sortTypePlusAlpha(pNdNew);
            if (pvSorted[0] != null) {
                for (int i=0; i<pvSorted[0].size(); i++) {
                    szNm = (String)((Vector)pvSorted[0].elementAt(i)).elementAt(0);
                    if (szNm != null) {
                        boolean bExist = false;
                        Enumeration enChilds = paTr.children();
                        while (enChilds.hasMoreElements()) {
                            PATrNd paTest    = (PATrNd)enChilds.nextElement();
                            String szNameTest = ((Item)paTest.getUserObject()).getName();
                            if (szNm.equals(szNameTest)) {
                                bExist = true;
                                break;
                            }
                        }
                        if (!bExist) {
                            szTy = (String)((Vector)pvSorted[0].elementAt(i)).elementAt(1);
                            if (szTy == null) {
                                Log.ds_log.m_log(null, 800, "szTy == null", new Integer(24042), null);
                                continue;
                            }
                            szID = pNdNew.getNode(HelperPA.doubleBackSlashes(szNm, ',')).readString("#", null);
                            if (szID == null) {
                                Log.ds_log.m_log(null, 800, "szID == null", new Integer(24043), null);
                                continue;
                            }
                            Item newItem = new Item(null, szNm, szTy, szID.substring(1));
                            paTr.insert(new PATrNd(newItem), i);
                        }
                    } else {
                        Log.ds_log.m_log(null, 800, "szNm == null", new Integer(24039), null);
                    }
                }
            }
        }
        // *** Delete only simple items
        boolean bDel = true;
        PATrNd paToTest = null;
        Vector vToDel = new Vector();
        Enumeration enChilds = paTr.children();
        while (enChilds.hasMoreElements()) {
            bDel = true;
            paToTest = (PATrNd)enChilds.nextElement();
            Enumeration eNo = pNdNew.enumNodes();
            while (eNo.hasMoreElements()) {
                if (paToTest.toString().equals(eNo.nextElement())) {
                    bDel = false;
                    break;
                }
            }
            if (bDel) {
                vToDel.addElement(paToTest);
            }
        }
        for (int i = 0; i < vToDel.size(); i++) {
            paTr.remove((PATrNd)vToDel.elementAt(i));
        }

        // and save forever unsorted user objects.
        if (bProcessUO) {
            PNode pn = new PNode();
            // Attributes of the entry are the other items. Each value starts with the type letter
            // followed by the ID, so a value "u42" gives ctype "u" and id "42".
            Enumeration eA = pNdNew.enumAttrs();
            while (eA.hasMoreElements()) {
                szNm = (String)eA.nextElement();
                if (szNm == null) {
                    Log.ds_log.m_log(null, 800, "szNm == null", new Integer(24031), null);
                    continue;
                }
                szID = pNdNew.readString(szNm, null);
                if (szID == null) {
                    Log.ds_log.m_log(null, 800, "szID == null", new Integer(24027), null);
                    continue;
                }
            szNm = HelperPA.doubleBackSlashes(szNm, ',');
                pn.getNode(szNm).writeString("ctype", szID.substring(0, 1), "z");
                pn.getNode(szNm).writeString("id", szID.substring(1), null);
            }
            paTr.getItem().setPNdUO(pn);
        }
        return paTr;
    }


    /**
     * Counts users and groups directly inside a container for import mode. Returns {users,
     * groups}, or null when the node cannot be read or is not a container. Reads go through
     * claPortAd's own getCoTxtPATr and getNodeContent with XML off. Groups are child nodes whose
     * "#" starts with "g", users are attributes whose value starts with "u"; two such child nodes
     * and five such attributes give {5, 2}.
     */
    private int[] checkItemsOfPath(TreePath tPa) {
        PNode pNdNew, pNdNew1;
        String szNm, szType, szID, szTmp;
        int iPos, piRet[] = new int[2];
        piRet[0] = piRet[1] = 0;
        PATrNd paTr = (PATrNd)tPa.getLastPathComponent();
        if (paTr == null) {
            claPortAd.internalError(21045, "NullPointer");
            return null;
        }

        String szPath = claPortAd.getCoTxtPATr(paTr, tPa, 1, true, false);
        if (szPath == null) {
            szPath = paTr.toString();
        } else if (szPath.equals(claPortAd.szFillUpContext())) {
            szPath = paTr.toString()+","+szPath;
        }
        pNdNew1 = claPortAd.getNodeContent(szPath, false);
        if (pNdNew1 == null) {
            return null;
        }
        // use only the first part of the node name.
        szTmp = paTr.toString();
        // The entry is looked up by the node name up to its first comma.
        iPos  = szTmp.indexOf(",");
        if (iPos > 0) {
            szTmp = szTmp.substring(0, iPos);
        }
        pNdNew = pNdNew1.getNode (szTmp);
        if (pNdNew == null) {
            return null;
        }
        // Only entries whose "#" starts with "c" are counted; others return null and are never
        // picked by the constructor.
        szType = pNdNew.readString("#", null);
        if (szType == null || !szType.startsWith("c")) {
            return null; // no container
        }

        if (pNdNew.getNodeCount() > 0) {
            Enumeration en = pNdNew.enumNodes();
            while (en.hasMoreElements()) {
                szNm = (String)en.nextElement();
                if (szNm == null) continue;
                szType = pNdNew.getNode(szNm).readString("#", null);
                if (szType == null) continue;
                if (szType.startsWith("g")) {
                    piRet[1]++;
                }
            }
        }
        Enumeration eA = pNdNew.enumAttrs();
        while (eA.hasMoreElements()) {
            szNm = (String)eA.nextElement();
            if (szNm == null) continue;
            szID = pNdNew.readString(szNm, null);
            if (szID == null) continue;
            if (szID.startsWith("u")) {
                piRet[0]++;
            }
        }
        return piRet;
    }

    // *** Filter handling
    JLabel dsg_lbl_list_filter = new JLabel();
    /**
     * Editable, so a typed text becomes a new filter for the selected node once it is confirmed.
     */
    JComboBox dsg_cb_list_filter = new JComboBox();
    /**
     * Search filters per DN. The constructor sets this before getRoot, and it is non-null from
     * then on.
     */
    private DnFilters dsg_dnfilters = null;
    /**
     * Set by m_get_searchfilter while it refills the combo box, so the combo listener ignores
     * those changes.
     */
    boolean bog_do_not_react_to_changes_in_dsg_cb_list_filter = false;
} // end of class JDlgBrwTree
