/*
 * Drives the WSP agent end to end in separate JVMs. m_start sets up one LDAP server, startup file
 * and stand-alone agent, and the tests then run against that agent in @Order sequence, each
 * relying on the state the previous one left behind (a running proxy, a connected client, a
 * changed configuration). The helpers launch processes into per-name install folders, poll for
 * conditions, read proxy pids from the console output, and speak the raw protocol: a connect part
 * carrying the aid (command 4097), then one command, with answers read as length-prefixed packets.
 * m_end kills every launched process and its descendants, then restores the default SSL context.
 */
package hob.wsp.assist;

import static org.junit.jupiter.api.Assertions.*;

import hob.hlc.HlSet;
import hob.hlc.HlSetsvc;
import hob.hlc.ldapsrv.LDAPServer;
import hob.hlc.util.MonClient;
import hob.hlc.utilc.Helper;
import hob.hlc.utilc.HlSetUtil;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.Startup;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * The WSP agent as a user runs it, in its own JVM: stand-alone (wsp_assistant.main) or as plug-in
 * of the EA-server stand-in, against the LDAP server of stubs/ldap, launching the proxy stand-in
 * stubs/install/wsp/NBIPGW08, driven through wsp_assist_client / MonClient.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(60)
class wsp_assistantTest {

	/**
	 * DN of the agent entry: monitor.hxml and hobgwwsp are read and written under it.
	 */
	static final String STR_AGENT = "cn=wspagent,ou=agents,dc=hob,dc=test";
	/**
	 * The content the first start is expected to put into wsp/wsp.xml. Test 7 later expects it in
	 * the backup.
	 */
	static final String STR_CONFIG = "<wsp><listen port=\"8443\"/></wsp>\n";
	@TempDir
	static Path dsg_dir;
	static InMemoryDirectoryServer dsg_srv;
	static HlSet dsg_set;
	/**
	 * Connection data returned by hConnect. Helper.m_create_monclient_data combines it with the
	 * monitor data.
	 */
	static PNode pn_connect;
	static Path dsg_startup, dsg_inst;
	/**
	 * The agent launched in m_start. Test 13 destroys it, and the later tests launch their own
	 * processes.
	 */
	static Process dsg_agent;
	/**
	 * Listen port of that agent, picked free before launch.
	 */
	static int ing_port;
	static wsp_assist_client dsg_client;
	/**
	 * Restored in m_end, since setDefault changes the context for the whole JVM.
	 */
	static SSLContext dsg_ssl_prev;
	/**
	 * Every process from m_launch, so m_end can kill them even after a failed test.
	 */
	static final List<Process> dsg_procs = new ArrayList<Process>();

	@BeforeAll
	static void m_start() throws Exception {
		// the client trusts the agent's test certificate (HlSet.getSocket takes JSSE's default context)
		KeyStore dsl_ts = KeyStore.getInstance("PKCS12");
		try (InputStream dsl_in = Files.newInputStream(Paths.get("stubs/install/sslsettings/truststore.p12"))) {
			dsl_ts.load(dsl_in, "changeit".toCharArray());
		}
		TrustManagerFactory dsl_tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		dsl_tmf.init(dsl_ts);
		SSLContext dsl_ctx = SSLContext.getInstance("TLS");
		dsl_ctx.init(null, dsl_tmf.getTrustManagers(), null);
		// Saved before it is replaced, so m_end can put it back.
		dsg_ssl_prev = SSLContext.getDefault();
		SSLContext.setDefault(dsl_ctx);
		// Port 0 lets the LDAP server pick a free port, which the startup file then points at.
		dsg_srv = LDAPServer.start(0, -1, "stubs/ldap", null, null);
		dsg_startup = m_startup_file("startup.hxml", dsg_srv.getListenPort("LDAP"));
		HlSet[] dsr = new HlSet[1];
		// The test connects with the same startup file the agent receives, so both see the same
		// directory entry.
		pn_connect = HlSetsvc.hConnect(null, null, new String[] { "startupfile=" + dsg_startup }, null, dsr);
		dsg_set = dsr[0];
		dsg_inst = m_install("standalone");
		ing_port = m_free_port();
		// restarts_wsp=2 lets the agent restart a crashed proxy, which tests 5 and 12 rely on.
		// Test 16 starts without it.
		dsg_agent = m_launch(dsg_inst, "hob.wsp.assist.wsp_assistant", "-a127.0.0.1", "-l" + ing_port,
				"startupfile=" + dsg_startup, "restarts_wsp=2");
	}

