package hob.tools;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import hob.tools.logging.Log;

/**
 * A named node with string attributes and named children, both kept in insertion order.
 * <p>
 * Two encodings, both plain ASCII (every other character is escaped), so they survive any
 * byte conversion:
 * <ul>
 * <li>text ({@link #encode()}): the node's own name is not written, only its content. One line
 *     per attribute, <code>key=value</code>; a child is <code>name{</code>, its content indented by
 *     a tab, then <code>}</code>. In keys and names <code>\ = { } &lt;</code>, tab, CR, LF and a
 *     leading space are escaped with a backslash; in values <code>\</code>, tab, CR, LF; every character above
 *     0x7E is written as <code>\\uXXXX</code>.</li>
 * <li>XML ({@link #encodeXML()}): the node is the root element, each child an element,
 *     attributes are XML attributes. A character a name may not hold is written as
 *     <code>_xHHHH_</code> (and a '_' that would start such a sequence as <code>_x005F_</code>);
 *     an empty name is <code>_x0000_</code>.</li>
 * </ul>
 * {@link #PNode(byte[])} reads both (XML when the first non-blank byte is '&lt;'; the text form
 * may also hold raw UTF-8).
 */
public class PNode {

	/** true when read from XML, or when toByteArray() is to give XML */
	public boolean bXML = false;

	private String str_name = "";
	private PNode ds_parent = null;
	private final LinkedHashMap<String, String> dsg_attrs = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, PNode> dsg_childs = new LinkedHashMap<String, PNode>();

	public PNode() {
	}

	/** a node named str_name, added as child of ds_par when that is not null */
	public PNode(String str_name, PNode ds_par) {
		this.str_name = str_name == null ? "" : str_name;
		if (ds_par != null)
			ds_par.addNode(this);
	}

	/** parses the text form or XML */
	public PNode(byte[] byr_data) {
		this(byr_data, 0, byr_data == null ? 0 : byr_data.length);
	}

	/** parses len bytes from off, text form or XML */
	public PNode(byte[] byr_data, int in_off, int in_len) {
		if (byr_data == null || in_len <= 0)
			return;
		int inl_start = in_off;
		int inl_end = in_off + in_len;
		// skip a UTF-8 byte order mark and leading blanks
		if (in_len >= 3 && (byr_data[in_off] & 0xFF) == 0xEF && (byr_data[in_off + 1] & 0xFF) == 0xBB
				&& (byr_data[in_off + 2] & 0xFF) == 0xBF)
			inl_start += 3;
		int inl_pos = inl_start;
		while (inl_pos < inl_end && byr_data[inl_pos] <= ' ' && byr_data[inl_pos] >= 0)
			inl_pos++;
		try {
			if (inl_pos < inl_end && byr_data[inl_pos] == '<')
				m_parse_xml(byr_data, inl_start, inl_end - inl_start);
			else
				m_parse_text(m_decode(byr_data, inl_start, inl_end - inl_start));
		} catch (Exception e) {
			Log.ds_log.m_log(null, 900, "PNode: cannot parse data", null, e);
		}
	}

	// ---------------------------------------------------------------- attributes

	public String readString(String str_key, String str_def) {
		String strl_val = dsg_attrs.get(str_key);
		return strl_val == null ? str_def : strl_val;
	}

	public int readInt(String str_key, int in_def) {
		String strl_val = dsg_attrs.get(str_key);
		if (strl_val == null)
			return in_def;
		try {
			return Integer.parseInt(strl_val.trim());
		} catch (NumberFormatException e) {
			return in_def;
		}
	}

	/** true/1/yes/on and false/0/no/off, any case; anything else gives the default */
	public boolean readBool(String str_key, boolean bo_def) {
		String strl_val = dsg_attrs.get(str_key);
		if (strl_val == null)
			return bo_def;
		strl_val = strl_val.trim().toLowerCase();
		if (strl_val.equals("true") || strl_val.equals("1") || strl_val.equals("yes") || strl_val.equals("on"))
			return true;
		if (strl_val.equals("false") || strl_val.equals("0") || strl_val.equals("no") || strl_val.equals("off"))
			return false;
		return bo_def;
	}

	/** stores the value; a value equal to the default (or null) is not stored and removes the key */
	public void writeString(String str_key, String str_val, String str_def) {
		if (str_val == null || Objects.equals(str_val, str_def))
			dsg_attrs.remove(str_key);
		else
			dsg_attrs.put(str_key, str_val);
	}

