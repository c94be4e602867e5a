/*
 * Tests PNode, a tree of named nodes with ordered attributes, through its text and XML byte forms.
 * m_sample builds one tree whose keys and values carry hard characters (separators, escapes, XML
 * specials, non-Latin text, an empty key), and m_check verifies any decoded copy of it, so each
 * round-trip test only picks the form. Other tests cover hand-written UTF-8 input, writes that
 * drop values equal to their default, and replacing children by name.
 */
package hob.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class PNodeTest {

	/**
	 * Order matters: m_check expects enumAttrs to return the keys in insertion order.
	 */
	private static final String[] KEYS = { "cn=a,o=x", "a key", "_x0041_", "#", "{}<", "\\", " lead", "\u00e4\u20ac", "" };
	private static final String VAL = "v=1, w_2 #\n\tline2 \u00fc\u4e2d\\u0041 <&\">";

	private static PNode m_sample() {
		PNode pn = new PNode();
		for (String key : KEYS)
			pn.writeString(key, VAL + key, "");
		// getNode creates the child when it is absent, unlike getExistingChild, which returns
		// null.
		PNode pnChild = pn.getNode("cn=child,o=x");
		pnChild.writeInt("n", 42, 0);
		pnChild.getNode("deep \u00e9_").writeBool("flag", true, false);
		// An empty-named child with no content must still survive the round trip, since m_check
		// expects it in enumNodes.
		pn.getNode("");
		return pn;
	}

	private static void m_check(PNode pn) {
		assertEquals(java.util.Arrays.asList(KEYS), Collections.list(pn.enumAttrs()));
		for (String key : KEYS)
			assertEquals(VAL + key, pn.readString(key, null));
		assertEquals(java.util.Arrays.asList("cn=child,o=x", ""), Collections.list(pn.enumNodes()));
		PNode pnChild = pn.getExistingChild("cn=child,o=x");
		assertEquals(42, pnChild.readInt("n", 0));
		assertTrue(pnChild.getExistingChild("deep \u00e9_").readBool("flag", false));
		// Decoding must rebuild the parent links, not only the contents.
		assertEquals(pn, pnChild.getParent());
	}

	@Test
	void textFormRoundTrip() {
		byte[] byr = m_sample().toByteArray();
		PNode pn = new PNode(byr);
		// A node left at its defaults serializes to the text form, and the reader is expected to
		// detect it as not XML.
		assertFalse(pn.bXML);
		m_check(pn);
		// the text survives an ISO-8859-1 conversion, as callers do with encode()
		m_check(new PNode(m_sample().encode().getBytes(StandardCharsets.ISO_8859_1)));
	}

	@Test
	void xmlFormRoundTripAndOffset() {
		PNode pnOut = m_sample();
		pnOut.setName("HOB-INI-PARAMETER");
		// With bXML set, toByteArray writes XML whose root element carries the node name.
		pnOut.bXML = true;
		byte[] byr = pnOut.toByteArray();
		// 28 bytes of leading padding check that the offset/length constructor reads only the
		// given slice.
		byte[] byrPadded = new byte[byr.length + 28];
		System.arraycopy(byr, 0, byrPadded, 28, byr.length);
		PNode pn = new PNode(byrPadded, 28, byr.length);
		assertTrue(pn.bXML);
		assertEquals("HOB-INI-PARAMETER", pn.getName());
		m_check(pn);
	}

	@Test
	void handWrittenUtf8FilesAreRead() {
		PNode pnXml = new PNode("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mdf title=\"A;B\">\n <c140 name=\"Gr\u00fc\u00dfe\" c2=\"m {0}\">text</c140>\n</mdf>"
				.getBytes(StandardCharsets.UTF_8));
		assertEquals("Gr\u00fc\u00dfe", pnXml.getExistingChild("c140").readString("name", null));
		assertEquals("m {0}", pnXml.getNode("c140").readString("c2", null));
		// Plain key=value lines ending in CRLF. The user value itself contains '=', so only the
		// first one may split key from value.
		PNode pnText = new PNode("host=127.0.0.1\r\nuser=cn=M\u00fcller\r\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("cn=M\u00fcller", pnText.readString("user", null));
		assertEquals("127.0.0.1", pnText.readString("host", null));
	}

	@Test
	void valueEqualToDefaultIsNotStored() {
		PNode pn = new PNode();
		// The third argument is the default. A value equal to it is not stored, and writing it
		// later removes the attribute, as the count falling from 3 to 0 shows.
		pn.writeInt("port", 389, -1);
		pn.writeBool("secure", true, false);
		pn.writeString("dn", "o=x", null);
		assertEquals(3, pn.getAttrCount());
		pn.writeInt("port", -1, -1);
		pn.writeBool("secure", false, false);
		pn.writeString("dn", null, null);
		pn.writeString("empty", "", "");
		assertEquals(0, pn.getAttrCount());
		assertNull(pn.readString("dn", null));
	}

	@Test
	void childrenAreReplacedByName() {
		PNode pn = new PNode();
		assertNull(pn.getExistingChild("a"));
		pn.getNode("a").writeString("k", "old", "");
		PNode pnNew = new PNode("a", null);
		pnNew.writeString("k", "new", "");
		// addNode replaces the existing child of the same name, so the count stays 1.
		pn.addNode(pnNew);
		assertEquals(1, pn.getNodeCount());
		assertEquals("new", pn.getNode("a").readString("k", ""));
		// Renaming after adding shows the parent holds the node object itself, not a copy under
		// its old name.
		pnNew.setName("b");
		assertEquals(Collections.singletonList("b"), Collections.list(pn.enumNodes()));
	}
}