	@AfterAll
	static void m_end() throws Exception {
		for (Process dsl_p : dsg_procs) {
			// Descendants are collected before destroy, so the proxy children can still be found
			// and killed after their parent has gone.
			List<ProcessHandle> dsl_children = new ArrayList<ProcessHandle>();
			dsl_p.descendants().forEach(dsl_children::add);
			dsl_p.destroy();
			// Ten seconds for an orderly exit, then forced.
			if (!dsl_p.waitFor(10, TimeUnit.SECONDS))
				dsl_p.destroyForcibly();
			dsl_children.forEach(ProcessHandle::destroyForcibly);
		}
		dsg_srv.shutDown(true);
		SSLContext.setDefault(dsg_ssl_prev);
	}

	@Test
	@Order(1)
	void startReadsSettingsWritesMonitorAndStartsTheProxy() throws Exception {
		// With null, any aid counts: this only waits until the agent has published monitor.hxml.
		PNode pn_mon = m_wait_monitor(null);
		assertEquals("127.0.0.1", pn_mon.readString("own_ip", ""));
		assertEquals(ing_port, pn_mon.readInt("sslport", -1)); // proxy.hxml: secure=true
		dsg_client = new wsp_assist_client(dsg_set, pn_connect, STR_AGENT);
		assertEquals("127.0.0.1:" + ing_port, dsg_client.m_connect_to_wsp_assistant().m_get_address());
		// The proxy starts asynchronously, so this polls until one running instance is reported.
		m_until(() -> m_running() == 1);
		assertEquals(STR_CONFIG, m_read(dsg_inst.resolve("wsp/wsp.xml")));
	}

	@Test
	@Order(2)
	void connectWithWrongAidIsRefused() throws Exception {
		PNode pn = Helper.m_create_monclient_data(m_wait_monitor(null), pn_connect);
		// One more than the published aid, so the connect must be refused.
		pn.writeInt("aid", pn.readInt("aid", 0) + 1, 0);
		Exception dsl_e = assertThrows(Exception.class, () -> new MonClient().connect(pn));
		assertTrue(dsl_e.getMessage().contains("unknown AID"), dsl_e.getMessage());
	}

	@Test
	@Order(2)
	void commandsWithoutASuccessfulConnectAreRefused() throws Exception {
		// no connect at all, then a connect with a wrong aid: reading the configuration is refused
		for (String str_aid : new String[] { null, m_wait_monitor(null).readString("aid", "") + "1" }) {
			Startup dsl_su = new Startup();
			dsl_su.secure = true;
			try (Socket dsl_s = HlSet.getSocket("127.0.0.1", ing_port, dsl_su, null)) {
				dsl_s.setSoTimeout(30000);
				DataInputStream dsl_in = new DataInputStream(dsl_s.getInputStream());
				if (str_aid != null) {
					PNode pn = new PNode();
					pn.writeString("aid", str_aid, null);
					byte[] byr_pn = pn.toByteArray();
					// The connect part is the PNode bytes behind a 4-byte length written with
					// writeIntToHOBHeader.
					byte[] byr_part = new byte[byr_pn.length + 4];
					HlSet.writeIntToHOBHeader(byr_part, byr_pn.length, 0);
					System.arraycopy(byr_pn, 0, byr_part, 4, byr_pn.length);
					dsl_s.getOutputStream().write(HlSet.m_create_ea_protocol_data(new byte[][] { byr_part }, 2115, 4097));
					assertTrue(m_text(m_packet(dsl_in)).contains("unknown AID"));
				}
				// 4352 is the command test 7 uses to read the configuration, sent here with no
				// data.
				dsl_s.getOutputStream().write(HlSet.m_create_ea_protocol_data(null, 2115, 4352, false));
				byte[] byr_answer = m_packet(dsl_in);
				// Only the negative flag bit of the header word at offset 4 is compared. The
				// answer text is shown if the check fails.
				assertEquals(HlSet.IN_FLAG_NEGATIVE, HlSet.readIntFromHOBHeader(byr_answer, 4) & HlSet.IN_FLAG_NEGATIVE,
						m_text(byr_answer));
			}
		}
	}

