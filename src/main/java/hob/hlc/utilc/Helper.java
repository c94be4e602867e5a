package hob.hlc.utilc;

import hob.tools.PNode;

import java.util.Vector;

/**
 * Helpers for strings and PNodes.
 */
public class Helper {

  /**
   * Splits str_in at each ch_delim.
   * @param bo_keep_empty true: two delimiters in a row give an empty token
   * @return the tokens, null when str_in is null
   */
  public static String[] tokenizeString(String str_in, boolean bo_keep_empty, char ch_delim) {
    if (str_in == null)
      return null;
    Vector<String> dsl_v = HelperAWT.tokenizeString(str_in, String.valueOf(ch_delim), bo_keep_empty);
    return dsl_v.toArray(new String[dsl_v.size()]);
  }

  /**
   * Adds to pn the child str_tag with the attributes "name" and "id" (an existing child of this
   * name is replaced).
   * @return pn
   */
  public static PNode m_write_node(String str_tag, String str_name, String str_id, PNode pn) {
    PNode pn_child = new PNode(str_tag, null);
    pn_child.writeString("name", str_name, null);
    pn_child.writeString("id", str_id, null);
    pn.addNode(pn_child);
    return pn;
  }

  /**
   * Builds the connect data of MonClient from the monitor data an agent or server wrote
   * (monitor.hxml: own_ip, own_port or sslport, aid, wsp_internal_ip/port) and the user of the
   * connection pn_connect (may be null). A monitor that offers sslport is connected by SSL.
   */
  public static PNode m_create_monclient_data(PNode pn_monitor, PNode pn_connect) throws Exception {
    if (pn_monitor == null)
      throw new Exception("No monitor data.");
    PNode pn_ret = new PNode();
    pn_ret.writeString("own_ip", pn_monitor.readString("own_ip", ""), "");
    int in_sslport = pn_monitor.readInt("sslport", -1);
    boolean bo_secure = in_sslport != -1;
    if (bo_secure) {
      pn_ret.writeInt("sslport", in_sslport, -1);
      pn_ret.writeInt("own_port", in_sslport, -1);
    } else {
      pn_ret.writeInt("own_port", pn_monitor.readInt("own_port", -1), -1);
    }
    pn_ret.writeBool("secure", bo_secure, false);
    pn_ret.writeString("aid", pn_monitor.readString("aid", null), null);
    pn_ret.writeString("wsp_internal_ip", pn_monitor.readString("wsp_internal_ip", ""), "");
    pn_ret.writeInt("wsp_internal_port", pn_monitor.readInt("wsp_internal_port", -1), -1);
    if (pn_connect != null)
      pn_ret.writeString("user", pn_connect.readString("user", ""), "");
    return pn_ret;
  }
}
