/*
 * Tests SatCnfLog for the server's own settings and for a directory item. An in-memory LDAP server
 * from stubs/ldap is started once for the class, a connection is opened, and CHM.m_InstallDir is
 * pointed at a static temporary directory. Each test calls cfg on the test thread while Gui.answer
 * answers the dialogs, then checks the stored settings in portal.db/g.hxml or in the item's
 * directory entry.
 */
package hob.hlc.log;

import static org.junit.jupiter.api.Assertions.*;

import hob.hlc.HlSet;
import hob.hlc.HlSetsvc;
import hob.hlc.ldapsrv.LDAPServer;
import hob.tools.CHM;
import hob.tools.PNode;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** SatCnfLog for the EA server ("PS", commands 95/96) and for an item (stored in the directory). */
@Timeout(60)
class SatCnfLogTest {

	/**
	 * The directory entry whose log settings the item test creates, reads and deletes.
	 */
	static final String AGENT = "cn=wspagent,ou=agents,dc=hob,dc=test";

	static InMemoryDirectoryServer srv;
	static HlSet hl;
	static String sInstallBefore;

	@TempDir
	static Path inst;

	@BeforeAll
	static void connect() throws Exception {
		Locale.setDefault(Locale.ENGLISH);
		srv = LDAPServer.start(0, -1, "stubs/ldap", null, null);
		PNode pn = new PNode(CHM.getLFile("stubs/ldap/startup.hxml", 0, -1));
		pn.writeInt("port", srv.getListenPort("LDAP"), 0);
		HlSet[] out = new HlSet[1];
		HlSetsvc.hConnect(null, null, null, pn, out);
		hl = out[0];
		sInstallBefore = CHM.m_InstallDir;
		// The slash is needed because paths are built by concatenation, such as
		// "portal.db/g.hxml".
		CHM.m_InstallDir = inst.toString() + "/";
	}

	@AfterAll
	static void stop() {
		CHM.m_InstallDir = sInstallBefore;
		srv.shutDown(true);
	}

	/** types the log length into the settings dialog once it shows */
	static Supplier<Gui.Act> logLength(String sValue) {
		// Yields null until a settings dialog shows, so the typing waits for the dialog instead of
		// failing.
		return Gui.typed(() -> {
			JDCnfLogfile j = Gui.showing(JDCnfLogfile.class);
			return j == null ? null : j.pJT_Options[0];
		}, sValue);
	}

	@Test
	void eaServerSettingsAreStoredInPortalDb() throws Exception {
		Frame f = new Frame();
		// The length is typed, then OK in the dialog and Yes in its save question.
		Gui.answer(logLength("100"), "OK", "Yes");
		assertEquals(1, new SatCnfLog().cfg(f, "PS", null, hl, null, new Hashtable()));
		f.dispose();
		PNode pn = new PNode(Files.readAllBytes(inst.resolve("portal.db/g.hxml")));
		assertEquals(100, pn.readInt("loglength", 512));
		assertEquals(2, pn.readInt("filetype", 0));
	}

	@Test
	void itemSettingsAreCreatedShownAndDeleted() throws Exception {
		byte[][] ppbStored = new byte[1][];
		// Run among the answers, after the save and before Delete, so it captures the stored bytes
		// into ppbStored while they still exist; it returns false when the read fails.
		BooleanSupplier readOwn = () -> {
			try {
				Vector v = hl.getfiles(AGENT, new String[] { "g.hxml" }, new int[] { 0 })[0];
				ppbStored[0] = (byte[]) v.elementAt(2);
				return true;
			} catch (Exception e) {
				return false;
			}
		};
		Hashtable<String, Object> ht = new Hashtable<>();
		ht.put("dn", AGENT);
		Frame f = new Frame();
		// Create and save the settings, show them from the root row, open them for editing from
		// the agent's row and cancel, then delete them and close.
		Thread t = Gui.answer("Create", logLength("300"), "OK", "Yes", readOwn,
			"row:dc=hob,dc=test", "Show", "OK",
			"row:" + AGENT, "Edit", "Cancel",
			"Delete", "Yes", "Close");
		assertEquals(1, new SatCnfLog().cfg(f, AGENT, null, hl, null, ht));
		f.dispose();
		// Lets the answering thread end before its results are checked.
		t.join(5000);
		assertEquals(300, new PNode(ppbStored[0]).readInt("loglength", 512));
		Vector v = hl.getfiles(AGENT, new String[] { "g.hxml" }, new int[] { 0 })[0];
		// After Delete the item holds no g.hxml, so the data element of the result is null.
		assertNull(v.elementAt(2));
	}
}