	@Test
	@Order(3)
	void startWhileRunningAnswersAlreadyRunning() throws Exception {
		// The proxy from test 1 is still running, so start must fail with the bundle's message.
		Exception dsl_e = assertThrows(Exception.class, () -> dsg_client.m_start_wsp());
		assertTrue(dsl_e.getMessage().endsWith(
				CHM.getResourceBundle("hob.wsp.assist.res.res_wsp_assist").getString("\u6013")));
		assertEquals(1, m_running());
	}

	@Test
	@Order(4)
	void consoleOutputHoldsTheProxysLines() throws Exception {
		// ISO-8859-1 maps every byte to one char, so decoding can never fail before the search.
		assertTrue(new String(dsg_client.m_get_output_wsp(), StandardCharsets.ISO_8859_1).contains("WSP-version:"));
	}

	@Test
	@Order(5)
	void proxyKilledFromOutsideIsRestarted() throws Exception {
		// The pid comes from the last version line. The restart shows as a newer line with another
		// pid and the state running again.
		long il_pid = m_pid();
		ProcessHandle.of(il_pid).get().destroyForcibly();
		m_until(() -> m_pid() != il_pid && m_running() == 1);
	}

	@Test
	@Order(6)
	void restartStartsANewProxy() throws Exception {
		long il_pid = m_pid();
		// The restart answers with the new state, so a new version line is expected at once.
		assertEquals(1, dsg_client.m_restart_wsp().readInt("mgnt_running", -1));
		assertNotEquals(il_pid, m_pid());
		m_until(() -> !ProcessHandle.of(il_pid).isPresent());
		// the stopped proxy's supervisor started no second one
		assertEquals(1, m_pids().stream().filter(il -> ProcessHandle.of(il).isPresent()).count(), m_output());
	}

	@Test
	@Order(7)
	void getAndPutTheConfigurationMakesABackupAndReloads() throws Exception {
		String str_aid = m_wait_monitor(null).readString("aid", "");
		// 4352 reads and 4353 writes the configuration, each on a fresh connection through m_raw.
		assertEquals(STR_CONFIG, m_text(m_raw(ing_port, str_aid, 4352, null)));
		long il_pid = m_pid();
		byte[] byr_answer = m_raw(ing_port, str_aid, 4353, "<wsp><listen port=\"9443\"/></wsp>".getBytes());
		// No negative flag means the put succeeded.
		assertEquals(0, HlSet.readIntFromHOBHeader(byr_answer, 4) & HlSet.IN_FLAG_NEGATIVE, m_text(byr_answer));
		assertEquals("<wsp><listen port=\"9443\"/></wsp>", m_read(dsg_inst.resolve("wsp/wsp.xml")));
		// Exactly one backup, whose name starts with wsp.xml_, holding the content from before the
		// put.
		File[] dsr_bak = dsg_inst.resolve("wsp/backup").toFile().listFiles();
		assertEquals(1, dsr_bak.length);
		assertTrue(dsr_bak[0].getName().startsWith("wsp.xml_"));
		assertEquals(STR_CONFIG, m_read(dsr_bak[0].toPath()));
		// the old proxy got SIGUSR1 and a new one was started
		String str_output = m_output();
		assertTrue(str_output.contains("pid " + il_pid + ": SIGUSR1"), str_output + m_read_log(dsg_inst));
		assertNotEquals(il_pid, m_pid());
		// 4353 without data is expected to be answered with a No data message.
		byr_answer = m_raw(ing_port, str_aid, 4353, null);
		assertTrue(m_text(byr_answer).contains("No data"));
	}

