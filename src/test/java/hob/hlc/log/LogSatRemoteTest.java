/*
 * Views a server log remotely end to end: an in-memory LDAP server from stubs/ldap and a monitor
 * started over a copy of the sample settings in a temporary install directory, then LogSat.cfg on
 * a pool thread while this thread drives the period dialog and the viewer with real clicks. The
 * test checks that the monitor's start line appears and that a later client's connection is pushed
 * into the open viewer, and that closing the viewer drops its client. The static CHM.m_InstallDir
 * and m_OurHome are replaced for the run and restored in finally. The helpers poll the window list
 * and walk component trees.
 */
package hob.hlc.log;

import static org.junit.jupiter.api.Assertions.*;

import hob.hlc.HlSet;
import hob.hlc.HlSetsvc;
import hob.hlc.srv.EaMonitor;
import hob.hlc.util.LibSwingTest;
import hob.hlc.util.MonClient;
import hob.tools.CHM;
import hob.tools.PNode;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * LogSat viewing the EA server's log remotely: monitor address by command 93, period chosen in
 * the dialog, lines shown, hot lines arriving, closing the window ends the connection.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class LogSatRemoteTest {

	@TempDir
	Path dirInst;

	@Test
	void viewServerLogRemotely() throws Exception {
		// Real windows and clicks are needed, so the test is skipped without a display.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		// Kept so the finally block can restore the shared static paths for later tests in the
		// same JVM.
		String sInstOld = CHM.m_InstallDir, sHomeOld = CHM.m_OurHome;
		// Port 0 picks a free port; it is read back with getListenPort and written into the
		// startup settings.
		InMemoryDirectoryServer srv = hob.hlc.ldapsrv.LDAPServer.start(0, -1, "stubs/ldap", null, null);
		EaMonitor mon = null;
		MonClient mc2 = new MonClient();
		try {
			// The trailing separator matters because paths are built by concatenation, such as
			// "portal.db/monitor.hxml" below.
			CHM.m_InstallDir = dirInst.toString() + File.separator;
			CHM.m_OurHome = dirInst.toString();
			// the EA server's sample settings
			java.nio.file.Files.createDirectories(dirInst.resolve("easerver"));
			java.nio.file.Files.copy(Path.of("stubs/install/easerver/easerver.hxml"), dirInst.resolve("easerver/easerver.hxml"));
			mon = new EaMonitor(CHM.m_InstallDir);
			mon.m_start();
			PNode pnSu = new PNode(CHM.getLFile("stubs/ldap/startup.hxml", 0, -1));
			pnSu.writeInt("port", srv.getListenPort("LDAP"), 0);
			HlSet[] hlset = new HlSet[1];
			// hConnect fills hlset[0], which cfg uses as its connection.
			HlSetsvc.hConnect(null, null, null, pnSu, hlset);
			Hashtable params = new Hashtable();
			params.put("installdir", CHM.m_InstallDir);
			params.put("actpoll", "Y");
			params.put("preventsysexit", "Y");
			params.put("hostip1", "127.0.0.1");
			// cfg blocks until the viewer is closed, so it runs on a pool thread while this thread
			// answers the dialog and the window; its result is awaited after the close.
			CompletableFuture<Integer> fCfg = CompletableFuture.supplyAsync(
					() -> new LogSat().cfg(new Frame(), "PS", null, hlset[0], null, params));
			// Button texts are looked up by the same keys as in the dialog, so find matches the
			// shown labels whatever the locale.
			ResourceBundle res = CHM.getResourceBundle("hob.hlc.admin.res.RcLog", null);

			// the period: from a minute ago, with hot lines
			JDialog dlg = (JDialog) waitFor(JDialog.class);
			// A start one minute back puts the monitor's start line inside the period.
			String sFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 60000));
			LibSwingTest.type(find(dlg, JTextField.class), sFrom);
			JCheckBox cbHot = (JCheckBox) find(dlg, JCheckBox.class);
			// A click toggles the box, so it is clicked only when hot lines are still off.
			if (!cbHot.isSelected())
				LibSwingTest.click(cbHot);
			LibSwingTest.click(find(dlg, res.getString("\u0528")));
			JFrame frm = (JFrame) waitFor(JFrame.class);
			JTable jt = (JTable) find(frm, JTable.class);
			assertEquals("Message", jt.getColumnName(jt.getColumnCount() - 1));
			waitRows(jt, "Monitor started on 127.0.0.1:" + mon.m_get_port());
			// written while the window is open: pushed at once
			PNode pnConn = new PNode(CHM.getLFile(CHM.m_InstallDir + "portal.db/monitor.hxml", 0, -1));
			pnConn.writeString("user", "second", "");
			mc2.connect(pnConn);
			waitRows(jt, "second");
			// Two clients: the viewer and this second connection.
			assertEquals(2, mc2.getStatus().getNode("clients").getNodeCount());

			LibSwingTest.click(find(frm, res.getString("\u0515")));
			// Bounds the wait for cfg to return once the close button was clicked.
			fCfg.get(20, TimeUnit.SECONDS);
			// the closed viewer cancels the wait for the answer to the disconnect, so the server
			// may drop the client a moment after cfg returned
			int iClients = mc2.getStatus().getNode("clients").getNodeCount();
			// Polls up to 100 times 50 ms, 5 s, for the viewer's client to go.
			for (int i = 0; i < 100 && iClients != 1; i++) {
				Thread.sleep(50);
				iClients = mc2.getStatus().getNode("clients").getNodeCount();
			}
			assertEquals(1, iClients);
		} finally {
			// A failing disconnect is ignored so the monitor and the LDAP server are still stopped
			// and the statics restored.
			try {
				mc2.disconnect();
			} catch (Exception e) {
			}
			if (mon != null)
				mon.m_stop();
			srv.shutDown(true);
			CHM.m_InstallDir = sInstOld;
			CHM.m_OurHome = sHomeOld;
		}
	}

	/**
	 * Returns the first showing window of the class in Window.getWindows order, trying 300 times
	 * 50 ms, 15 s, before failing.
	 */
	static Window waitFor(Class<?> cl) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows())
				if (cl.isInstance(w) && w.isShowing())
					return w;
			Thread.sleep(50);
		}
		throw new AssertionError("no " + cl.getSimpleName());
	}

	/** waits until a cell holds the text */
	static void waitRows(JTable jt, String sText) throws Exception {
		// Tries 200 times 50 ms, 10 s, matching the text as a substring of any cell's string form.
		for (int i = 0; i < 200; i++) {
			for (int r = 0; r < jt.getRowCount(); r++)
				for (int c = 0; c < jt.getColumnCount(); c++)
					if (String.valueOf(jt.getValueAt(r, c)).contains(sText))
						return;
			Thread.sleep(50);
		}
		fail("no line with " + sText);
	}

	/** the first component of the class, or the button with the text */
	static Component find(Container c, Object oWhat) {
		// Depth first: a component is tested before its children; a Class argument matches by
		// type, anything else by equal JButton text, and null comes back when nothing matches.
		for (Component k : c.getComponents()) {
			if (oWhat instanceof Class ? ((Class<?>) oWhat).isInstance(k) : k instanceof JButton && oWhat.equals(((JButton) k).getText()))
				return k;
			if (k instanceof Container) {
				Component r = find((Container) k, oWhat);
				if (r != null)
					return r;
			}
		}
		return null;
	}
}
