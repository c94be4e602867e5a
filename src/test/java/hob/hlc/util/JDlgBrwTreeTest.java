/*
 * Drives the LDAP browse dialog against an in-memory server started from stubs/ldap plus two
 * entries whose names hold escaped commas, with one connection and one AdminBrowse shared by the
 * tests. Each test opens the dialog through browse with invokeLater, because the modal dialog
 * blocks the event thread's caller, then polls for the showing window, clicks with LibSwingTest
 * and reads Swing state only through edt. browse's result lands in inr_dcs, which starts at 99 so
 * a change shows that the dialog has ended. All windows are disposed after each test.
 */
package hob.hlc.util;

import static org.junit.jupiter.api.Assertions.*;

import hob.hlc.HlSet;
import hob.hlc.HlSetsvc;
import hob.hlc.admin.AdminBrowse;
import hob.hlc.admin.lstMoPA;
import hob.hlc.ldapsrv.LDAPServer;
import hob.tools.CHM;
import hob.tools.PNode;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * The browse dialog against the LDAP server of stubs/ldap, opened by the administration-program
 * stand-in as a user would, driven through its own event handlers and real mouse clicks (run under
 * xvfb-run).
 */
@Timeout(60)
class JDlgBrwTreeTest {

	static final String STR_ROOT = "dc=hob,dc=test";
	static InMemoryDirectoryServer dsg_srv;
	static AdminBrowse dsg_admin;
	static HlSet dsg_hl;
	static PNode dsg_conn;
	/**
	 * Per test instance, so each test starts with the 99 that no result takes.
	 */
	final int[] inr_dcs = { 99 };

	@BeforeAll
	static void m_start() throws Exception {
		dsg_srv = LDAPServer.start(0, -1, "stubs/ldap", null, null);
		// a container and a user whose names hold an escaped comma
		dsg_srv.add("dn: ou=Sales\\, East," + STR_ROOT, "objectClass: organizationalUnit", "ou: Sales, East");
		dsg_srv.add("dn: cn=Smith\\, Ann,ou=Sales\\, East," + STR_ROOT, "objectClass: person", "cn: Smith, Ann", "sn: Smith");
		PNode pn = new PNode(CHM.getLFile("stubs/ldap/startup.hxml", 0, -1));
		pn.writeInt("port", dsg_srv.getListenPort("LDAP"), 0);
		HlSet[] dsr = new HlSet[1];
		// hConnect returns the connection node and fills dsr[0] with the connection.
		dsg_conn = HlSetsvc.hConnect(null, null, null, pn, dsr);
		dsg_hl = dsr[0];
		dsg_admin = new AdminBrowse(dsg_hl, dsg_conn);
	}

	@AfterAll
	static void m_stop() {
		dsg_srv.shutDown(true);
	}

	@AfterEach
	void m_close() throws Exception {
		// Disposing on the event thread also ends a modal dialog left open by a failed test, so
		// the next test finds no old windows.
		edt(() -> { for (Window w : Window.getWindows()) w.dispose(); return null; });
	}

