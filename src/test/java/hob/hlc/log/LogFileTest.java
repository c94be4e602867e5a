/*
 * Tests of LogFile writing, rotation, the version-2 format, sending by UDP, reading back by period
 * and splitting lines into columns. Each test builds its settings with settings() in the temporary
 * directory, calls initialize, and then checks the files or datagrams that result. Settings are
 * written as value plus default through PNode.
 */
package hob.hlc.log;

import static org.junit.jupiter.api.Assertions.*;

import hob.hlc.util.Arrays;
import hob.tools.PNode;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(30)
class LogFileTest {

	/**
	 * Header passed to initialize; files written by these tests start with it followed by a
	 * newline, and readsBack compares getLogHeader against it.
	 */
	static final String HEAD = "Date/Time\tAction\tIP address\tOwner\tComment";

	@TempDir
	Path dir;

	@BeforeAll
	static void english() {
		Locale.setDefault(Locale.ENGLISH);
	}

	/**
	 * With name "app" and extension "txt" the files come out as app0.txt, app1.txt and so on, so
	 * the index sits between the name and the extension.
	 */
	PNode settings(String sName) {
		PNode pn = new PNode();
		pn.writeString("dir", dir.toString(), ".");
		pn.writeString("name", sName, "logfilename");
		pn.writeString("extension", "txt", ".txt");
		return pn;
	}

	String read(String sFile) throws Exception {
		// ISO 8859-1 maps every byte to one character, so the file's text compares one to one with
		// the written strings.
		return new String(Files.readAllBytes(dir.resolve(sFile)), "8859_1");
	}

	@Test
	void writesChosenLevelsAndRotates() throws Exception {
		PNode pn = settings("app");
		// 5 is binary 101, so only levels 0 and 2 are logged; writeLog returns null for a level
		// left out and the written line otherwise.
		pn.writeInt("pattern_log", 5, 15); // levels 0 and 2
		// The sizes below are checked against 64 * 1024 bytes; with logcount 2 only app0 and app1
		// may exist.
		pn.writeInt("loglength", 64, 512);
		pn.writeInt("logcount", 2, 3);
		LogFile lf = new LogFile();
		assertTrue(lf.initialize(pn, HEAD));
		assertNull(lf.writeLog(1, "\towner", "level one"));
		assertNotNull(lf.writeLog(0, "\towner", "level zero"));
		String sFirst = read("app0.txt");
		assertTrue(sFirst.startsWith(HEAD + "\n"));
		assertTrue(sFirst.contains("\t0\t\towner\tlevel zero"));
		assertFalse(sFirst.contains("level one"));

		// 140 lines of just over 1000 characters make about 140 000 bytes, more than two files of
		// 65 536, so the files rotate more than once and the oldest content is dropped.
		String sBig = "x".repeat(1000);
		for (int i = 0; i < 140; i++)
			lf.writeLog(2, "\towner", i + " " + sBig);
		assertTrue(new File(dir.toFile(), "app1.txt").length() > 64 * 1024);
		assertTrue(new File(dir.toFile(), "app0.txt").length() < 64 * 1024);
		assertFalse(new File(dir.toFile(), "app2.txt").exists());
		// the first lines went with the oldest file
		assertFalse(read("app1.txt").contains("level zero"));
		assertTrue(read("app0.txt").startsWith(HEAD));
	}

