package hob.hlc.utilc;

import hob.tools.Startup;

import java.util.HashMap;

import javax.naming.ldap.LdapContext;

/**
 * Creating and deleting items on the LDAP server.
 */
public interface I_ldap_helper {

  /**
   * Creates the item str_name of type ch_type below str_context.
   * @param ds_map attributes of the item (e.g. "userPassword" of a user), may be null for groups
   * @return the DN of the new item
   */
  String m_createnode(String str_context, String str_name, char ch_type, HashMap<String, String> ds_map,
                      Startup dsl_su, LdapContext dsl_ctx) throws Exception;

  /** Removes the item str_name below str_context. */
  void m_deletenode(String str_context, String str_name, char ch_type, LdapContext dsl_ctx) throws Exception;
}
