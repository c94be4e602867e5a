/*
 * Runs MonClient against an EaMonitor started in a temporary installation folder on loopback
 * addresses, or against small hand-written socket servers, and checks the answer to each monitor
 * command. start writes easerver/easerver.hxml with aid 4711, a log header and any extra settings,
 * then starts the monitor. conn builds the connect record with the monitor's port, and connected
 * opens mc with it. The fields mon and mc hold what the current test opened, so end can close both
 * even after a failure, once it has disposed any address dialog left open. Error messages are
 * compared with texts from the RcHlSet resource bundle.
 */
package hob.hlc.util;

import static org.junit.jupiter.api.Assertions.*;

import hob.hlc.HlSet;
import hob.hlc.ReceivingDataListener;
import hob.hlc.admin.JDlgSelRoot;
import hob.hlc.srv.EaMonitor;
import hob.tools.CHM;
import hob.tools.PNode;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * MonClient against the EA server's monitor port (stand-in EaMonitor) on 127.0.0.x, with the real
 * LogFile behind it.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MonClientMonitorTest {

	@TempDir
	Path dirInst;

	EaMonitor mon;
	MonClient mc;
	ResourceBundle res = CHM.getResourceBundle("hob.hlc.res.RcHlSet", null);

	/** A collecting listener: each answer (or exception) goes into the queue. */
	static class Rdl implements ReceivingDataListener {
		/**
		 * Holds at most ten answers; add throws once more than ten are left unread.
		 */
		BlockingQueue<Object> q = new ArrayBlockingQueue<Object>(10);
		/**
		 * A null answer is queued as the string null, because the queue takes no null.
		 */
		public void dataReceived(byte[] byr) { q.add(byr == null ? "null" : byr); }
		public void exceptionOccured(Exception e) { q.add(e); }
		public void setMaximum(int i) { }
		public boolean setProgress(int i) { return true; }
		/**
		 * Waits up to 10 seconds for the next answer and fails on an exception, the string null or
		 * no answer; otherwise it parses the bytes as a PNode.
		 */
		PNode next() throws Exception {
			Object o = q.poll(10, TimeUnit.SECONDS);
			assertTrue(o instanceof byte[], "answer: " + o);
			return new PNode((byte[]) o);
		}
	}

	EaMonitor start(String sSett) throws Exception {
		Files.createDirectories(dirInst.resolve("easerver"));
		// The header's tabs are written as backslash-t escapes; getLogHeader returns them as real
		// tab characters in logHeaderTimeAndLines.
		Files.write(dirInst.resolve("easerver/easerver.hxml"), ("aid=4711\nheader=Time\\tLevel\\tClient\\tComponent\\tMessage\n" + sSett).getBytes());
		mon = new EaMonitor(dirInst.toString());
		mon.m_start();
		return mon;
	}

	PNode conn(String sIp, String sAid) {
		PNode pn = new PNode();
		pn.writeString("own_ip", sIp, "");
		// The port comes from the running monitor, so start must run before conn.
		pn.writeInt("own_port", mon.m_get_port(), -1);
		pn.writeString("aid", sAid, null);
		pn.writeString("user", "tester", "");
		return pn;
	}

	MonClient connected() throws Exception {
		mc = new MonClient();
		mc.connect(conn("127.0.0.1", "4711"));
		return mc;
	}

	@AfterEach
	void end() {
		// a dialog left open would keep connect (and its lock) for ever
		for (Window w : Window.getWindows())
			if (w instanceof JDlgSelRoot)
				w.dispose();
		// Errors from disconnect are ignored, so the monitor is still stopped.
		try {
			if (mc != null)
				mc.disconnect();
		} catch (Exception e) {
		}
		if (mon != null)
			mon.m_stop();
	}

	@Test
	void connectStatusDisconnect() throws Exception {
		start("name=EA Test\n");
		mc = new MonClient();
		PNode pnRet = mc.connect(conn("127.0.0.1", "4711"));
		assertEquals("EA Test", pnRet.readString("name", null));
		// ishostip reports the address the client connected from.
		assertEquals("127.0.0.1", pnRet.readString("ishostip", null));
		PNode pnSt = mc.getStatus();
		assertEquals(mon.m_get_port(), pnSt.readInt("own_port", -1));
		// Exactly one client, the one just connected, whose entry ends with the user name tester.
		assertEquals(1, pnSt.getNode("clients").getNodeCount());
		assertTrue(pnSt.getNode("clients").getNode("0").readString("client", "").endsWith("tester"));
		// the address command 93 hands out
		PNode pnMon = new PNode(Files.readAllBytes(dirInst.resolve("portal.db/monitor.hxml")));
		assertEquals(mon.m_get_port(), pnMon.readInt("own_port", -1));
		// After the disconnect a new client again sees a single client, so the old entry was
		// removed.
		mc.disconnect();
		MonClient mc2 = new MonClient();
		mc2.connect(conn("127.0.0.1", "4711"));
		assertEquals(1, mc2.getStatus().getNode("clients").getNodeCount());
		mc2.disconnect();
	}

	@Test
	void wrongAidGivesResourceText() throws Exception {
		start("");
		Exception e = assertThrows(Exception.class, () -> new MonClient().connect(conn("127.0.0.1", "1")));
		// The message is the resource text followed by the server's reason.
		assertEquals(res.getString("\u7104") + " : unknown AID", e.getMessage());
	}

	@Test
	void logHeaderTimeAndLines() throws Exception {
		start("");
		connected();
		// The header is decoded as ISO-8859-1 and must equal the tab-separated columns that start
		// wrote.
		assertEquals("Time\tLevel\tClient\tComponent\tMessage", new String(mc.getLogHeader(), "8859_1"));
		String sTime = mc.getServerTime();
		assertTrue(sTime.matches("\\d{14}"), sTime);
		Rdl rdl = new Rdl();
		PNode pnReq = new PNode();
		pnReq.writeString("start", "0", null);
		// Start 0 asks for the log from its beginning. The answer arrives through the listener,
		// not as a return value.
		mc.getLogFileNew(pnReq, rdl);
		String sLog = new String((byte[]) rdl.q.poll(10, TimeUnit.SECONDS), "8859_1");
		assertTrue(sLog.contains("Monitor started on 127.0.0.1:" + mon.m_get_port()), sLog);
		assertTrue(sLog.contains("tester\tSuccessful connection."), sLog);
	}

	@Test
	void meteringFilesAndActual() throws Exception {
		start("");
		connected();
		mc.getStatus();
		Rdl rdl = new Rdl();
		mc.getMeteringActual(new PNode(), rdl);
		// The actual figures after this getStatus are one connect, one client and three commands.
		PNode pnAct = rdl.next();
		assertEquals(1, pnAct.readInt("connects", 0));
		assertEquals(1, pnAct.readInt("clients", 0));
		assertEquals(3, pnAct.readInt("commands", 0));
		String sDay = new SimpleDateFormat("yyyyMMdd").format(new Date());
		PNode pnPeriod = new PNode();
		pnPeriod.writeString("start", sDay, null);
		pnPeriod.writeString("end", sDay, null);
		mc.getMeteringFiles(pnPeriod, rdl);
		PNode pnFiles = rdl.next();
		assertEquals(1, pnFiles.getNodeCount());
		// The day's metering file already counts 4 commands, one more than the actual figures read
		// before.
		assertEquals(4, pnFiles.getNode(sDay).readInt("commands", 0));
		// An end earlier than the start day yields no files.
		pnPeriod.writeString("end", "20000101", null);
		mc.getMeteringFiles(pnPeriod, rdl);
		assertEquals(0, rdl.next().getNodeCount());
	}

	@Test
	void boughtLicencesAndCurrencies() throws Exception {
		start("");
		connected();
		PNode pnBought = new PNode();
		pnBought.writeInt("monitor", 1, 0);
		// putBoughtLic returns the stored totals. The second putBoughtCurr adds 5 to the 5 from
		// the first, giving 10.
		assertEquals(1, mc.putBoughtLic(pnBought).readInt("monitor", 0));
		PNode pnCurr = new PNode();
		pnCurr.writeInt("EUR", 5, 0);
		mc.putBoughtCurr(pnCurr);
		assertEquals(10, mc.putBoughtCurr(pnCurr).readInt("EUR", 0));
		Rdl rdl = new Rdl();
		mc.getMeteringLicences(new PNode(), rdl);
		PNode pnLic = rdl.next().getNode("monitor");
		assertEquals(1, pnLic.readInt("bought", 0));
		assertEquals(1, pnLic.readInt("used", 0));
		// The currency totals are written to portal.db/licences.hxml.
		assertTrue(new String(Files.readAllBytes(dirInst.resolve("portal.db/licences.hxml"))).contains("EUR=10"));
	}

	@Test
	void reloadReadsSettings() throws Exception {
		start("name=EA One\n");
		connected();
		Files.write(dirInst.resolve("easerver/easerver.hxml"), "aid=4711\nname=EA Two\n".getBytes());
		Files.createDirectories(dirInst.resolve("portal.db"));
		// g.hxml points the log folder at other. Backslashes are doubled so a Windows path
		// survives the file's escaping.
		Files.write(dirInst.resolve("portal.db/g.hxml"), ("dir=" + dirInst.resolve("other").toString().replace("\\", "\\\\") + "\n").getBytes());
		// reload makes the server read both files again: the new name shows in the status, and the
		// log line lands in the new folder.
		mc.reload(null);
		assertEquals("EA Two", mc.getStatus().readString("name", null));
		assertTrue(Files.readString(dirInst.resolve("other/easerver0.txt")).contains("Settings reloaded."));
	}

	@Test
	void stopEndsServer() throws Exception {
		start("");
		connected().stopEAServer();
		File dsl_mon_file = new File(dirInst.toFile(), "portal.db/monitor.hxml");
		// Polls up to 200 times at 50 ms for the monitor to stop and remove monitor.hxml.
		for (int i = 0; i < 200 && (mon.m_is_running() || dsl_mon_file.exists()); i++)
			Thread.sleep(50);
		assertFalse(mon.m_is_running());
		assertFalse(dsl_mon_file.exists());
		// With the server gone, a new connect fails.
		assertThrows(Exception.class, () -> new MonClient().connect(conn("127.0.0.1", "4711")));
	}

	@Test
	void checkAnsweredByClient() throws Exception {
		start("checkinterval=1\n");
		connected();
		// With checkinterval=1, a wait of 2.5 seconds leaves time for at least one check that the
		// client answers.
		Thread.sleep(2500);
		assertTrue(mc.getStatus().getNode("clients").getNode("0").readInt("checks", 0) >= 1);
	}

	@Test
	void oldServerVersionRefused() throws Exception {
		start("version=1300\n");
		Exception e = assertThrows(Exception.class, () -> new MonClient().connect(conn("127.0.0.1", "4711")));
		// A server reporting version 1300 is refused, and the message starts with the resource
		// text.
		assertTrue(e.getMessage().startsWith(res.getString("\u7115")), e.getMessage());
	}

	@Test
	void wrongCommandEchoed() throws Exception {
		start("");
		connected();
		Exception e = null;
		// the log answer is still on its way when the reload is sent: it answers the wrong request.
		// Both answers race for MonClient's one receive slot; a slow waiter may see the later one.
		for (int i = 0; i < 5 && e == null; i++) {
			// Holding mc's monitor keeps the receiver thread from delivering the log answer before
			// reload is sent. The loop tries up to five times because the race can go the other
			// way.
			synchronized (mc) {
				mc.getLogFileNew(new PNode(), new Rdl());
				try {
					mc.reload(null);
				} catch (Exception ex) {
					e = ex;
				}
			}
		}
		// The resource text is followed by the two command numbers involved.
		assertEquals(res.getString("\u7111") + "4101/4104", e.getMessage());
	}

	@Test
	void serverGoneMidRequest() throws Exception {
		start("");
		connected();
		// stopEAServer runs inside the lock, and the next getStatus must then fail rather than
		// wait; the preemptive 10 second limit turns a hang into a failure.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			synchronized (mc) {
				mc.stopEAServer();
				assertThrows(Exception.class, () -> mc.getStatus());
			}
		});
	}

	/** connects mc to a fake server on 127.0.0.1 and returns the client's receiver thread */
	Thread m_connect_fake(ServerSocket dsl_srv) throws Exception {
		PNode pn = new PNode();
		pn.writeString("own_ip", "127.0.0.1", "");
		pn.writeInt("own_port", dsl_srv.getLocalPort(), -1);
		mc = new MonClient();
		mc.connect(pn);
		// The receiver thread is a private field, so reflection reads it for tests that watch its
		// state.
		Field dsl_f = MonClient.class.getDeclaredField("dsg_recv_thread");
		dsl_f.setAccessible(true);
		return (Thread) dsl_f.get(mc);
	}

	@Test
	void reconnectOnTheSameClient() throws Exception {
		// a server answering each request with its command that leaves the closing to the client; the
		// connect on its second connection is answered only once the old receiver thread has ended
		// and the client still waits
		ServerSocket dsl_srv = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread dsl_test = Thread.currentThread();
		Thread[] dsr_old = new Thread[1];
		new Thread(() -> {
			// Each request starts with a 24-byte header whose first int is the total length, so
			// the rest of the request is skipped. The int at offset 20 is echoed as the command of
			// the answer.
			byte[] byr = new byte[24];
			for (int i = 0; i < 2; i++) {
				try (Socket dsl_so = dsl_srv.accept()) {
					DataInputStream dsl_in = new DataInputStream(dsl_so.getInputStream());
					for (int j = 0;; j++) {
						dsl_in.readFully(byr);
						dsl_in.skipBytes(HlSet.readIntFromHOBHeader(byr, 0) - 24);
						// On the second connection, the first answer is held back until the old
						// receiver thread has ended and the test thread is waiting.
						while (i == 1 && j == 0 && (dsr_old[0].isAlive() || dsl_test.getState() != Thread.State.WAITING))
							Thread.sleep(10);
						dsl_so.getOutputStream().write(HlSet.m_create_ea_protocol_data("20250101120000", "8859_1", 1408, HlSet.readIntFromHOBHeader(byr, 20), false));
					}
				} catch (Exception e) {
				}
			}
		}).start();
		// Closing the server socket at the end makes the helper thread's accept fail, which ends
		// that thread.
		try (dsl_srv) {
			dsr_old[0] = m_connect_fake(dsl_srv);
			synchronized (mc) {
				// disconnect and then a new request on the same client, both under the lock: the
				// client must connect again and get the fixed time string back.
				mc.disconnect();
				assertEquals("20250101120000", mc.getServerTime());
			}
		}
	}

	@Test
	void failedSendIsReported() throws Exception {
		// a server that answers two requests and then, when the test says so, aborts the connection
		ServerSocket dsl_srv = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		CompletableFuture<Void> fAbort = new CompletableFuture<Void>();
		Thread dsl_t = new Thread(() -> {
			byte[] byr = new byte[24];
			try (Socket dsl_so = dsl_srv.accept()) {
				DataInputStream dsl_in = new DataInputStream(dsl_so.getInputStream());
				for (int j = 0; j < 2; j++) {
					dsl_in.readFully(byr);
					dsl_in.skipBytes(HlSet.readIntFromHOBHeader(byr, 0) - 24);
					dsl_so.getOutputStream().write(HlSet.m_create_ea_protocol_data("20250101120000", "8859_1", 1408, HlSet.readIntFromHOBHeader(byr, 20), false));
				}
				fAbort.get();
				// Linger 0 makes the socket's close send a reset instead of an orderly end.
				dsl_so.setSoLinger(true, 0);
			} catch (Exception e) {
			}
		});
		dsl_t.start();
		try (dsl_srv) {
			Thread dsl_recv = m_connect_fake(dsl_srv);
			synchronized (mc) {
				assertEquals("20250101120000", mc.getServerTime());
				fAbort.complete(null);
				// the receiver has seen the reset and waits for the client; the next request cannot be sent
				while (dsl_recv.getState() != Thread.State.BLOCKED)
					Thread.sleep(10);
				// The failed send is reported with this resource text.
				Exception e = assertThrows(Exception.class, () -> mc.getServerTime());
				assertEquals(res.getString("\u7113"), e.getMessage());
			}
		}
		// Waits for the server thread, which ends once it has reset the connection.
		dsl_t.join();
	}

	@Test
	void ownIpChosenInDialog() throws Exception {
		// The address dialog needs a display.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		start("ip=127.0.0.2\n");
		assertEquals("127.0.0.2", pick("127.0.0.2").get(20, TimeUnit.SECONDS).readString("ishostip", null));
		CompletableFuture<PNode> fCancel = pick(null);
		Exception e = assertThrows(Exception.class, () -> fCancel.get(20, TimeUnit.SECONDS));
		// Cancelling the dialog makes connect fail with a message that contains 2081.
		assertTrue(e.getMessage().contains("2081"), e.getMessage());
	}

	/** connects with two addresses; in the dialog picks sIp, or cancels when null */
	CompletableFuture<PNode> pick(String sIp) throws Exception {
		mc = new MonClient();
		// connect blocks while its dialog is open, so it runs in another thread. Only the message
		// of the failure is passed on to the caller.
		CompletableFuture<PNode> f = CompletableFuture.supplyAsync(() -> {
			try {
				return mc.connect(conn("127.0.0.1,127.0.0.2", "4711"));
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			}
		});
		JDlgSelRoot dlg = null;
		// Looks for the showing dialog for up to 200 rounds of 50 ms, about 10 seconds.
		for (int i = 0; i < 200 && dlg == null; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDlgSelRoot && w.isShowing())
					dlg = (JDlgSelRoot) w;
			Thread.sleep(50);
		}
		assertNotNull(dlg);
		if (sIp == null) {
			LibSwingTest.click(find(dlg, UIManager.getString("OptionPane.cancelButtonText")));
			return f;
		}
		JList jl = (JList) find(dlg, JList.class);
		int iIdx = 0;
		// sIp must be in the list, or getElementAt runs past its end.
		while (!sIp.equals(jl.getModel().getElementAt(iIdx)))
			iIdx++;
		// Clicks inside that row's cell bounds, so the list selection really changes before OK is
		// pressed.
		LibSwingTest.click(jl, jl.getCellBounds(iIdx, iIdx), 0, 1);
		LibSwingTest.click(find(dlg, UIManager.getString("OptionPane.okButtonText")));
		return f;
	}

	/** the first component of the class, or the button with the text */
	static java.awt.Component find(java.awt.Container c, Object oWhat) {
		for (java.awt.Component k : c.getComponents()) {
			// A Class argument matches the first component of that type; anything else matches a
			// JButton whose text equals it, searched depth first. Unlike LibSwingTest.find,
			// buttons that are not showing also match.
			if (oWhat instanceof Class ? ((Class<?>) oWhat).isInstance(k) : k instanceof JButton && oWhat.equals(((JButton) k).getText()))
				return k;
			if (k instanceof java.awt.Container) {
				java.awt.Component r = find((java.awt.Container) k, oWhat);
				if (r != null)
					return r;
			}
		}
		return null;
	}
}