	/**
	 * Runs the call on the event thread and waits; checked exceptions are wrapped in
	 * RuntimeException, which invokeAndWait reports as InvocationTargetException.
	 */
	static <T> T edt(Callable<T> dsl_call) throws Exception {
		AtomicReference<T> dsl_ret = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> { try { dsl_ret.set(dsl_call.call()); } catch (Exception e) { throw new RuntimeException(e); } });
		return dsl_ret.get();
	}

	/**
	 * Does not wait, for calls such as browse that block until the modal dialog closes.
	 */
	static void later(Runnable dsl_run) {
		SwingUtilities.invokeLater(dsl_run);
	}

	/**
	 * Polls on the event thread up to 200 times 50 ms, 10 s; a value counts when it is not null
	 * and not Boolean.FALSE, so a condition may return an object or a boolean, and the value is
	 * returned.
	 */
	static <T> T waitFor(Callable<T> dsl_cond) throws Exception {
		for (int i = 0; i < 200; i++) {
			T dsl_val = edt(dsl_cond);
			if (dsl_val != null && !Boolean.FALSE.equals(dsl_val)) return dsl_val;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** opens the dialog the way the administration program does (modal, from the event thread) */
	JDlgBrwTree m_open(PNode pn_trans, int in_mode) throws Exception {
		return m_open(dsg_admin, pn_trans, in_mode);
	}

	JDlgBrwTree m_open(AdminBrowse dsl_admin, PNode pn_trans, int in_mode) throws Exception {
		// browse returns only when the dialog closes, then its code replaces the 99.
		later(() -> inr_dcs[0] = dsl_admin.browse(null, pn_trans, in_mode, false));
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDlgBrwTree && w.isShowing()) return (JDlgBrwTree) w;
			return null;
		});
	}

	/** waits for the message box, returns its text and presses its first button */
	static String m_answer_msg() throws Exception {
		// The first showing dialog other than the browse dialog; while it has no option pane yet
		// find gives null and the wait goes on.
		JOptionPane dsl_pane = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && !(w instanceof JDlgBrwTree) && w.isShowing())
					return (JOptionPane) find(w, JOptionPane.class);
			return null;
		});
		String str = String.valueOf(dsl_pane.getMessage());
		// Presses the first button found, which is the box's only button in the one-button boxes
		// used here.
		LibSwingTest.click(find(dsl_pane, JButton.class));
		return str;
	}

	/** the user clicks on the list item of this name */
	static void m_click_item(JDlgBrwTree dlg, String str_name, int in_key, int in_count) throws Exception {
		// Scrolls the item into view first so its bounds lie on screen for the real click.
		int in_idx = m_list(dlg).indexOf(str_name);
		Rectangle r = edt(() -> {
			dlg.JLstNodeContent.ensureIndexIsVisible(in_idx);
			return dlg.JLstNodeContent.getCellBounds(in_idx, in_idx);
		});
		// in_key is a held modifier (0 or VK_CONTROL) and in_count the number of clicks, 2 for a
		// double click.
		LibSwingTest.click(dlg.JLstNodeContent, r, in_key, in_count);
	}

	/** the user clicks on the tree node of this path */
	static void m_click_node(JDlgBrwTree dlg, TreePath dsl_path) throws Exception {
		Rectangle r = edt(() -> {
			dlg.JTrTree.scrollPathToVisible(dsl_path);
			return dlg.JTrTree.getPathBounds(dsl_path);
		});
		LibSwingTest.click(dlg.JTrTree, r, 0, 1);
	}

	/**
	 * Depth first, the component itself tested before its children; null when no match.
	 */
	static Component find(Component c, Class<?> dsl_cls) {
		if (dsl_cls.isInstance(c)) return c;
		if (c instanceof Container)
			for (Component dsl_ch : ((Container) c).getComponents()) {
				Component dsl_f = find(dsl_ch, dsl_cls);
				if (dsl_f != null) return dsl_f;
			}
		return null;
	}

	static List<String> m_list(JDlgBrwTree dlg) throws Exception {
		return edt(() -> {
			List<String> dsl = new ArrayList<String>();
			lstMoPA dsl_mo = (lstMoPA) dlg.JLstNodeContent.getModel();
			// Names come from the list model's getName, the text the tests click by.
			for (int i = 0; i < dsl_mo.getSize(); i++) dsl.add(dsl_mo.getName(dsl_mo.getElementAt(i)));
			return dsl;
		});
	}

	static TreePath m_path(JDlgBrwTree dlg, String str_name) throws Exception {
		return edt(() -> {
			// Only visible rows are searched, so a node inside a collapsed parent gives null.
			for (int i = 0; i < dlg.JTrTree.getRowCount(); i++)
				if (dlg.JTrTree.getPathForRow(i).getLastPathComponent().toString().equals(str_name)) return dlg.JTrTree.getPathForRow(i);
			return null;
		});
	}

	static String m_selected(JDlgBrwTree dlg) throws Exception {
		return edt(() -> m_sel(dlg));
	}

	static String m_sel(JDlgBrwTree dlg) {
		// Throws when nothing is selected, since getSelectionPath is then null.
		return String.valueOf(dlg.JTrTree.getSelectionPath().getLastPathComponent());
	}

	/** the user types the filter into the editable filter box and presses Enter */
	static void m_type_filter(JDlgBrwTree dlg, String str_filter) throws Exception {
		// The combo box's editor takes the typing; the newline is the Enter that applies the
		// filter.
		Component dsl_tf = edt(() -> dlg.dsg_cb_list_filter.getEditor().getEditorComponent());
		LibSwingTest.type(dsl_tf, str_filter + "\n");
	}

	/**
	 * allowsel lists allowed item letters, u and g in these tests; showpath is the root followed
	 * by the path down, e.g. STR_ROOT + ",ou=users" opens at ou=users.
	 */
	static PNode m_trans(String str_allowsel, String str_showpath) {
		PNode pn = new PNode();
		pn.writeString("allowsel", str_allowsel, null);
		pn.writeString("showpath", str_showpath, null);
		return pn;
	}

	@Test
	void treeOpensAtRootAndExpandsContainer() throws Exception {
		// Without showpath the dialog opens at the root, selected in the tree and listed on the
		// right.
		JDlgBrwTree dlg = m_open(new PNode(), JDlgBrwTree.iCM_WSP_SETT);
		assertEquals(STR_ROOT, m_selected(dlg));
		assertEquals(" Content of " + STR_ROOT, edt(() -> dlg.JLblList.getText()));
		assertTrue(m_list(dlg).containsAll(Arrays.asList("cn=Staff", "ou=users", "ou=many")));
		TreePath dsl_users = m_path(dlg, "ou=users");
		// the user opens the container with a click on its expand handle, left of the name
		Rectangle dsl_handle = edt(() -> {
			Rectangle r = dlg.JTrTree.getPathBounds(dsl_users);
			// The handle lies left of the node's bounds by the tree UI's right child indent; a
			// 2-pixel strip there is clicked.
			return new Rectangle(r.x - ((BasicTreeUI) dlg.JTrTree.getUI()).getRightChildIndent(), r.y, 2, r.height);
		});
		LibSwingTest.click(dlg.JTrTree, dsl_handle, 0, 1);
		assertTrue(edt(() -> dlg.JTrTree.isExpanded(dsl_users)));
		// containers go into the tree, users, groups and objects only into the list
		PATrNd dsl_nd = (PATrNd) dsl_users.getLastPathComponent();
		// Of the five entries under ou=users only ou=sub is a container, so it is the tree's one
		// child.
		assertEquals(1, dsl_nd.getChildCount());
		assertEquals("ou=sub", dsl_nd.getChildAt(0).toString());
		assertEquals("ou=users", m_selected(dlg));
		assertEquals(Arrays.asList("ou=sub", "cn=gw1", "cn=staffgroup", "cn=asmith", "cn=jdoe"), m_list(dlg));
		// a container of more than one page (200) of entries
		TreePath dsl_many = m_path(dlg, "ou=many");
		m_click_node(dlg, dsl_many);
		assertEquals("ou=many", m_selected(dlg));
		// 205 entries, more than one page of 200, so the list must have fetched a second page.
		assertEquals(205, m_list(dlg).size());
	}

	@Test
	void allowedItemIsWrittenBack() throws Exception {
		PNode pn_trans = m_trans("ug", STR_ROOT + ",ou=users");
		JDlgBrwTree dlg = m_open(pn_trans, JDlgBrwTree.iCM_MEMBER);
		assertEquals("ou=users", m_selected(dlg));
		m_click_item(dlg, "cn=jdoe", 0, 1);
		// Control with the click adds to the selection instead of replacing it.
		m_click_item(dlg, "cn=staffgroup", KeyEvent.VK_CONTROL, 1);
		LibSwingTest.click(dlg.JBtnSel);
		waitFor(() -> inr_dcs[0] != 99);
		assertEquals(0, inr_dcs[0]);
		// The written nodes are numbered 0 and 1; here the group is at 0 and the user at 1, not in
		// click order.
		PNode pn_user = pn_trans.getNode("1"), pn_group = pn_trans.getNode("0");
		assertEquals("cn=jdoe", pn_user.readString("name", null));
		assertEquals("u", pn_user.readString("ctype", null));
		assertEquals("cn=jdoe,ou=users," + STR_ROOT, pn_user.readString("dn", null));
		assertEquals("cn=jdoe,ou=users," + STR_ROOT, pn_user.readString("id", null));
		// No context is written for an item chosen this way.
		assertNull(pn_user.readString("context", null));
		assertEquals("g", pn_group.readString("ctype", null));
		assertEquals("cn=staffgroup,ou=users," + STR_ROOT, pn_group.readString("dn", null));
	}

	@Test
	void refusedSelectionWritesNothing() throws Exception {
		PNode pn_trans = m_trans("g", STR_ROOT + ",ou=users");
		JDlgBrwTree dlg = m_open(pn_trans, JDlgBrwTree.iCM_MEMBER);
		m_click_item(dlg, "cn=staffgroup", 0, 1);
		m_click_item(dlg, "cn=jdoe", KeyEvent.VK_CONTROL, 1);
		LibSwingTest.click(dlg.JBtnSel);
		String str = m_answer_msg();
		assertTrue(str.startsWith("Improper item tpye!\n\"cn=jdoe\" must be one of the following types:\n- Group\n"), str);
		// After the refusal the dialog stays open and browse has not returned.
		assertTrue(edt(() -> dlg.isShowing()));
		// the group before the refused user is not written either
		assertEquals(0, pn_trans.getNodeCount());
	}

	@Test
	void userWithEscapedCommaIsWrittenBack() throws Exception {
		String str_dn = "cn=Smith\\, Ann,ou=Sales\\, East," + STR_ROOT;
		PNode pn_trans = m_trans("u", null);
		JDlgBrwTree dlg = m_open(pn_trans, JDlgBrwTree.iCM_MEMBER);
		// A double click on a container in the list opens it, and the list then shows its content.
		m_click_item(dlg, "ou=Sales\\, East", 0, 2);
		assertEquals(Arrays.asList("cn=Smith\\, Ann"), m_list(dlg));
		m_click_item(dlg, "cn=Smith\\, Ann", 0, 1);
		LibSwingTest.click(dlg.JBtnSel);
		waitFor(() -> inr_dcs[0] != 99);
		assertEquals(0, inr_dcs[0]);
		PNode pn_user = pn_trans.getNode("0");
		assertEquals("cn=Smith\\, Ann", pn_user.readString("name", null));
		assertEquals("u", pn_user.readString("ctype", null));
		assertEquals(str_dn, pn_user.readString("id", null));
		assertEquals(str_dn, pn_user.readString("dn", null));
	}

	@Test
	void containerDoubleClickedOpensInTree() throws Exception {
		JDlgBrwTree dlg = m_open(new PNode(), JDlgBrwTree.iCM_MEMBER);
		m_click_item(dlg, "ou=users", 0, 2);
		waitFor(() -> "ou=users".equals(m_sel(dlg)));
		assertTrue(edt(() -> dlg.JTrTree.isExpanded(dlg.JTrTree.getSelectionPath())));
		assertTrue(m_list(dlg).contains("cn=jdoe"));
		m_click_item(dlg, "ou=sub", 0, 2);
		waitFor(() -> "ou=sub".equals(m_sel(dlg)));
		assertEquals(Arrays.asList("cn=bsub"), m_list(dlg));
	}

	@Test
	void searchFilterNarrowsListAndIsKeptForDn() throws Exception {
		// an administration program of its own: the filters stay with it
		AdminBrowse dsl_admin = new AdminBrowse(dsg_hl, dsg_conn);
		// A separate AdminBrowse, so the filters stored during this test start from none.
		JDlgBrwTree dlg = m_open(dsl_admin, m_trans(null, STR_ROOT + ",ou=users"), JDlgBrwTree.iCM_MEMBER);
		// Two filters for the same container; the second is the one applied.
		m_type_filter(dlg, "(cn=j*)");
		m_type_filter(dlg, "(cn=a*)");
		assertEquals(Arrays.asList("cn=asmith"), m_list(dlg));
		TreePath dsl_users = edt(() -> dlg.JTrTree.getSelectionPath());
		// Row 0 is the root, which has no filters, so the filter box is empty there.
		m_click_node(dlg, edt(() -> dlg.JTrTree.getPathForRow(0)));
		assertTrue(m_list(dlg).contains("ou=users"));
		assertEquals(0, (int) edt(() -> dlg.dsg_cb_list_filter.getItemCount()));
		m_click_node(dlg, dsl_users);
		assertEquals(Arrays.asList("cn=asmith"), m_list(dlg));
		assertEquals("(cn=a*)", edt(() -> dlg.dsg_cb_list_filter.getSelectedItem()));
		// Both filters are kept for the container, newest first, and are found with the DN written
		// as "OU=users".
		assertEquals(Arrays.asList("(cn=a*)", "(cn=j*)"), dsl_admin.m_read_dnfilters().m_get_filters_for_dn("OU=users," + STR_ROOT));
		m_type_filter(dlg, "(cn=j*)");
		assertEquals(Arrays.asList("cn=jdoe"), m_list(dlg));
	}

	@Test
	void cancelAndEscapeGiveMinusOne() throws Exception {
		JDlgBrwTree dlg = m_open(new PNode(), JDlgBrwTree.iCM_MEMBER);
		LibSwingTest.click(dlg.JBtnCnc);
		waitFor(() -> inr_dcs[0] != 99);
		assertEquals(-1, inr_dcs[0]);
		// Reset to the sentinel so the second wait sees the second dialog's result.
		inr_dcs[0] = 99;
		JDlgBrwTree dlg2 = m_open(new PNode(), JDlgBrwTree.iCM_MEMBER);
		LibSwingTest.esc(dlg2.JTrTree);
		waitFor(() -> inr_dcs[0] != 99);
		assertEquals(-1, inr_dcs[0]);
	}

	@Test
	void importUserModePicksContainerWithMostUsers() throws Exception {
		// Mode flags are combined with a bitwise OR.
		JDlgBrwTree dlg = m_open(new PNode(), JDlgBrwTree.iCM_ImportUser | JDlgBrwTree.iCM_SelectMaxUsers);
		assertEquals("cn=Staff", m_selected(dlg));
		assertEquals("Select target item for users", edt(() -> dlg.getTitle()));
	}

	@Test
	void textAnswerOfOlderServerListsGroupsNotInTree() throws Exception {
		HlSet dsl_text = new HlSet() {
			public Vector[] getfiles(String id, String[] names, int[] methods) { return null; }
			public void putfiles(String id, String[] names, byte[][] data) {}
			// Removes the "xml" attribute from each request before passing it to the real
			// connection, so the answers come back as text; getfiles and putfiles are left empty.
			public byte[] hlGeneric(PNode pn, byte[] data) throws Exception { pn.delAttr("xml"); return dsg_hl.hlGeneric(pn, data); }
		};
		PNode pn_conn = new PNode();
		// Without a real connection node the root is given here.
		pn_conn.writeString("ldaproot", STR_ROOT, null);
		PNode pn_trans = m_trans("g", STR_ROOT + ",ou=users");
		JDlgBrwTree dlg = m_open(new AdminBrowse(dsl_text, pn_conn), pn_trans, JDlgBrwTree.iCM_MEMBER);
		assertEquals("ou=users", m_selected(dlg));
		assertEquals(1, edt(() -> ((PATrNd) dlg.JTrTree.getSelectionPath().getLastPathComponent()).getChildCount()));
		assertEquals(Arrays.asList("ou=sub", "cn=gw1", "cn=staffgroup", "cn=asmith", "cn=jdoe"), m_list(dlg));
		m_click_item(dlg, "cn=staffgroup", 0, 1);
		LibSwingTest.click(dlg.JBtnSel);
		waitFor(() -> inr_dcs[0] != 99);
		assertEquals("cn=staffgroup,ou=users," + STR_ROOT, pn_trans.getNode("0").readString("id", null));
	}

	@Test
	void lostConnectionEndsWithError() throws Exception {
		HlSet dsl_gone = new HlSet() {
			public Vector[] getfiles(String id, String[] names, int[] methods) { return null; }
			public void putfiles(String id, String[] names, byte[][] data) {}
			// Every request fails, so the dialog never shows; an error box appears and browse
			// returns 2.
			public byte[] hlGeneric(PNode pn, byte[] data) throws Exception { throw new java.io.IOException("connection lost"); }
		};
		AdminBrowse dsl_admin = new AdminBrowse(dsl_gone, new PNode());
		// Opened without m_open because no browse dialog is ever shown.
		later(() -> inr_dcs[0] = dsl_admin.browse(null, new PNode(), JDlgBrwTree.iCM_MEMBER, false));
		assertEquals("Internal Error:\n24036", m_answer_msg());
		waitFor(() -> inr_dcs[0] != 99);
		assertEquals(2, inr_dcs[0]);
	}

	@Test
	void memberChosenWithoutAdministrationObject() throws Exception {
		Hashtable dsl_params = new Hashtable();
		dsl_params.put("isportad", "by_portad");
		PNode pn_trans = m_trans("u", STR_ROOT + ",ou=users");
		later(() -> {
			// Built directly with no AdminBrowse; modal is set before setVisible, so setVisible
			// blocks this event until the dialog closes.
			JDlgBrwTree dsl_dlg = new JDlgBrwTree(null, dsg_hl, pn_trans, dsl_params, false, inr_dcs, JDlgBrwTree.iCM_MEMBER, null);
			dsl_dlg.setModal(true);
			dsl_dlg.setVisible(true);
		});
		JDlgBrwTree dlg = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDlgBrwTree && w.isShowing()) return (JDlgBrwTree) w;
			return null;
		});
		assertEquals("ou=users", m_selected(dlg));
		m_click_item(dlg, "cn=jdoe", 0, 1);
		LibSwingTest.click(dlg.JBtnSel);
		waitFor(() -> inr_dcs[0] != 99);
		assertEquals(0, inr_dcs[0]);
		assertEquals("cn=jdoe,ou=users," + STR_ROOT, pn_trans.getNode("0").readString("dn", null));
	}

	@Test
	void refusedWithoutAdministrationProgram() throws Exception {
		Hashtable dsl_params = new Hashtable();
		dsl_params.put("isportad", "other");
		int[] inr = { 99 };
		// With isportad "other" the constructor itself shows the refusal and sets the result to 2
		// without showing the dialog.
		later(() -> new JDlgBrwTree(null, dsg_hl, new PNode(), dsl_params, false, inr, 0, dsg_admin));
		assertTrue(m_answer_msg().startsWith("Browse is only supported in conjunction with"));
		waitFor(() -> inr[0] == 2);
	}
}
