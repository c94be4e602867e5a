/*
 * Checks three CHM helpers by their results: resource bundle lookup with locale fallback, copying
 * Startup fields into a PNode and back, and decoding a PEM-wrapped Base64 block. The first test
 * changes the JVM-wide default locale and restores it in finally, so other tests see the original.
 */
package hob.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class CHMTest {

	@Test
	void bundleFallsBackToEnglish() {
		// Saved so the finally block can restore the default locale, which is shared by every test
		// in the JVM.
		Locale dsl_old = Locale.getDefault();
		try {
			// With Japanese as the default, the lookup is expected to land on the _en class, not
			// on the _de one.
			Locale.setDefault(Locale.JAPAN);
			ResourceBundle res = CHM.getResourceBundle("hob.hlc.log.res.RcLogFile");
			assertEquals("hob.hlc.log.res.RcLogFile_en", res.getClass().getName());
			assertEquals("Log file", res.getString("\u9002"));
			assertEquals("hob.hlc.log.res.RcLogFile_de", CHM.getResourceBundle("hob.hlc.log.res.RcLogFile", Locale.GERMANY).getClass().getName());
			// A base name with no bundle at all is expected to throw, even with a null locale.
			assertThrows(MissingResourceException.class, () -> CHM.getResourceBundle("hob.hlc.log.res.NoSuch", null));
		} finally {
			Locale.setDefault(dsl_old);
		}
	}

	@Test
	void startupFieldsGoThroughPNode() {
		Startup su = new Startup();
		su.host = "127.0.0.1";
		su.port = 389;
		su.secure = true;
		PNode pn = new PNode();
		CHM.serial(pn, su, false);
		// Only the three fields given non-default values are expected to become attributes.
		assertEquals(3, pn.getAttrCount());
		pn.writeString("ldaproot", "o=x", "");
		// An attribute with no matching Startup field must be skipped by deserObj, not make it
		// fail.
		pn.writeString("unknown", "1", "");
		Startup su2 = new Startup();
		CHM.deserObj(new PNode(pn.toByteArray()), su2);
		assertEquals("127.0.0.1", su2.host);
		assertEquals(389, su2.port);
		assertTrue(su2.secure);
		assertEquals("o=x", su2.ldaproot);
		assertEquals("", su2.user);
	}

	@Test
	void base64Decoding() {
		byte[][] out = new byte[1][];
		int[] len = new int[1];
		byte[] in = "-----BEGIN CERTIFICATE-----\nAQID\nBA==\n-----END CERTIFICATE-----\n".getBytes();
		// AQID and BA== decode to the bytes 1,2,3,4, so both the return value and len[0] are 4.
		// The header and footer lines contribute nothing.
		assertEquals(4, CHM.ConBTHe(in, in.length, out, len));
		assertEquals(4, len[0]);
		assertEquals(4, out[0][3]);
		// Input with no Base64 in it gives a zero or negative count.
		assertTrue(CHM.ConBTHe("**".getBytes(), 2, out, len) <= 0);
	}
}