	@Test
	void version2WritesCodesAndMovesVersion1Files() throws Exception {
		// A version-1 file with the plain header and an "old" line is already there when
		// initialize runs.
		Files.write(dir.resolve("v0.txt"), (HEAD + "\n20260101000000\t0\told").getBytes());
		PNode pn = settings("v");
		// Version 2 writes LOG_IDENT_V2 and the given text as the header; the existing version-1
		// file is renamed to a name starting with "v0.txt.vers1_", and a fresh v0.txt is started.
		pn.writeInt("logversion", 2, 1);
		LogFile lf = new LogFile();
		assertTrue(lf.initialize(pn, "wspagent"));
		// The two numeric codes appear in the line as "140:3", after the level and before the
		// text.
		String sLine = lf.writeLog(2, 140, 3, "-2", null);
		assertTrue(sLine.endsWith("\t2\t140:3\t-2"));
		String sFile = read("v0.txt");
		assertTrue(sFile.startsWith(new String(Arrays.LOG_IDENT_V2) + "wspagent\n"));
		assertFalse(sFile.contains("old"));
		String[] psOld = dir.toFile().list((d, n) -> n.startsWith("v0.txt.vers1_"));
		assertEquals(1, psOld.length);
	}

	@Test
	void udpModeSendsEachLine() throws Exception {
		// Port 0 lets the system pick a free port, which is then written into the settings; the 5
		// s timeout keeps receive from waiting past the test.
		try (DatagramSocket ds = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			ds.setSoTimeout(5000);
			PNode pn = settings("u");
			// Mode 2 sends each line as a datagram and writes no file, which the last assertion
			// checks.
			pn.writeInt("logmode", 2, 1);
			pn.writeString("log_ip_udp", "127.0.0.1", "");
			pn.writeInt("log_port_udp", ds.getLocalPort(), -1);
			LogFile lf = new LogFile();
			assertTrue(lf.initialize(pn, HEAD));
			lf.writeLog(3, "\tudp", "over the wire");
			DatagramPacket dp = new DatagramPacket(new byte[2000], 2000);
			ds.receive(dp);
			String s = new String(dp.getData(), 0, dp.getLength(), "8859_1");
			assertTrue(s.startsWith("\n") && s.endsWith("\t3\t\tudp\tover the wire"), s);
			assertFalse(new File(dir.toFile(), "u0.txt").exists());
		}
	}

	@Test
	void readsBackByPeriodWithHeaderAndServerTime() throws Exception {
		Files.write(dir.resolve("r0.txt"), (HEAD
			+ "\n20260101000000\t0\t\tx\tfirst"
			+ "\n20260102000000\t1\t\tx\tsecond"
			+ "\n20260103000000\t2\t\tx\tthird").getBytes());
		PNode pn = settings("r");
		pn.writeBool("onlyread", true, false);
		LogFile lf = new LogFile();
		assertTrue(lf.initialize(pn, HEAD));
		assertEquals(HEAD, lf.getLogHeader());
		PNode pnPeriod = new PNode();
		// Start and end are the same moment, so only the line stamped exactly then is returned,
		// and both ends count as inclusive.
		pnPeriod.writeString("start", "20260102000000", "0");
		pnPeriod.writeString("end", "20260102000000", "0");
		// the end holds before any server time was reported, and after
		assertEquals("20260102000000\t1\t\tx\tsecond", lf.readLog(pnPeriod));
		assertTrue(lf.getServerTime().matches("\\d{14}"));
		assertEquals("20260102000000\t1\t\tx\tsecond", lf.readLog(pnPeriod));
		// A period node without start or end gives the lines from the first one on.
		assertTrue(lf.readLog(new PNode()).startsWith("20260101000000\t0"));
	}

	@Test
	void readOfMissingFilesGivesNothing() {
		PNode pn = settings("none");
		pn.writeBool("onlyread", true, false);
		LogFile lf = new LogFile();
		assertTrue(lf.initialize(pn, HEAD));
		// With a null period and no file present the result is the empty string, not null.
		assertEquals("", lf.readLog(null));
	}

	@Test
	void lastColumnOfOneCharacterIsKept() {
		// Empty columns between tabs are kept, the single-character last column "b" included; for
		// "a\t\t" only one empty token follows "a".
		assertEquals(java.util.Arrays.asList("a", "", "b"), LogFile.getAllTokens("a\t\tb"));
		assertEquals(java.util.Arrays.asList("a", ""), LogFile.getAllTokens("a\t\t"));
	}
}