	public void writeInt(String str_key, int in_val, int in_def) {
		writeString(str_key, Integer.toString(in_val), Integer.toString(in_def));
	}

	public void writeBool(String str_key, boolean bo_val, boolean bo_def) {
		writeString(str_key, Boolean.toString(bo_val), Boolean.toString(bo_def));
	}

	public void delAttr(String str_key) {
		dsg_attrs.remove(str_key);
	}

	public boolean attrExists(String str_key) {
		return dsg_attrs.containsKey(str_key);
	}

	public int getAttrCount() {
		return dsg_attrs.size();
	}

	/** the attribute names */
	public Enumeration<String> enumAttrs() {
		return Collections.enumeration(new ArrayList<String>(dsg_attrs.keySet()));
	}

	// ---------------------------------------------------------------- children

	/**
	 * the child of this name, created when missing; a name with the backslash before a comma
	 * doubled (HelperPA.doubleBackSlashes: "cn=a\\, b") names the child "cn=a\, b"
	 */
	public PNode getNode(String str_child) {
		PNode dsl_child = dsg_childs.get(str_child);
		if (dsl_child == null && str_child != null)
			dsl_child = dsg_childs.get(str_child = str_child.replace("\\\\,", "\\,"));
		if (dsl_child == null)
			dsl_child = new PNode(str_child, this);
		return dsl_child;
	}

	/** the child of this name, or null */
	public PNode getExistingChild(String str_child) {
		return dsg_childs.get(str_child);
	}

	/** adds the node as child; it replaces a child of the same name */
	public void addNode(PNode ds_child) {
		if (ds_child.ds_parent != null && ds_child.ds_parent != this)
			ds_child.ds_parent.dsg_childs.remove(ds_child.str_name, ds_child);
		ds_child.ds_parent = this;
		dsg_childs.put(ds_child.str_name, ds_child);
	}

	public int getNodeCount() {
		return dsg_childs.size();
	}

	/** the child names */
	public Enumeration<String> enumNodes() {
		return Collections.enumeration(new ArrayList<String>(dsg_childs.keySet()));
	}

	public String getName() {
		return str_name;
	}

	/** renames the node; a parent then finds it under the new name */
	public void setName(String str_new) {
		if (str_new == null)
			str_new = "";
		if (ds_parent != null && ds_parent.dsg_childs.get(str_name) == this) {
			ds_parent.dsg_childs.remove(str_name);
			ds_parent.dsg_childs.put(str_new, this);
		}
		str_name = str_new;
	}

	public PNode getParent() {
		return ds_parent;
	}

	// ---------------------------------------------------------------- encoding

	/** XML when bXML is set, else the text form; ASCII bytes */
	public byte[] toByteArray() {
		return (bXML ? encodeXML() : encode()).getBytes(StandardCharsets.US_ASCII);
	}

	/** the text form of the content (the own name is not written) */
	public String encode() {
		StringBuilder dsl_sb = new StringBuilder();
		m_encode_text(dsl_sb, 0);
		return dsl_sb.toString();
	}

	private void m_encode_text(StringBuilder dsl_sb, int in_depth) {
		for (Map.Entry<String, String> dsl_e : dsg_attrs.entrySet()) {
			m_indent(dsl_sb, in_depth);
			m_escape_text(dsl_sb, dsl_e.getKey(), true);
			dsl_sb.append('=');
			m_escape_text(dsl_sb, dsl_e.getValue(), false);
			dsl_sb.append('\n');
		}
		for (PNode dsl_child : dsg_childs.values()) {
			m_indent(dsl_sb, in_depth);
			m_escape_text(dsl_sb, dsl_child.str_name, true);
			dsl_sb.append("{\n");
			dsl_child.m_encode_text(dsl_sb, in_depth + 1);
			m_indent(dsl_sb, in_depth);
			dsl_sb.append("}\n");
		}
	}

	private static void m_indent(StringBuilder dsl_sb, int in_depth) {
		for (int i = 0; i < in_depth; i++)
			dsl_sb.append('\t');
	}