	@Test
	@Order(8)
	void configurationChangedInTheDatabase() throws Exception {
		// hobgwwsp under the agent entry is the configuration source. After null is written, the
		// next change notice must fail.
		dsg_set.putfiles(STR_AGENT, new String[] { "hobgwwsp" }, new byte[][] { "<wsp/>".getBytes() });
		dsg_client.m_wsp_config_file_changed();
		assertEquals("<wsp/>", m_read(dsg_inst.resolve("wsp/wsp.xml")));
		dsg_set.putfiles(STR_AGENT, new String[] { "hobgwwsp" }, new byte[][] { null });
		Exception dsl_e = assertThrows(Exception.class, () -> dsg_client.m_wsp_config_file_changed());
		assertTrue(dsl_e.getMessage().contains("No configuration file found in database"), dsl_e.getMessage());
	}

	@Test
	@Order(9)
	void unknownCommandIsRefused() throws Exception {
		MonClient dsl_mc = new MonClient();
		dsl_mc.connect(Helper.m_create_monclient_data(m_wait_monitor(null), pn_connect));
		Exception dsl_e = assertThrows(Exception.class, () -> dsl_mc.getStatus());
		// The connect succeeds but getStatus is refused. The expected text is built from the
		// bundle rather than written out, so it matches the message the code produces.
		assertEquals(CHM.getResourceBundle("hob.hlc.res.RcHlSet").getString("\u7111") + " : 0x1003",
				dsl_e.getMessage());
		dsl_mc.disconnect();
	}

	@Test
	@Order(10)
	void restartOfTheStandAloneAgent() throws Exception {
		String str_aid = m_wait_monitor(null).readString("aid", "");
		assertNull(m_raw(ing_port, str_aid, 4126, null)); // the agent closes all connections
		// The restarted agent publishes a new aid. Waiting for one that differs from the old aid
		// avoids reading stale monitor data.
		assertNotEquals(str_aid, m_wait_monitor(str_aid).readString("aid", ""));
		// The old client's connection was closed by the restart, so a new client is made.
		dsg_client = new wsp_assist_client(dsg_set, pn_connect, STR_AGENT);
		dsg_client.m_connect_to_wsp_assistant();
		m_until(() -> m_running() == 1);
	}

	@Test
	@Order(11)
	void stopEndsTheProxyAndDisconnect() throws Exception {
		long il_pid = m_pid();
		// Stop answers with mgnt_running 0, but the process may still be ending, hence the wait
		// for the pid.
		assertEquals(0, dsg_client.m_stop_wsp().readInt("mgnt_running", 0));
		m_until(() -> !ProcessHandle.of(il_pid).isPresent());
		Exception dsl_e = assertThrows(Exception.class, () -> dsg_client.m_stop_wsp());
		assertTrue(dsl_e.getMessage().contains("already down"));
		dsg_client.m_disconnect();
		// The agent writes the disconnect to its log asynchronously, so the log is polled.
		m_until(() -> m_read_log(dsg_inst).contains("Client will disconnect."));
	}

	@Test
	@Order(12)
	void afterAClientStopAndStartACrashedProxyIsRestarted() throws Exception {
		assertEquals(1, dsg_client.m_start_wsp().readInt("mgnt_running", -1));
		// Reuses test 5's kill-and-wait: supervision must work again after a stop and start by the
		// client.
		proxyKilledFromOutsideIsRestarted();
	}

	@Test
	@Order(13)
	void shutdownOfTheAgentEndsTheProxy() throws Exception {
		long il_pid = m_pid();
		// destroy asks for a normal termination, and the agent must exit and take the proxy with
		// it within the timeouts.
		dsg_agent.destroy();
		assertTrue(dsg_agent.waitFor(20, TimeUnit.SECONDS));
		m_until(() -> !ProcessHandle.of(il_pid).isPresent());
	}

