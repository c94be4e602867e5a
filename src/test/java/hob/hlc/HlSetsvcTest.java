/*
 * Runs HlSetsvc, the EA-server side, against an in-memory LDAP server loaded from stubs/ldap, with
 * the install directory pointed at a temporary folder for the whole class. Each test writes the
 * sample startup file, pointed at the test server's port, to a new temporary file and connects
 * through hConnect. The HlSet it hands back then reads and writes the agent's files, answers
 * generic commands on the portal.db folder, or feeds a KeepAlive thread. m_start must run before
 * any connect, and m_stop puts the install directory back.
 */
package hob.hlc;

import static org.junit.jupiter.api.Assertions.*;

import hob.hlc.ldapsrv.LDAPServer;
import hob.hlc.util.KeepAlive;
import hob.tools.CHM;
import hob.tools.PNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** The connection of the EA-server stand-in (HlSetsvc) to the LDAP server of stubs/ldap. */
@Timeout(60)
class HlSetsvcTest {

	static InMemoryDirectoryServer dsg_srv;
	static String strg_install_dir;
	static final String STR_AGENT = "cn=wspagent,ou=agents,dc=hob,dc=test";
	@TempDir
	static Path dsg_dir;

	@BeforeAll
	static void m_start() throws Exception {
		// Port 0 is passed here, and m_startup reads the bound port back with getListenPort.
		dsg_srv = LDAPServer.start(0, -1, "stubs/ldap", null, null);
		// The old install directory is kept so that m_stop can restore it; until then the files of
		// the portal.db folder land in the temporary directory.
		strg_install_dir = CHM.m_InstallDir;
		CHM.m_InstallDir = dsg_dir.toString() + File.separator;
	}

	@AfterAll
	static void m_stop() {
		dsg_srv.shutDown(true);
		CHM.m_InstallDir = strg_install_dir;
	}

	/** the sample startup file, pointed at the test server */
	static PNode m_startup() {
		PNode pn = new PNode(CHM.getLFile("stubs/ldap/startup.hxml", 0, -1));
		// The sample file's port is replaced with the one the test server listens on.
		pn.writeInt("port", dsg_srv.getListenPort("LDAP"), 0);
		return pn;
	}

	static HlSet m_connect(PNode pn_startup, PNode[] pnr_connect) throws Exception {
		// hConnect hands the HlSet back through this one-element array and returns the connect
		// data.
		HlSet[] dsr = new HlSet[1];
		// Each call takes a new temporary name, so that tests sharing the static folder do not
		// overwrite each other's startup file.
		Path dsl_file = Files.createTempFile(dsg_dir, "startup", ".hxml");
		Files.write(dsl_file, pn_startup.toByteArray());
		PNode pn = HlSetsvc.hConnect(null, null, new String[] { "-l0", "startupfile=" + dsl_file }, null, dsr);
		if (pnr_connect != null)
			pnr_connect[0] = pn;
		return dsr[0];
	}

	@Test
	void connectFromStartupFileReadsAndWritesTheAgentsFiles() throws Exception {
		PNode[] pnr = new PNode[1];
		HlSet dsl_set = m_connect(m_startup(), pnr);
		assertEquals(STR_AGENT, pnr[0].readString("managerof", ""));
		assertEquals(STR_AGENT, pnr[0].readString("dn", ""));
		assertNull(pnr[0].readString("ldapsearchpassword", null));
		// the agent asks for its id (11), then reads proxy.hxml and writes monitor.hxml
		PNode pn_cmd = new PNode();
		pn_cmd.writeInt("cmd", 11, -1);
		// This DN differs from STR_AGENT in case and spacing, yet command 11 is expected to return
		// STR_AGENT as the id.
		pn_cmd.writeString("dn", "CN=wspagent, ou=agents,dc=hob,dc=test", null);
		String str_id = new PNode(dsl_set.hlGeneric(pn_cmd, null)).readString("id", null);
		assertEquals(STR_AGENT, str_id);
		Vector[] dsr_v = dsl_set.getfiles(str_id, new String[] { "proxy.hxml", "monitor.hxml" }, new int[] { 0, 0 });
		assertTrue(new PNode((byte[]) dsr_v[0].elementAt(2)).readBool("autostart", false));
		// monitor.hxml does not exist yet, so its Vector still has three elements but the content
		// in element 2 is null.
		assertEquals(3, dsr_v[1].size());
		assertNull(dsr_v[1].elementAt(2));
		PNode pn_mon = new PNode("status", null);
		pn_mon.writeInt("aid", 42, 0);
		dsl_set.putfiles(str_id, new String[] { "monitor.hxml" }, new byte[][] { pn_mon.toByteArray() });
		dsr_v = dsl_set.getfiles(str_id, new String[] { "monitor.hxml" }, new int[] { 0 });
		assertEquals(42, new PNode((byte[]) dsr_v[0].elementAt(2)).readInt("aid", 0));
		// another item is not the agent's to write
		Exception dsl_e = assertThrows(Exception.class, () -> dsl_set.putfiles("cn=jdoe,ou=users,dc=hob,dc=test",
				new String[] { "monitor.hxml" }, new byte[][] { new byte[1] }));
		assertTrue(dsl_e.getMessage().startsWith("678000"));
	}

