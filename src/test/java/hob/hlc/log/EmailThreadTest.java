package hob.hlc.log;

import static org.junit.jupiter.api.Assertions.*;

import hob.tools.PNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

/** Mail of log entries to an SMTP server on 127.0.0.1:25 (EmailThread's fixed port). */
@Timeout(30)
class EmailThreadTest {

	static GreenMail smtp;

	/**
	 * The field is not static, so each test gets its own folder and mail0.txt holds only that
	 * test's entries.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void start() {
		// The assertions look for English texts in the mail body and in the log file.
		Locale.setDefault(Locale.ENGLISH);
		smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
	}

	@AfterAll
	static void stop() {
		smtp.stop();
	}

	@BeforeEach
	void clear() throws Exception {
		smtp.purgeEmailFromAllMailboxes();
	}

	LogFile logFile(String sServer, String sBackup, String sTo) {
		PNode pn = new PNode();
		pn.writeString("dir", dir.toString(), ".");
		pn.writeString("name", "mail", "logfilename");
		pn.writeInt("pattern_email", 1, 0); // level 0 only
		pn.writeString("mailSMTPServerAdr", sServer, "");
		pn.writeString("mailSMTPServerAdrBak", sBackup, "");
		pn.writeString("mailfrom", "Log <log@example.org>", "");
		pn.writeString("mailto", sTo, "");
		pn.writeString("mailsubject", "Log entry", "");
		LogFile lf = new LogFile();
		assertTrue(lf.initialize(pn, "Date/Time\tAction\tOwner\tSubowner\tComment"));
		lf.initEmail(pn);
		return lf;
	}

	@Test
	void mailsTheChosenLevels() throws Exception {
		LogFile lf = logFile("127.0.0.1", "", "ops@example.org");
		lf.writeLog(1, "\tagent", "not mailed");
		lf.writeLog(0, "\tagent", "Z");
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		// This short wait lets a wrongly mailed level-1 entry arrive as well before the count is
		// checked.
		Thread.sleep(300);
		MimeMessage[] msgs = smtp.getReceivedMessages();
		assertEquals(1, msgs.length);
		assertEquals("Log entry", msgs[0].getSubject());
		assertEquals("ops@example.org", msgs[0].getAllRecipients()[0].toString());
		String sBody = GreenMailUtil.getBody(msgs[0]);
		assertTrue(sBody.contains("Error"), sBody);
		// a one-character last column is mailed too
		assertTrue(sBody.contains("<P>Z</FONT>"), sBody);
	}

	@Test
	void backupServerIsTakenWhenTheFirstFails() throws Exception {
		// nothing listens on the IPv6 loopback's port 25
		LogFile lf = logFile("::1", "127.0.0.1", "ops@example.org");
		lf.writeLog(0, "\tagent", "via backup");
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains("via backup"));
		// later mails try the working server first; the failure is in the log
		for (int i = 0; i < 50 && !"127.0.0.1".equals(lf.sEmailSMTPServerAdr); i++)
			Thread.sleep(100);
		// sEmailSMTPServerAdr now holds the backup address, and the loop above waits for it
		// because the change can show after the mail has arrived; the test's log file also records
		// an Email entry for the failure.
		assertEquals("127.0.0.1", lf.sEmailSMTPServerAdr);
		assertTrue(new String(Files.readAllBytes(dir.resolve("mail0.txt"))).contains("\tEmail\t"));
	}

	@Test
	void noRecipientTurnsMailOff() throws Exception {
		LogFile lf = logFile("127.0.0.1", "", "");
		lf.writeLog(0, "\tagent", "not mailed");
		// The full 1.5 seconds pass here, since no mail should come at all.
		assertFalse(smtp.waitForIncomingEmail(1500, 1));
		assertTrue(new String(Files.readAllBytes(dir.resolve("mail0.txt")))
			.contains("Initialization of sending emails failed with -3"));
	}

	@Test
	void blindCopyIsMailedAndEachConnectionClosed() throws Exception {
		LogFile lf = logFile("127.0.0.1", "", "ops@example.org");
		// The thread is built directly from the LogFile, both servers, the sender, the To address,
		// a null argument, the blind-copy address, the subject and one tab-separated entry.
		EmailThread et = new EmailThread(lf, "127.0.0.1", "", "log@example.org", "ops@example.org", null,
			"audit@example.org", "Log entry", "\n20260101000000\tError\t\tagent\tblind");
		et.start();
		// The thread is joined so that its sending has ended before the mail count is awaited.
		et.join(10000);
		// one copy for the To address and one for the blind copy
		assertTrue(smtp.waitForIncomingEmail(5000, 2));
		// GreenMail's thread for a connection ends once the client has closed it
		for (int i = 0; i < 50 && connections() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, connections());
	}

	static long connections() {
		// Counts GreenMail's connection threads, which are recognised by the client address in
		// their names; a count of zero means the client closed each SMTP connection.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().contains("<-/127.0.0.1:")).count();
	}
}