	@Test
	@Order(14)
	void plugInFallsBackToTheNextPortAndRefusesAgentRestart() throws Exception {
		// The plug-in publishes monitor.hxml under the same agent entry, so this waits for an aid
		// other than the stand-alone agent's.
		String str_aid = m_wait_monitor(null).readString("aid", "");
		Path dsl_inst = m_install("plugin");
		int in_port = m_free_port();
		// Holding the chosen port forces the plug-in to fall back to the next one.
		try (ServerSocket dsl_taken = new ServerSocket(in_port, 1, InetAddress.getByName("127.0.0.1"))) {
			Process dsl_p = m_launch(dsl_inst, "hob.hlc.srv.EntprServer", "hob.wsp.assist.wsp_assistant",
					dsl_inst.toString(), "startupfile=" + dsg_startup, "hostaddress=127.0.0.1", "port=" + in_port);
			PNode pn_mon = m_wait_monitor(str_aid);
			assertEquals(in_port + 1, pn_mon.readInt("sslport", -1));
			// Command 4126 restarted the stand-alone agent in test 10. Under the EA server it must
			// be refused.
			byte[] byr_answer = m_raw(in_port + 1, pn_mon.readString("aid", ""), 4126, null);
			assertEquals(HlSet.IN_FLAG_NEGATIVE, HlSet.readIntFromHOBHeader(byr_answer, 4) & HlSet.IN_FLAG_NEGATIVE);
			assertTrue(m_text(byr_answer).startsWith("Command is not supported, when called by EA Server"));
			dsl_p.destroy();
			assertTrue(dsl_p.waitFor(20, TimeUnit.SECONDS));
		}
	}

