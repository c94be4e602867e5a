package hob.hlc.log;

import static org.junit.jupiter.api.Assertions.*;

import hob.hlc.ReceivingDataListener;
import hob.hlc.admin.JFrmLogView;
import hob.tools.CHM;
import hob.tools.PNode;

import java.awt.Component;
import java.awt.Frame;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** LogSat on a local log file (launcher 2), as the administration program starts it. */
@Timeout(60)
class LogSatTest {

	@TempDir
	Path dir;

	static String sHomeBefore = CHM.m_OurHome;

	@BeforeAll
	static void english() {
		Locale.setDefault(Locale.ENGLISH);
	}

	@AfterEach
	void home() {
		CHM.m_OurHome = sHomeBefore;
	}

	Hashtable<String, Object> params(String sName) {
		CHM.m_OurHome = dir.toString();
		Hashtable<String, Object> ht = new Hashtable<>();
		ht.put("launcher", Integer.valueOf(2));
		ht.put("dir", dir.toString());
		ht.put("name", sName);
		ht.put("preventsysexit", "Y");
		return ht;
	}

	/** a log file of that name in dir that already holds the line "before"; pn is its settings */
	LogFile logFile(PNode pn, String sName) {
		pn.writeString("dir", dir.toString(), ".");
		pn.writeString("name", sName, "logfilename");
		LogFile lf = new LogFile();
		assertTrue(lf.initialize(pn, "Date/Time\tLevel\tOwner\tSubowner\tMessage"));
		lf.writeLog(2, "\tagent", "before");
		return lf;
	}

	static int rows(JFrmLogView v) {
		for (Component c : Gui.all(v.getContentPane()))
			if (c instanceof JTable)
				return ((JTable) c).getRowCount();
		return -1;
	}

	@Test
	void showsLocalFileAndFollowsHotLines() throws Exception {
		LogFile lf = logFile(new PNode(), "view");
		lf.writeLog(3, "\tagent", "also before");

		Frame f = new Frame();
		// period dialog: all lines, hot log on
		Gui.answer("Show new lines as they are written (hot log)", "OK");
		assertEquals(1, new LogSat().cfg(f, null, null, null, null, params("view")));
		JFrmLogView v = Gui.window(JFrmLogView.class, 5000);
		assertNotNull(v);
		assertEquals("Log of " + dir + "/view0.txt", v.getTitle());
		for (int i = 0; i < 50 && rows(v) < 2; i++)
			Thread.sleep(100);
		assertEquals(2, rows(v));

		Thread.sleep(1100); // a newer modification time than the poll started with
		lf.writeLog(1, "\tagent", "hot line");
		for (int i = 0; i < 80 && rows(v) < 3; i++)
			Thread.sleep(100);
		assertEquals(3, rows(v));

		Gui.answer("Close");
		for (int i = 0; i < 50 && v.bActive; i++)
			Thread.sleep(100);
		assertFalse(v.bActive);
		assertFalse(v.isShowing());
		// the closed viewer's client stops polling the file
		assertEquals(0, polls());
		// the column widths and the period are kept for the next start
		PNode pnSett = new PNode(CHM.getLFile(dir.resolve("monsett.hxml").toString(), 0, -1));
		PNode pnOur = pnSett.getNode("PS").getNode("_" + (dir + "/view0.txt").replace('/', '_'));
		assertTrue(pnOur.readBool("hot", false));
		assertEquals(5, pnOur.readString("headwidth", "").split(",").length);
		f.dispose();
	}

	/** the hot log threads of MonClientFile still running after up to 5 s */
	static long polls() throws InterruptedException {
		long l = 1;
		for (int i = 0; i < 50 && l > 0; i++) {
			l = Thread.getAllStackTraces().values().stream().filter(pst -> java.util.Arrays.stream(pst)
				.anyMatch(st -> st.getClassName().equals(MonClientFile.class.getName()))).count();
			if (l > 0)
				Thread.sleep(100);
		}
		return l;
	}

	@Test
	void secondHotRequestTakesOverAndDisconnectEndsIt() throws Exception {
		PNode pn = new PNode();
		LogFile lf = logFile(pn, "hot");
		LogSat ls = new LogSat();
		ls.sCurrentLogFile = dir + "/hot0.txt";
		MonClientFile mc = new MonClientFile(ls);
		pn.writeString("extension", ".txt", "");
		assertNotNull(mc.connect(pn));
		StringBuffer sb = new StringBuffer();
		ReceivingDataListener rdl = new ReceivingDataListener() {
			public void dataReceived(byte[] pby) { sb.append(new String(pby)); }
			public void exceptionOccured(Exception e) {}
			public void setMaximum(int i) {}
			public boolean setProgress(int i) { return true; }
		};
		PNode pnHot = new PNode();
		pnHot.writeBool("hot", true, false);
		mc.getLogFileNew(pnHot, rdl);
		mc.getLogFileNew(pnHot, rdl);
		Thread.sleep(1100); // a newer modification time than the polls started with
		lf.writeLog(1, "\tagent", "hot line");
		Thread.sleep(4500); // two polls
		assertEquals(1, sb.toString().split("hot line", -1).length - 1, sb.toString());
		mc.disconnect();
		assertEquals(0, polls());
	}

	@Test
	void missingFileIsReported() throws Exception {
		Frame f = new Frame();
		Gui.answer("OK");
		assertEquals(-10, new LogSat().cfg(f, null, null, null, null, params("absent")));
		f.dispose();
	}
}
