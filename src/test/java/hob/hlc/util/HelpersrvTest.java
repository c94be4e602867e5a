/*
 * Unit tests of Helpersrv's static helpers: stack trace text, node name checks, reading
 * certificates, splitting DNs, validating actions and DNS lookup. The lookup test answers a single
 * query from a UDP socket on loopback served by a daemon thread.
 */
package hob.hlc.util;

import static org.junit.jupiter.api.Assertions.*;

import hob.hlc.admin.patch.Action;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class HelpersrvTest
{
	/** subject O=Example,OU=users,CN=alice, issued by O=Example,CN=Test CA */
	static final String CERT = "-----BEGIN CERTIFICATE-----\n"
		+ "MIIBUzCB+QIUa5ozWKXH5yG0A2eyEooWAWkqaCAwCgYIKoZIzj0EAwIwJDEQMA4G\n"
		+ "A1UECgwHRXhhbXBsZTEQMA4GA1UEAwwHVGVzdCBDQTAgFw0yNjEyMTcxMzA1NTla\n"
		+ "GA8yMTI2MTEyMzEzMDU1OVowMjEQMA4GA1UECgwHRXhhbXBsZTEOMAwGA1UECwwF\n"
		+ "dXNlcnMxDjAMBgNVBAMMBWFsaWNlMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE\n"
		+ "1yewNEKETHZba3efrm4Urz0z5NKcmHIwvGEkqTS7PICPPxSo4JRl/h/SXIPGn55o\n"
		+ "+I68N7kvMz1ExKd7xETjhjAKBggqhkjOPQQDAgNJADBGAiEA+5bq2oI4pLVotysO\n"
		+ "tkLlrauZb8zbkd+keakH7KKYMsQCIQC+6gaoKBssnCXVm+kqJYY1TUGvXp2OBH+p\n"
		+ "zo1Br7aFYg==\n"
		+ "-----END CERTIFICATE-----\n";

	@Test
	void stackTraceTextInnermostFirst()
	{
		Exception e = new Exception("boom");
		String s = Helpersrv.m_stack_trace_to_string(e);
		// Frames are joined by " <-- ", starting with the innermost frame, element 0 of
		// getStackTrace.
		assertTrue(s.startsWith("STACKTRACE boom: " + e.getStackTrace()[0] + " <-- " + e.getStackTrace()[1]), s);
	}

	@Test
	void nodeNameRefusesDnSpecials() throws Exception
	{
		Helpersrv.m_check_nodename("plain name");
		// Comma, semicolon and backslash are each refused by an exception.
		for (String s : new String[] {"a,b", "a;b", "a\\b"})
			assertThrows(Exception.class, () -> Helpersrv.m_check_nodename(s));
	}

	@Test
	void readsCertificateSubjectAndIssuer() throws Exception
	{
		String[] r = Helpersrv.m_read_cert_data(CERT.getBytes());
		// With true the subject comes back in lower case as "cn=alice,ou=users,o=example".
		assertEquals("cn=alice,ou=users,o=example", Helpersrv.m_clean_ldap_dn(r[0], true));
		assertEquals("CN=Test CA,O=Example", r[1]);
		// self-signed: subject and issuer name the same entity in the same form
		r = Helpersrv.m_read_cert_data(java.util.Base64.getDecoder().decode(LDAP_Radius_RacfTest.STR_CERT));
		assertEquals("CN=jdoe,O=hob", r[0]);
		assertEquals(r[0], r[1]);
		// Bytes that are no certificate throw instead of giving an empty result.
		assertThrows(Exception.class, () -> Helpersrv.m_read_cert_data("junk".getBytes()));
	}

	@Test
	void tokenizesDnBelowBase() throws Exception
	{
		// Below a base the list starts with the base and then the lower parts; the space after the
		// comma is dropped.
		List<String> v = Helpersrv.m_tokenize_dn("cn=a, ou=b,dc=x", "ou=b,dc=x", false);
		assertEquals(List.of("ou=b,dc=x", "cn=a"), v);
		// Attribute names compare without case, so "dc" finds "DC=x".
		assertEquals("x", Helpersrv.m_get_value(Helpersrv.m_tokenize_dn("cn=a,DC=x", null, true), "dc"));
		// An attribute not in the DN throws.
		assertThrows(Exception.class, () -> Helpersrv.m_get_value(new java.util.Vector<>(v), "uid"));
		// A DN outside the base throws.
		assertThrows(Exception.class, () -> Helpersrv.m_tokenize_dn("cn=a,dc=y", "ou=b,dc=x", false));
	}

	@Test
	void onlyWspRestartActionPasses()
	{
		// Only this name with 1 passes with an empty result; other names or a 0 give a message
		// with a code.
		assertEquals("", Helpersrv.m_validate_action(new Action("RESTART_WSP", 1)));
		assertTrue(Helpersrv.m_validate_action(new Action("restart_easrv", 1)).startsWith("535672"));
		assertEquals("535673: Unknown or invalid action/command: restart_wsp; DO NOT RESTART (0)",
			Helpersrv.m_validate_action(new Action("restart_wsp", 0)));
	}

	@Test
	void dnsLookupAsksTheGivenServer() throws Exception
	{
		// The loopback address and port 0 keep the server local on a free port.
		try (DatagramSocket srv = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			Thread t = new Thread(() -> answerOnce(srv));
			// Daemon, so a thread still blocked in receive cannot keep the JVM running.
			t.setDaemon(true);
			t.start();
			List<String> l = Helpersrv.m_dns_lookup("dns://127.0.0.1:" + srv.getLocalPort() + "/host.test");
			assertEquals(List.of("127.0.0.5"), l);
		}
	}

	/** a DNS server on 127.0.0.1 that answers one query with A 127.0.0.5 */
	static void answerOnce(DatagramSocket srv)
	{
		try
		{
			DatagramPacket p = new DatagramPacket(new byte[512], 512);
			srv.receive(p);
			byte[] q = Arrays.copyOf(p.getData(), p.getLength());
			// The question starts after the 12-byte DNS header; each name label is prefixed by its
			// length, so the loop jumps label by label to the closing zero byte.
			int end = 12;
			while (q[end] != 0)
				end += q[end] + 1;
			// One zero byte plus two bytes of type and two of class, so end is the length of
			// header plus question.
			end += 5;                            // zero byte, type and class
			// The answer record takes 16 bytes: name pointer 2, type 2, class 2, TTL 4, data
			// length 2, address 4.
			ByteBuffer b = ByteBuffer.allocate(end + 16);
			// Copies the query's ID, sets a no-error response header with one question and one
			// answer, and the int gives zero authority and additional records.
			b.put(q, 0, 2).putShort((short) 0x8180).putShort((short) 1).putShort((short) 1).putInt(0);
			b.put(q, 12, end - 12);
			// The pointer refers to the name at offset 12 in the question; type A and class IN, a
			// TTL of 60 and 4 address bytes follow.
			b.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4);
			b.put(new byte[] {127, 0, 0, 5});
			// Only the position bytes written so far are sent.
			srv.send(new DatagramPacket(b.array(), b.position(), p.getSocketAddress()));
		}
		catch (Exception e)
		{
		}
	}
}