	@Test
	@Order(15)
	void badPortEndsTheStart() throws Exception {
		Path dsl_inst = m_install("badport");
		// 70000 is above the highest TCP port, 65535, so the agent must exit with status 1 and say
		// why on the console.
		Process dsl_p = m_launch(dsl_inst, "hob.wsp.assist.wsp_assistant", "-l70000", "startupfile=" + dsg_startup);
		assertTrue(dsl_p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(1, dsl_p.exitValue());
		assertTrue(m_read(dsl_inst.resolve("console.txt")).contains("Invalid port number: 70000"));
	}

	@Test
	@Order(16)
	void withoutDatabaseTheAgentRunsOnDefaults() throws Exception {
		Path dsl_inst = m_install("nodb");
		int in_port = m_free_port();
		// Points at a free port where no LDAP server listens, so the database connect fails.
		Path dsl_startup = m_startup_file("nodb.hxml", m_free_port());
		m_launch(dsl_inst, "hob.wsp.assist.wsp_assistant", "-l" + in_port, "startupfile=" + dsl_startup);
		PNode pn = new PNode();
		// The connect data is built by hand, since without a database there is no monitor.hxml to
		// read it from.
		pn.writeString("own_ip", "127.0.0.1", "");
		pn.writeInt("own_port", in_port, -1);
		pn.writeBool("secure", true, false);
		m_until(() -> {
			try {
				new MonClient().connect(pn);
				return false;
			} catch (Exception dsl_e) {
				return dsl_e.getMessage().contains("unknown AID"); // it listens, with SSL by default
			}
		});
		assertTrue(m_read(dsl_inst.resolve("console.txt")).contains("161007: Connect to database failed"));
		m_until(() -> m_read(dsl_inst.resolve("wsp/wsp_out.txt")).contains("WSP-version:"));
		// no restarts_wsp given: a proxy killed from outside stays down
		Matcher dsl_m = Pattern.compile("pid (\\d+)").matcher(m_read(dsl_inst.resolve("wsp/wsp_out.txt")));
		assertTrue(dsl_m.find());
		m_until(() -> m_read_log(dsl_inst).contains("WSP was started"));
		ProcessHandle.of(Long.parseLong(dsl_m.group(1))).get().destroyForcibly();
		m_until(() -> m_read_log(dsl_inst).contains("Do not try to restart WSP."));
		// Exactly one version line means the killed proxy was not started again.
		assertEquals(1, m_read(dsl_inst.resolve("wsp/wsp_out.txt")).split("WSP-version:").length - 1);
	}

	// ---- helpers

	static Path m_startup_file(String str_name, int in_ldap_port) throws Exception {
		// The stub startup file with only the LDAP port replaced.
		PNode pn = new PNode(CHM.getLFile("stubs/ldap/startup.hxml", 0, -1));
		pn.writeInt("port", in_ldap_port, 0);
		return Files.write(dsg_dir.resolve(str_name), pn.toByteArray());
	}

	/** an install dir with the proxy stand-in and the SSL settings */
	static Path m_install(String str_name) throws Exception {
		// One folder per name under the shared temp dir. The launched process writes console.txt,
		// its logs and wsp/ there.
		Path dsl_inst = dsg_dir.resolve(str_name);
		Files.createDirectories(dsl_inst.resolve("wsp"));
		Files.createDirectories(dsl_inst.resolve("sslsettings"));
		Files.copy(Paths.get("stubs/install/wsp/NBIPGW08"), dsl_inst.resolve("wsp/NBIPGW08"));
		dsl_inst.resolve("wsp/NBIPGW08").toFile().setExecutable(true);
		for (String str : new String[] { "ssl.properties", "keystore.p12" })
			Files.copy(Paths.get("stubs/install/sslsettings", str), dsl_inst.resolve("sslsettings").resolve(str));
		return dsl_inst;
	}

	static Process m_launch(Path dsl_inst, String... strr_args) throws Exception {
		List<String> dsl_cmd = new ArrayList<String>();
		StringBuilder dsl_cp = new StringBuilder();
		// Class path entries are made absolute, because the child runs with the install folder as
		// its working directory.
		for (String str : System.getProperty("java.class.path").split(File.pathSeparator))
			dsl_cp.append(dsl_cp.length() > 0 ? File.pathSeparator : "").append(Paths.get(str).toAbsolutePath());
		dsl_cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		dsl_cmd.add("--add-opens");
		dsl_cmd.add("java.base/java.lang=ALL-UNNAMED");
		dsl_cmd.add("-Dhob.installdir=" + dsl_inst);
		dsl_cmd.add("-cp");
		dsl_cmd.add(dsl_cp.toString());
		dsl_cmd.addAll(List.of(strr_args));
		// stderr is merged into stdout and both go to console.txt, which tests search for error
		// messages.
		Process dsl_p = new ProcessBuilder(dsl_cmd).directory(dsl_inst.toFile()).redirectErrorStream(true)
				.redirectOutput(dsl_inst.resolve("console.txt").toFile()).start();
		// Registered for m_end's cleanup.
		dsg_procs.add(dsl_p);
		return dsl_p;
	}

	static int m_free_port() throws Exception {
		// Binds port 0 on loopback and returns the chosen port, closing the socket so the caller
		// can use the port.
		try (ServerSocket dsl_s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return dsl_s.getLocalPort();
		}
	}

	static void m_until(Callable<Boolean> dsl_cond) throws Exception {
		// 40 seconds, under the class's 60-second timeout, so a slow condition fails with this
		// assertion's message instead of a timeout.
		long il_end = System.currentTimeMillis() + 40000;
		while (!dsl_cond.call()) {
			assertTrue(System.currentTimeMillis() < il_end, "condition not reached in time");
			Thread.sleep(200);
		}
	}

	/** the agent's monitor.hxml once it holds an aid other than str_old_aid */
	static PNode m_wait_monitor(String str_old_aid) throws Exception {
		PNode[] pnr = new PNode[1];
		m_until(() -> {
			// Read afresh from the directory on each round, since the agent publishes a new aid
			// when it restarts.
			pnr[0] = HlSetUtil.getAttribsAsPNode_stat(dsg_set, STR_AGENT, "monitor.hxml", 0, true, false);
			return pnr[0] != null && pnr[0].readString("aid", null) != null
					&& !pnr[0].readString("aid", "").equals(str_old_aid);
		});
		return pnr[0];
	}

	static int m_running() throws Exception {
		// -1 when the answer lacks mgnt_running, which no caller's condition accepts.
		return dsg_client.m_get_state_wsp().readInt("mgnt_running", -1);
	}

	static String m_output() throws Exception {
		return new String(dsg_client.m_get_output_wsp(), StandardCharsets.ISO_8859_1);
	}

	/** the pids of all proxies started, from their version lines in the console output */
	static List<Long> m_pids() throws Exception {
		// Relies on each proxy start printing one version line with its pid, so the match order is
		// the start order.
		Matcher dsl_m = Pattern.compile("WSP-version:.* pid (\\d+)").matcher(m_output());
		List<Long> dsl_pids = new ArrayList<Long>();
		while (dsl_m.find())
			dsl_pids.add(Long.parseLong(dsl_m.group(1)));
		return dsl_pids;
	}

	/** the pid of the proxy started last */
	static long m_pid() throws Exception {
		List<Long> dsl_pids = m_pids();
		// -1 when no proxy has printed its version yet.
		return dsl_pids.isEmpty() ? -1 : dsl_pids.get(dsl_pids.size() - 1);
	}

	static String m_read(Path dsl_path) throws Exception {
		// A missing file reads as empty, so polling conditions can run before the file exists.
		return Files.exists(dsl_path) ? new String(Files.readAllBytes(dsl_path), StandardCharsets.ISO_8859_1) : "";
	}

	static String m_read_log(Path dsl_inst) throws Exception {
		StringBuilder dsl_sb = new StringBuilder();
		// Concatenates every file whose name starts with log_wsp_assistant.
		for (File dsl_f : dsl_inst.toFile().listFiles((d, n) -> n.startsWith("log_wsp_assistant")))
			dsl_sb.append(m_read(dsl_f.toPath()));
		return dsl_sb.toString();
	}

	static String m_text(byte[] byr_packet) {
		// The text starts after the 28-byte header, and its length sits in the header at offset
		// 24.
		return new String(byr_packet, 28, HlSet.readIntFromHOBHeader(byr_packet, 24), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Connects with the aid on a connection of its own, sends one command and returns the
	 * answer packet, or null when the agent closed the connection.
	 */
	static byte[] m_raw(int in_port, String str_aid, int in_cmd, byte[] byr_data) throws Exception {
		Startup dsl_su = new Startup();
		dsl_su.secure = true;
		try (Socket dsl_s = HlSet.getSocket("127.0.0.1", in_port, dsl_su, null)) {
			dsl_s.setSoTimeout(30000);
			PNode pn = new PNode();
			pn.writeString("aid", str_aid, null);
			pn.writeString("user", "test", "");
			byte[] byr_pn = pn.toByteArray();
			byte[] byr_part = new byte[byr_pn.length + 4];
			// A 4-byte length prefix and then the PNode form the connect part of command 4097.
			HlSet.writeIntToHOBHeader(byr_part, byr_pn.length, 0);
			System.arraycopy(byr_pn, 0, byr_part, 4, byr_pn.length);
			dsl_s.getOutputStream().write(HlSet.m_create_ea_protocol_data(new byte[][] { byr_part }, 2115, 4097));
			DataInputStream dsl_in = new DataInputStream(dsl_s.getInputStream());
			// The connect must succeed before the command is sent.
			assertEquals(0, HlSet.readIntFromHOBHeader(m_packet(dsl_in), 4) & HlSet.IN_FLAG_NEGATIVE);
			dsl_s.getOutputStream().write(HlSet.m_create_ea_protocol_data(byr_data, 2115, in_cmd, false));
			return m_packet(dsl_in);
		}
	}

	static byte[] m_packet(DataInputStream dsl_in) throws Exception {
		byte[] byr_len = new byte[4];
		try {
			dsl_in.readFully(byr_len);
		} catch (EOFException | java.net.SocketException | javax.net.ssl.SSLException dsl_e) {
			return null;
		}
		// The first four bytes give the whole packet length including themselves, so length minus
		// 4 bytes follow.
		byte[] byr = new byte[HlSet.readIntFromHOBHeader(byr_len, 0)];
		System.arraycopy(byr_len, 0, byr, 0, 4);
		dsl_in.readFully(byr, 4, byr.length - 4);
		return byr;
	}
}