	private static void m_escape_text(StringBuilder dsl_sb, String str, boolean bo_key) {
		for (int i = 0; i < str.length(); i++) {
			char chl = str.charAt(i);
			switch (chl) {
			case '\\': dsl_sb.append("\\\\"); break;
			case '\n': dsl_sb.append("\\n"); break;
			case '\r': dsl_sb.append("\\r"); break;
			case '\t': dsl_sb.append("\\t"); break;
			case '=': case '{': case '}': case '<':
				if (bo_key)
					dsl_sb.append('\\');
				dsl_sb.append(chl);
				break;
			case ' ':
				if (bo_key && i == 0)
					dsl_sb.append('\\');
				dsl_sb.append(chl);
				break;
			default:
				if (chl < 0x20 || chl > 0x7E)
					dsl_sb.append(String.format("\\u%04X", (int) chl));
				else
					dsl_sb.append(chl);
			}
		}
	}

	/** UTF-8, or ISO-8859-1 when the bytes are no valid UTF-8 */
	private static String m_decode(byte[] byr_data, int in_off, int in_len) {
		try {
			CharBuffer dsl_cb = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(byr_data, in_off, in_len));
			return dsl_cb.toString();
		} catch (CharacterCodingException e) {
			return new String(byr_data, in_off, in_len, StandardCharsets.ISO_8859_1);
		}
	}

	private void m_parse_text(String str_data) {
		List<PNode> dsl_stack = new ArrayList<PNode>();
		PNode dsl_cur = this;
		int inl_pos = 0;
		while (inl_pos < str_data.length()) {
			int inl_eol = str_data.indexOf('\n', inl_pos);
			if (inl_eol < 0)
				inl_eol = str_data.length();
			String strl_line = str_data.substring(inl_pos, inl_eol);
			inl_pos = inl_eol + 1;
			if (strl_line.endsWith("\r"))
				strl_line = strl_line.substring(0, strl_line.length() - 1);
			int inl_start = 0;
			while (inl_start < strl_line.length() && (strl_line.charAt(inl_start) == '\t' || strl_line.charAt(inl_start) == ' '))
				inl_start++;
			strl_line = strl_line.substring(inl_start);
			if (strl_line.length() == 0)
				continue;
			if (strl_line.equals("}")) {
				if (!dsl_stack.isEmpty())
					dsl_cur = dsl_stack.remove(dsl_stack.size() - 1);
				continue;
			}
			// the key ends at the first '=' or at a closing '{' that is not escaped
			StringBuilder dsl_key = new StringBuilder();
			int i = m_unescape(strl_line, 0, dsl_key, true);
			if (i < strl_line.length() && strl_line.charAt(i) == '=') {
				StringBuilder dsl_val = new StringBuilder();
				m_unescape(strl_line, i + 1, dsl_val, false);
				dsl_cur.dsg_attrs.put(dsl_key.toString(), dsl_val.toString());
			} else if (i < strl_line.length() && strl_line.charAt(i) == '{') {
				PNode dsl_child = new PNode(dsl_key.toString(), null);
				dsl_cur.addNode(dsl_child);
				dsl_stack.add(dsl_cur);
				dsl_cur = dsl_child;
			} else {
				Log.ds_log.m_log(null, 900, "PNode: line without '=' ignored: " + strl_line, null, null);
			}
		}
	}

	/** unescapes from in_pos into dsl_out; for a key stops at an unescaped '=' or '{' and returns its index */
	private static int m_unescape(String str, int in_pos, StringBuilder dsl_out, boolean bo_key) {
		int i = in_pos;
		while (i < str.length()) {
			char chl = str.charAt(i);
			if (bo_key && (chl == '=' || chl == '{'))
				return i;
			if (chl == '\\' && i + 1 < str.length()) {
				char chl_next = str.charAt(i + 1);
				i += 2;
				switch (chl_next) {
				case 'n': dsl_out.append('\n'); break;
				case 'r': dsl_out.append('\r'); break;
				case 't': dsl_out.append('\t'); break;
				case 'u':
					if (i + 4 <= str.length()) {
						try {
							dsl_out.append((char) Integer.parseInt(str.substring(i, i + 4), 16));
							i += 4;
							break;
						} catch (NumberFormatException e) {
						}
					}
					dsl_out.append('u');
					break;
				default: dsl_out.append(chl_next);
				}
				continue;
			}
			dsl_out.append(chl);
			i++;
		}
		return i;
	}

	/** the XML form, this node as root element */
	public String encodeXML() {
		StringBuilder dsl_sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		m_encode_xml(dsl_sb, 0);
		return dsl_sb.toString();
	}

	private void m_encode_xml(StringBuilder dsl_sb, int in_depth) {
		m_indent(dsl_sb, in_depth);
		String strl_tag = m_xml_name(str_name);
		dsl_sb.append('<').append(strl_tag);
		for (Map.Entry<String, String> dsl_e : dsg_attrs.entrySet()) {
			dsl_sb.append(' ').append(m_xml_name(dsl_e.getKey())).append("=\"");
			String strl_val = dsl_e.getValue();
			for (int i = 0; i < strl_val.length(); i++) {
				char chl = strl_val.charAt(i);
				switch (chl) {
				case '&': dsl_sb.append("&amp;"); break;
				case '<': dsl_sb.append("&lt;"); break;
				case '>': dsl_sb.append("&gt;"); break;
				case '"': dsl_sb.append("&quot;"); break;
				default:
					if (chl < 0x20 || chl > 0x7E)
						dsl_sb.append("&#").append((int) chl).append(';');
					else
						dsl_sb.append(chl);
				}
			}
			dsl_sb.append('"');
		}
		if (dsg_childs.isEmpty()) {
			dsl_sb.append("/>\n");
			return;
		}
		dsl_sb.append(">\n");
		for (PNode dsl_child : dsg_childs.values())
			dsl_child.m_encode_xml(dsl_sb, in_depth + 1);
		m_indent(dsl_sb, in_depth);
		dsl_sb.append("</").append(strl_tag).append(">\n");
	}

	/** a name as XML name: ASCII name characters stay, all others become _xHHHH_ */
	private static String m_xml_name(String str) {
		if (str.length() == 0)
			return "_x0000_";
		StringBuilder dsl_sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char chl = str.charAt(i);
			boolean bol_ok = (chl >= 'a' && chl <= 'z') || (chl >= 'A' && chl <= 'Z')
					|| (i > 0 && ((chl >= '0' && chl <= '9') || chl == '-' || chl == '.'));
			if (chl == '_')
				bol_ok = !m_is_hex_escape(str, i);
			if (bol_ok)
				dsl_sb.append(chl);
			else
				dsl_sb.append(String.format("_x%04X_", (int) chl));
		}
		return dsl_sb.toString();
	}

	/** true when str holds _xHHHH_ at in_pos */
	private static boolean m_is_hex_escape(String str, int in_pos) {
		if (in_pos + 7 > str.length() || str.charAt(in_pos) != '_' || str.charAt(in_pos + 1) != 'x'
				|| str.charAt(in_pos + 6) != '_')
			return false;
		for (int i = in_pos + 2; i < in_pos + 6; i++) {
			if (Character.digit(str.charAt(i), 16) < 0)
				return false;
		}
		return true;
	}

	private static String m_xml_name_decode(String str) {
		if (str.indexOf("_x") < 0)
			return str;
		StringBuilder dsl_sb = new StringBuilder();
		int i = 0;
		while (i < str.length()) {
			if (m_is_hex_escape(str, i)) {
				dsl_sb.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
				i += 7;
			} else {
				dsl_sb.append(str.charAt(i++));
			}
		}
		String strl_ret = dsl_sb.toString();
		return strl_ret.equals("\u0000") ? "" : strl_ret;
	}

	private void m_parse_xml(byte[] byr_data, int in_off, int in_len) throws Exception {
		SAXParserFactory dsl_spf = SAXParserFactory.newInstance();
		dsl_spf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dsl_spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		final PNode dsl_root = this;
		// SAX keeps the attributes in document order
		dsl_spf.newSAXParser().parse(new ByteArrayInputStream(byr_data, in_off, in_len), new DefaultHandler() {
			private PNode dsl_cur = null;

			@Override
			public InputSource resolveEntity(String strp_pub, String strp_sys) {
				// no outside file is ever read for a DOCTYPE
				return new InputSource(new StringReader(""));
			}

			@Override
			public void startElement(String strp_uri, String strp_local, String strp_qname, Attributes dsp_attrs) {
				PNode dsl_node;
				if (dsl_cur == null) {
					dsl_node = dsl_root;
				} else {
					dsl_node = new PNode();
				}
				dsl_node.bXML = true;
				dsl_node.str_name = m_xml_name_decode(strp_qname);
				for (int i = 0; i < dsp_attrs.getLength(); i++)
					dsl_node.dsg_attrs.put(m_xml_name_decode(dsp_attrs.getQName(i)), dsp_attrs.getValue(i));
				if (dsl_cur != null)
					dsl_cur.addNode(dsl_node);
				dsl_cur = dsl_node;
			}

			@Override
			public void endElement(String strp_uri, String strp_local, String strp_qname) {
				if (dsl_cur != dsl_root)
					dsl_cur = dsl_cur.ds_parent;
			}
		});
	}
}
