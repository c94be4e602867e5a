/*
 * Holds the outcome of a connect: the warning text from the answer node's "message" field (empty
 * when absent), the address used, and whether the connection went via WSP. The warning is set once
 * in the constructor; the address and the via-WSP flag can be read back.
 */
package hob.wsp.assist;

import hob.tools.PNode;

public class connect_result {

  private String str_warning = null;
  private boolean bo_connected_via_wsp = false;
  private String str_address = null;
  
  public connect_result(PNode pn_answer, String str_addr, boolean bol_connected_via_wsp) {
      m_set_warning(pn_answer.readString("message", ""));
      m_set_address(str_addr);
      m_set_connected_via_wsp(bol_connected_via_wsp);
  }
  
  private void m_set_warning(String str_warning) {
      this.str_warning = str_warning;
  }
  
  public String m_get_address() {
      return str_address;
  }
  
  private void m_set_address(String str_address) {
      this.str_address = str_address;
  }
  
  public boolean m_is_connected_via_wsp() {
      return bo_connected_via_wsp;
  }
  
  public void m_set_connected_via_wsp(boolean bo_connected_via_wsp) {
      this.bo_connected_via_wsp = bo_connected_via_wsp;
  }

}
