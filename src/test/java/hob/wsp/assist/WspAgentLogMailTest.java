package hob.wsp.assist;

import static org.junit.jupiter.api.Assertions.*;

import hob.hlc.HlSet;
import hob.hlc.HlSetsvc;
import hob.hlc.ldapsrv.LDAPServer;
import hob.tools.CHM;
import hob.tools.PNode;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import jakarta.mail.internet.MimeMessage;

/** The stand-alone agent mails its own log entries when its log settings (g.hxml) ask for it. */
@Timeout(60)
class WspAgentLogMailTest {

	static final String AGENT = "cn=wspagent,ou=agents,dc=hob,dc=test";

	@TempDir
	Path inst;

	@Test
	void agentLogIsMailedAsItsSettingsSay() throws Exception {
		// the install folder: the proxy stand-in and the SSL settings
		try (Stream<Path> st = Files.walk(Paths.get("stubs/install"))) {
			for (Path p : (Iterable<Path>) st::iterator) {
				Path t = inst.resolve(Paths.get("stubs/install").relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		String sInstallBefore = CHM.m_InstallDir;
		CHM.m_InstallDir = inst + "/";
		InMemoryDirectoryServer srv = LDAPServer.start(0, -1, "stubs/ldap", null, null);
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		wsp_assistant agent = null;
		Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
		try {
			PNode pnStartup = new PNode(CHM.getLFile("stubs/ldap/startup.hxml", 0, -1));
			pnStartup.writeInt("port", srv.getListenPort("LDAP"), 0);
			Path pStartup = inst.resolve("startup.hxml");
			Files.write(pStartup, pnStartup.toByteArray());

			// the agent's log settings: messages (level 2) go by mail too
			PNode pnLog = new PNode();
			pnLog.writeInt("pattern_email", 4, 0);
			pnLog.writeString("mailSMTPServerAdr", "127.0.0.1", "");
			pnLog.writeString("mailfrom", "agent@example.org", "");
			pnLog.writeString("mailto", "ops@example.org", "");
			pnLog.writeString("mailsubject", "WSP Agent", "");
			HlSet[] hl = new HlSet[1];
			HlSetsvc.hConnect(null, null, null, pnStartup, hl);
			hl[0].putfiles(AGENT, new String[] { "g.hxml" }, new byte[][] { pnLog.toByteArray() });

			int iPort;
			try (ServerSocket ss = new ServerSocket(0)) {
				iPort = ss.getLocalPort();
			}
			agent = new wsp_assistant();
			agent.bo_stand_alone = true;
			agent.strr_args = new String[] { "-a127.0.0.1", "-l" + iPort, "startupfile=" + pStartup };
			agent.m_start(String.join(" ", agent.strr_args), null);

			// each entry is mailed by a thread of its own, so the mails may come in any order
			MimeMessage msgInit = null;
			for (int i = 0; i < 150 && msgInit == null; i++) {
				Thread.sleep(100);
				for (MimeMessage m : smtp.getReceivedMessages())
					if (GreenMailUtil.getBody(m).contains("Logging successfully initialized."))
						msgInit = m;
			}
			assertNotNull(msgInit);
			assertEquals("WSP Agent", msgInit.getSubject());
			assertTrue(new String(Files.readAllBytes(inst.resolve("log_wsp_assistant0.txt")))
				.contains("Logging successfully initialized."));
		} finally {
			if (agent != null) {
				agent.m_stop();
				// m_stop returns before the agent's threads end: its accept threads, the proxy's
				// AliveChecker and output readers still write into the install folder
				for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
					if (!threadsBefore.contains(e.getKey()) && Stream.of(e.getValue())
							.anyMatch(f -> f.getClassName().startsWith("hob.wsp.assist.")))
						e.getKey().join(10000);
			}
			smtp.stop();
			srv.shutDown(true);
			CHM.m_InstallDir = sInstallBefore;
		}
	}
}