	@Test
	void wrongPasswordOrMissingStartupFileIsRefused() throws Exception {
		PNode pn = m_startup();
		pn.writeString("password", "wrong", "");
		HlSet[] dsr = new HlSet[1];
		assertThrows(Exception.class, () -> HlSetsvc.hConnect(null, null, null, pn, dsr));
		// A refused connect leaves the result array empty.
		assertNull(dsr[0]);
		assertThrows(FileNotFoundException.class, () -> HlSetsvc.hConnect(null, null,
				new String[] { "startupfile=" + dsg_dir.resolve("missing.hxml") }, null, dsr));
	}

	@Test
	void eaServerCommandsReadAndWriteThePortalFolder() throws Exception {
		HlSet dsl_set = m_connect(m_startup(), null);
		PNode pn_cmd = new PNode();
		pn_cmd.writeInt("cmd", 95, -1);
		pn_cmd.writeString("dir", "portal.db", null);
		pn_cmd.writeString("name", "g.hxml", null);
		assertThrows(FileNotFoundException.class, () -> dsl_set.hlGeneric(pn_cmd, null));
		pn_cmd.writeInt("cmd", 96, -1);
		dsl_set.hlGeneric(pn_cmd, "logcount=7".getBytes());
		pn_cmd.writeInt("cmd", 95, -1);
		assertEquals(7, new PNode(dsl_set.hlGeneric(pn_cmd, null)).readInt("logcount", 0));
		pn_cmd.writeString("name", "../x", null);
		// A name that leads out of the folder is refused.
		assertThrows(Exception.class, () -> dsl_set.hlGeneric(pn_cmd, null));
		// 93: no monitor yet, then the address the EA monitor wrote
		pn_cmd.writeInt("cmd", 93, -1);
		assertNull(dsl_set.hlGeneric(pn_cmd, null));
		Files.write(dsg_dir.resolve("portal.db").resolve("monitor.hxml"), "own_port=4711".getBytes());
		assertEquals(4711, new PNode(dsl_set.hlGeneric(pn_cmd, null)).readInt("own_port", 0));
	}

	@Test
	void keepAliveRunsUntilTheServerIsGone() throws Exception {
		// This test uses a server of its own, so that shutting it down leaves dsg_srv to the other
		// tests.
		InMemoryDirectoryServer dsl_srv = LDAPServer.start(0, -1, "stubs/ldap", null, null);
		PNode pn = m_startup();
		pn.writeInt("port", dsl_srv.getListenPort("LDAP"), 0);
		KeepAlive dsl_ka = new KeepAlive(m_connect(pn, null), 1);
		dsl_ka.wakeUp();
		Thread.sleep(300);
		assertTrue(dsl_ka.isAlive());
		dsl_srv.shutDown(true);
		dsl_ka.wakeUp();
		// Once the server is gone, the next wake-up is expected to end the KeepAlive thread, and
		// join waits up to ten seconds for that.
		dsl_ka.join(10000);
		assertFalse(dsl_ka.isAlive());
	}
}
