package hob.hlc;

import hob.hlc.util.LDAP_Helper;
import hob.hlc.utilc.Helper;
import hob.hlc.utilc.HelperAWT;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.Startup;
import hob.tools.logging.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * The settings database on an LDAP server (JNDI).
 * <p>
 * Files of an item are kept on its entry in the binary attribute <code>hobfile</code> (auxiliary
 * object class <code>hoboc</code>), one value per file: the UTF-8 name, a 0 byte, then the content.
 * <p>
 * Type letters (hlGetOCID): u user, b object, g group, c container, d organizational unit,
 * o organization, m domain, z anything else.
 */
public class LDAPSet extends HlSet {

  /** attribute holding the files of an entry */
  public static final String STR_ATTR_FILE = "hobfile";
  /** auxiliary object class that allows STR_ATTR_FILE */
  public static final String STR_OC_FILE = "hoboc";
  /** OID of the paged results control */
  private static final String STR_OID_PAGED = "1.2.840.113556.1.4.319";

  /** DN of the search user -> DN of the user, per server */
  private static final Hashtable<String, String> dsg_users_cache = new Hashtable<String, String>();

  protected Startup su;
  protected Hashtable env;
  protected LdapContext ctx;
  protected ResourceBundle res;
  /** DN of the connected user and the DN its files are stored at */
  protected String sOurDN = "";
  protected String str_storage_dn = "";
  protected int i_Inh;
  protected boolean bCalledByExtendingClass;
  protected boolean bPagedSearchSupported;
  protected boolean b_Connect;
  protected boolean b_Suspend;
  protected boolean b_SysWin;

  /** key of the connected user in the users cache */
  public String sKeyInCache = "";
  /** DNs of the groups of the connected user */
  public String[] psOurGroups = new String[0];
  public boolean bGroupsAlreadyEvaluated;

  public LDAPSet() throws Exception {
    res = CHM.getResourceBundle("hob.hlc.res.RcHlSet");
  }

  // ---------------------------------------------------------------- connection

  /**
   * Connects as the search user (su.ldapsearchuser + "," + su.ldaproot with
   * su.ldapsearchpassword) to su.host:su.port (LDAPS when su.secure) and completes env.
   */
  protected LdapContext connectAsAdminSearchuser() throws Exception {
    if (su.ldapsearchuser.length() == 0)
      throw new Exception("678030: No search user configured.");
    if (env == null)
      env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, (su.secure ? "ldaps://" : "ldap://") + su.host + ":" + su.port + "/");
    if (su.secure) {
      env.put(Context.SECURITY_PROTOCOL, "ssl");
      env.put("java.naming.ldap.factory.socket", "hob.hlc.util.LDAPUserSocFac");
    }
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, su.ldapsearchuser + "," + su.ldaproot);
    env.put(Context.SECURITY_CREDENTIALS, HlSet.m_decrypt_password(su.ldapsearchpassword, su.ldapsearchuser));
    env.put("java.naming.ldap.attributes.binary", STR_ATTR_FILE);
    env.put("com.sun.jndi.ldap.connect.timeout", "10000");
    env.put("com.sun.jndi.ldap.read.timeout", "60000");
    return new InitialLdapContext(env, null);
  }

  /** true when the server offers paged results and su does not switch them off */
  protected boolean determineSupportedControls() {
    if (su.disable_paged_search)
      return false;
    try {
      Attribute dsl_attr = ctx.getAttributes("", new String[] { "supportedControl" }).get("supportedControl");
      return dsl_attr != null && dsl_attr.contains(STR_OID_PAGED);
    } catch (NamingException e) {
      Log.ds_log.m_log(null, 900, "Cannot read the supported controls", new Integer(678040), e);
      return false;
    }
  }

  public synchronized void checkConnect() throws Exception {
    if (!b_Connect)
      throw new Exception(res.getString("\u7100"));
  }

  public synchronized void disconnect() {
    b_Connect = false;
    b_Suspend = false;
    m_close_ctx();
  }

  /** Suspends the connection: it is closed and opened again on the next use (checkConnect). */
  public synchronized void run() {
    if (!b_Connect)
      return;
    m_close_ctx();
    b_Connect = false;
    b_Suspend = true;
  }

  private void m_close_ctx() {
    if (ctx == null)
      return;
    try {
      ctx.close();
    } catch (NamingException e) {
      Log.ds_log.m_log(null, 900, "Exception", new Integer(678041), e);
    }
    ctx = null;
  }

  // ---------------------------------------------------------------- names

  /**
   * Mode 0: the DN in one form (attribute types lower case, no blanks around separators);
   * mode 1: its first RDN; mode 2: the rest after the first RDN ("" if none).
   */
  public String useLDAPParser(String str_dn, int in_mode) throws Exception {
    LdapName dsl_name = new LdapName(str_dn.trim());
    // index 0 is the last RDN of the string form
    int in_from = (in_mode == 1) ? dsl_name.size() - 1 : 0;
    int in_to = (in_mode == 2) ? dsl_name.size() - 2 : dsl_name.size() - 1;
    StringBuilder dsl_sb = new StringBuilder();
    for (int i = in_to; i >= in_from && i >= 0; i--) {
      Rdn dsl_rdn = dsl_name.getRdn(i);
      if (dsl_sb.length() > 0)
        dsl_sb.append(',');
      dsl_sb.append(dsl_rdn.getType().toLowerCase(Locale.ENGLISH)).append('=')
           .append(Rdn.escapeValue(dsl_rdn.getValue()));
    }
    return dsl_sb.toString();
  }

  /** Every doubled backslash becomes a single one: names from JNDI search results carry them doubled. */
  public String halveBackSlashes(String str) {
    StringBuilder dsl_sb = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      dsl_sb.append(ch);
      if (ch == '\\' && i + 1 < str.length() && str.charAt(i + 1) == '\\')
        i++;
    }
    return dsl_sb.toString();
  }

  /** the type letter of an entry from its object classes */
  public String hlGetOCID(Attributes ds_attrs) throws Exception {
    Attribute dsl_oc = (ds_attrs == null) ? null : ds_attrs.get("objectclass");
    if (dsl_oc == null)
      return "z";
    Vector<String> dsl_v = new Vector<String>();
    for (NamingEnumeration<?> e = dsl_oc.getAll(); e.hasMore();)
      dsl_v.add(String.valueOf(e.next()).toLowerCase(Locale.ENGLISH));
    String[][] strrr_map = {
      { "b", "hobgateway" }, { "g", "groupofnames", "groupofuniquenames", "group" },
      { "u", "person", "organizationalperson", "inetorgperson", "user" }, { "c", "container" },
      { "d", "organizationalunit" }, { "o", "organization" }, { "m", "domain", "dcobject" } };
    for (String[] strr : strrr_map) {
      for (int i = 1; i < strr.length; i++) {
        if (dsl_v.contains(strr[i]))
          return strr[0];
      }
    }
    if (su != null && su.ldapkeygroup.length() > 0 && dsl_v.contains(su.ldapkeygroup.toLowerCase(Locale.ENGLISH)))
      return "g";
    if (su != null && su.ldapkeyuser.length() > 0 && dsl_v.contains(su.ldapkeyuser.toLowerCase(Locale.ENGLISH)))
      return "u";
    return "z";
  }

  private static Name m_name(String str_dn) throws Exception {
    return new CompositeName().add(str_dn);
  }

  /** the DN of a search result below str_base */
  private String m_result_dn(SearchResult ds_sr, String str_base) {
    String str_name = halveBackSlashes(HelperAWT.m_cut_lead_trail("\"", ds_sr.getName()));
    if (str_name.length() == 0)
      return str_base;
    return (str_base.length() == 0) ? str_name : str_name + "," + str_base;
  }

  // ---------------------------------------------------------------- users cache

  private String m_cache_key(String str_key) {
    return su.host + ":" + su.port + "/" + String.valueOf(str_key).toLowerCase(Locale.ENGLISH);
  }

  public String getFromUsersCache(String str_key) {
    return dsg_users_cache.get(m_cache_key(str_key));
  }

  public void addToUsersCache(String str_key, String str_dn) {
    dsg_users_cache.put(m_cache_key(str_key), str_dn);
  }

  public void removeFromUsersCache(String str_key) {
    dsg_users_cache.remove(m_cache_key(str_key));
  }

  // ---------------------------------------------------------------- groups

  /** the values of attribute str_attr of the search result (e.g. the groups in memberOf) */
  public String[] getGroupsFromSearchResult(SearchResult ds_sr, String str_attr) throws Exception {
    Attribute dsl_attr = ds_sr.getAttributes().get(str_attr);
    if (dsl_attr == null)
      return new String[0];
    String[] strr = new String[dsl_attr.size()];
    for (int i = 0; i < strr.length; i++)
      strr[i] = String.valueOf(dsl_attr.get(i));
    return strr;
  }

  /** the DNs of the groups (su.ldapkeygroup) that list str_dn in su.ldapkeymembership */
  private String[] m_search_groups(String str_dn) throws Exception {
    if (su.ldapkeygroup.length() == 0 || su.ldapkeymembership.length() == 0)
      return new String[0];
    SearchControls dsl_sc = new SearchControls();
    dsl_sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
    dsl_sc.setReturningAttributes(new String[0]);
    NamingEnumeration<SearchResult> dsl_res = ctx.search(m_name(su.ldaproot), "(&(objectclass={0})({1}={2}))",
        new Object[] { su.ldapkeygroup, su.ldapkeymembership, str_dn }, dsl_sc);
    Vector<String> dsl_v = new Vector<String>();
    while (dsl_res.hasMore())
      dsl_v.add(m_result_dn(dsl_res.next(), su.ldaproot));
    return dsl_v.toArray(new String[0]);
  }

  /**
   * Writes to the connect node the trees (the entries above str_dn up to the root, child "trees")
   * and the groups (child "groups") of the user; the groups are searched unless already read.
   */
  protected void getTreesAndGroups(PNode pn_out, String str_dn, String str_context, String str_user,
      boolean bo_groups_evaluated) throws Exception {
    if (!bo_groups_evaluated) {
      psOurGroups = m_search_groups(str_dn);
      bGroupsAlreadyEvaluated = true;
    }
    Vector<String> dsl_trees = m_parents(str_dn);
    PNode pn_trees = pn_out.getNode("trees");
    for (int i = 0; i < dsl_trees.size(); i++)
      pn_trees.writeString("t" + i, dsl_trees.get(i), null);
    PNode pn_groups = pn_out.getNode("groups");
    for (int i = 0; i < psOurGroups.length; i++)
      pn_groups.writeString("g" + i, psOurGroups[i], null);
  }

  /** the DNs above str_dn, nearest first, down to the root (included) */
  private Vector<String> m_parents(String str_dn) throws Exception {
    Vector<String> dsl_v = new Vector<String>();
    LdapName dsl_root = new LdapName(su.ldaproot);
    LdapName dsl_name = new LdapName(str_dn);
    if (!dsl_name.startsWith(dsl_root))
      return dsl_v;
    for (int i = dsl_name.size() - 1; i >= dsl_root.size(); i--)
      dsl_v.add(useLDAPParser(dsl_name.getPrefix(i).toString(), 0));
    return dsl_v;
  }

  // ---------------------------------------------------------------- storage

  /** str_dn with the root (su.ldaproot) replaced by the storage base (su.storageBase) */
  protected String m_replace_base(Startup dsl_su, String str_dn) throws Exception {
    LdapName dsl_root = new LdapName(dsl_su.ldaproot);
    LdapName dsl_name = new LdapName(str_dn);
    if (!dsl_name.startsWith(dsl_root))
      throw new Exception("678031: " + str_dn + " is not below the root " + dsl_su.ldaproot);
    LdapName dsl_ret = new LdapName(dsl_su.storageBase);
    dsl_ret.addAll(dsl_name.getSuffix(dsl_root.size()));
    return useLDAPParser(dsl_ret.toString(), 0);
  }

  /** creates the entry holding the files at the storage DN, and the entries above it, when missing */
  protected void m_create_storage_user(Startup dsl_su, String str_storage_dn) throws Exception {
    try {
      ctx.getAttributes(m_name(str_storage_dn), new String[] { "objectclass" });
      return;
    } catch (javax.naming.NameNotFoundException e) {
      // created below
    }
    String str_parent = useLDAPParser(str_storage_dn, 2);
    if (str_parent.length() > 0)
      m_create_storage_user(dsl_su, str_parent);
    Rdn dsl_rdn = new Rdn(useLDAPParser(str_storage_dn, 1));
    BasicAttribute dsl_oc = new BasicAttribute("objectclass");
    dsl_oc.add("hobgateway");
    dsl_oc.add(STR_OC_FILE);
    javax.naming.directory.BasicAttributes dsl_attrs = new javax.naming.directory.BasicAttributes(true);
    dsl_attrs.put(dsl_oc);
    dsl_attrs.put("cn", String.valueOf(dsl_rdn.getValue()));
    dsl_attrs.put(dsl_rdn.getType(), String.valueOf(dsl_rdn.getValue()));
    ctx.createSubcontext(m_name(str_storage_dn), dsl_attrs);
    Log.ds_log.m_log(null, 800, "Storage entry created: " + str_storage_dn, new Integer(678042), null);
  }

  /** the DN the files of item str_id are stored at (own storage DN for null or "") */
  private String m_file_dn(String str_id) throws Exception {
    if (str_id == null || str_id.length() == 0)
      return str_storage_dn;
    if (su.storageBase.length() > 0)
      return m_replace_base(su, str_id);
    return str_id;
  }

  /** the files of the entry: name -> the stored value (name, 0, content); null when the entry has none */
  private HashMap<String, byte[]> m_read_files(String str_dn, boolean[] bo_has_oc) throws Exception {
    Attributes dsl_attrs = ctx.getAttributes(m_name(str_dn), new String[] { STR_ATTR_FILE, "objectclass" });
    HashMap<String, byte[]> dsl_map = new HashMap<String, byte[]>();
    Attribute dsl_file = dsl_attrs.get(STR_ATTR_FILE);
    if (dsl_file != null) {
      for (NamingEnumeration<?> e = dsl_file.getAll(); e.hasMore();) {
        Object dsl_o = e.next();
        byte[] byr = (dsl_o instanceof byte[]) ? (byte[]) dsl_o : String.valueOf(dsl_o).getBytes(StandardCharsets.UTF_8);
        int in_sep = 0;
        while (in_sep < byr.length && byr[in_sep] != 0)
          in_sep++;
        if (in_sep < byr.length)
          dsl_map.put(new String(byr, 0, in_sep, StandardCharsets.UTF_8), byr);
      }
    }
    if (bo_has_oc != null) {
      Attribute dsl_oc = dsl_attrs.get("objectclass");
      bo_has_oc[0] = false;
      for (int i = 0; dsl_oc != null && i < dsl_oc.size(); i++)
        bo_has_oc[0] |= STR_OC_FILE.equalsIgnoreCase(String.valueOf(dsl_oc.get(i)));
    }
    return dsl_map;
  }

  private static byte[] m_content(byte[] byr_value) {
    if (byr_value == null)
      return null;
    int in_sep = 0;
    while (byr_value[in_sep] != 0)
      in_sep++;
    byte[] byr = new byte[byr_value.length - in_sep - 1];
    System.arraycopy(byr_value, in_sep + 1, byr, 0, byr.length);
    return byr;
  }

  /**
   * Reads the files of item str_id (null or "": the own item). Method 0: the item's own file,
   * method 2: the item's own file, then the file of each entry above it up to the root that has
   * one. Per name a Vector of triples (id, dn, content); the own triple is always there, its
   * content null when the item has no such file.
   */
  public Vector[] getfiles(String str_id, String[] strr_names, int[] inr_methods) throws Exception {
    String str_dn = m_file_dn(str_id);
    Vector[] dsr_ret = new Vector[strr_names.length];
    HashMap<String, byte[]> dsl_own = m_read_files(str_dn, null);
    Vector<String> dsl_parents = null;
    for (int i = 0; i < strr_names.length; i++) {
      Vector<Object> dsl_v = new Vector<Object>();
      dsl_v.add(str_id);
      dsl_v.add(str_dn);
      dsl_v.add(m_content(dsl_own.get(strr_names[i])));
      if (inr_methods != null && i < inr_methods.length && inr_methods[i] == 2) {
        if (dsl_parents == null)
          dsl_parents = m_parents(str_dn);
        for (String str_parent : dsl_parents) {
          byte[] byr = m_content(m_read_files(str_parent, null).get(strr_names[i]));
          if (byr != null) {
            dsl_v.add(str_id);
            dsl_v.add(str_parent);
            dsl_v.add(byr);
          }
        }
      }
      dsr_ret[i] = dsl_v;
    }
    return dsr_ret;
  }

  /** Writes the files of item str_id (null or "": the own item) in one change; null content deletes. */
  public void putfiles(String str_id, String[] strr_names, byte[][] byrr_content) throws Exception {
    String str_dn = m_file_dn(str_id);
    boolean[] bor_has_oc = new boolean[1];
    HashMap<String, byte[]> dsl_own = m_read_files(str_dn, bor_has_oc);
    Vector<ModificationItem> dsl_mods = new Vector<ModificationItem>();
    boolean bo_add = false;
    for (int i = 0; i < strr_names.length; i++) {
      byte[] byr_old = dsl_own.get(strr_names[i]);
      if (byr_old != null)
        dsl_mods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(STR_ATTR_FILE, byr_old)));
      if (byrr_content[i] == null)
        continue;
      ByteArrayOutputStream dsl_out = new ByteArrayOutputStream();
      byte[] byr_name = strr_names[i].getBytes(StandardCharsets.UTF_8);
      dsl_out.write(byr_name, 0, byr_name.length);
      dsl_out.write(0);
      dsl_out.write(byrr_content[i], 0, byrr_content[i].length);
      dsl_mods.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(STR_ATTR_FILE, dsl_out.toByteArray())));
      bo_add = true;
    }
    if (bo_add && !bor_has_oc[0])
      dsl_mods.add(0, new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("objectclass", STR_OC_FILE)));
    if (dsl_mods.size() > 0)
      ctx.modifyAttributes(m_name(str_dn), dsl_mods.toArray(new ModificationItem[0]));
  }

  // ---------------------------------------------------------------- attributes

  /** Command 36: sets attribute "attr" of entry "id" to the data (null data removes it). */
  public void writeAttribute(PNode pNd, byte[] pByte) throws Exception {
    String str_attr = pNd.readString("attr", "");
    if (str_attr.length() == 0)
      throw new Exception("678032: No attribute specified.");
    ModificationItem dsl_mod = (pByte == null)
        ? new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(str_attr))
        : new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(str_attr, pByte));
    ctx.modifyAttributes(m_name(pNd.readString("id", "")), new ModificationItem[] { dsl_mod });
  }

  /** Command 38: replaces the attributes in child "attrs" of entry "id"; an empty value removes one. */
  public String putAttr(PNode pNdCom) throws Exception {
    PNode pn_attrs = pNdCom.getExistingChild("attrs");
    if (pn_attrs == null || pn_attrs.getAttrCount() == 0)
      throw new Exception("678033: No attributes specified.");
    Vector<ModificationItem> dsl_mods = new Vector<ModificationItem>();
    for (Enumeration<String> e = pn_attrs.enumAttrs(); e.hasMoreElements();) {
      String str_name = e.nextElement();
      String str_val = pn_attrs.readString(str_name, "");
      dsl_mods.add(str_val.length() == 0
          ? new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(str_name))
          : new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(str_name, str_val)));
    }
    String str_id = pNdCom.readString("id", "");
    ctx.modifyAttributes(m_name(str_id), dsl_mods.toArray(new ModificationItem[0]));
    return str_id;
  }

  /**
   * Command 8: the attributes (comma separated names, null = all) of the entry; several values of
   * one attribute are joined by a line feed, binary values are base64.
   */
  protected byte[] getAttributesData(String str_dn, String str_attrs, boolean bo_xml) throws Exception {
    String[] strr = (str_attrs == null) ? null : str_attrs.split("\\s*,\\s*");
    Attributes dsl_attrs = ctx.getAttributes(m_name(str_dn), strr);
    PNode pn_ret = new PNode("attributes", null);
    pn_ret.bXML = bo_xml;
    for (NamingEnumeration<? extends Attribute> e = dsl_attrs.getAll(); e.hasMore();) {
      Attribute dsl_attr = e.next();
      StringBuilder dsl_sb = new StringBuilder();
      for (int i = 0; i < dsl_attr.size(); i++) {
        Object dsl_o = dsl_attr.get(i);
        dsl_sb.append(i > 0 ? "\n" : "").append((dsl_o instanceof byte[])
            ? Base64.getEncoder().encodeToString((byte[]) dsl_o) : String.valueOf(dsl_o));
      }
      pn_ret.writeString(dsl_attr.getID(), dsl_sb.toString(), null);
    }
    return pn_ret.toByteArray();
  }

  // ---------------------------------------------------------------- generic commands

  /**
   * Commands 0, 1, 10 on the items below the context "dnn": 0 creates the item "name" of type
   * "type" (attributes of a user in child "attrs"), 1 deletes the item "name", 10 renames the
   * item "name" to "newname" below "newdnn" (default: the same context).
   * @return the DN of the new, deleted or moved item
   */
  public synchronized String hlGenNode(PNode PNode_In, int iMove) throws Exception {
    String str_context = PNode_In.readString("dnn", "");
    String str_name = PNode_In.readString("name", "");
    if (str_name.length() == 0)
      throw new Exception("678034: No name specified.");
    switch (iMove) {
      case 0: {
        String str_type = PNode_In.readString("type", "");
        if (str_type.length() != 1)
          throw new Exception("678035: No item type specified.");
        HashMap<String, String> dsl_map = new HashMap<String, String>();
        PNode pn_attrs = PNode_In.getExistingChild("attrs");
        if (pn_attrs != null) {
          for (Enumeration<String> e = pn_attrs.enumAttrs(); e.hasMoreElements();) {
            String str_key = e.nextElement();
            dsl_map.put(str_key, pn_attrs.readString(str_key, ""));
          }
        }
        return new LDAP_Helper().m_createnode(str_context, str_name, str_type.charAt(0), dsl_map, su, ctx);
      }
      case 1:
        new LDAP_Helper().m_deletenode(str_context, str_name, ' ', ctx);
        return str_name + "," + str_context;
      default: {
        String str_new = PNode_In.readString("newname", str_name) + "," + PNode_In.readString("newdnn", str_context);
        ctx.rename(m_name(str_name + "," + str_context), m_name(str_new));
        return str_new;
      }
    }
  }

  /** Command 4: the members of group "dnn"; 5: the groups that have "dnn" as member. Attributes dn0, dn1, ... */
  protected byte[] hlGetMembers(PNode PNode_In, int iCommNr) throws Exception {
    String str_dn = PNode_In.readString("dnn", sOurDN);
    String[] strr;
    if (iCommNr == 4) {
      Attribute dsl_attr = ctx.getAttributes(m_name(str_dn), new String[] { su.ldapkeymembership }).get(su.ldapkeymembership);
      strr = new String[(dsl_attr == null) ? 0 : dsl_attr.size()];
      for (int i = 0; i < strr.length; i++)
        strr[i] = String.valueOf(dsl_attr.get(i));
    } else {
      strr = m_search_groups(str_dn);
    }
    PNode pn_ret = new PNode("members", null);
    pn_ret.bXML = PNode_In.readBool("xml", false);
    for (int i = 0; i < strr.length; i++)
      pn_ret.writeString("dn" + i, strr[i], null);
    return pn_ret.toByteArray();
  }

  /** Command 14: "true" when user "dn" (default: the own DN) is member of group "group". */
  protected byte[] hlGenIsUserInGroup(PNode PNode_In) throws Exception {
    String str_group = PNode_In.readString("group", "");
    SearchControls dsl_sc = new SearchControls();
    dsl_sc.setSearchScope(SearchControls.OBJECT_SCOPE);
    dsl_sc.setReturningAttributes(new String[0]);
    NamingEnumeration<SearchResult> dsl_res = ctx.search(m_name(str_group), "({0}={1})",
        new Object[] { su.ldapkeymembership, PNode_In.readString("dn", sOurDN) }, dsl_sc);
    return String.valueOf(dsl_res.hasMore()).getBytes(StandardCharsets.ISO_8859_1);
  }

  /** Command 15: "true" when user "dn" (default: the own DN) is anywhere below "tree"; 16: directly below it. */
  protected byte[] hlGenIsUserInTree(PNode PNode_In, int iCommNr) throws Exception {
    LdapName dsl_user = new LdapName(PNode_In.readString("dn", sOurDN));
    LdapName dsl_tree = new LdapName(PNode_In.readString("tree", ""));
    boolean bo_in = dsl_user.size() > dsl_tree.size() && dsl_user.startsWith(dsl_tree)
        && (iCommNr == 15 || dsl_user.size() == dsl_tree.size() + 1);
    return String.valueOf(bo_in).getBytes(StandardCharsets.ISO_8859_1);
  }

  /**
   * Command 34: search below "dnn" (default: the root) with "searchfilter" and "scope" (0 base,
   * 1 one level, 2 subtree = default); the answer lists the entries as getTree does.
   */
  protected byte[] hlGenSearch(PNode PNode_In) throws Exception {
    String str_base = PNode_In.readString("dnn", su.ldaproot);
    String str_filter = PNode_In.readString("searchfilter", "(objectclass=*)");
    boolean bo_xml = PNode_In.readBool("xml", false);
    SearchControls dsl_sc = new SearchControls();
    dsl_sc.setSearchScope(PNode_In.readInt("scope", SearchControls.SUBTREE_SCOPE));
    dsl_sc.setReturningAttributes(new String[] { "objectclass" });
    PNode pn_ret = new PNode("search", null);
    pn_ret.bXML = bo_xml;
    if (bPagedSearchSupported) {
      pn_ret.writeBool("xml", bo_xml, false);
      new hob.hlc.util.LDAPext(su).m_paged_search(pn_ret, ctx, m_name(str_base), str_filter, dsl_sc);
      pn_ret.delAttr("xml");
    } else {
      m_handle_search_results(ctx.search(m_name(str_base), str_filter, dsl_sc), pn_ret, bo_xml, str_base, 0);
    }
    return pn_ret.toByteArray();
  }

  /**
   * Adds the results below str_base to pn_ret: XML as children dn&lt;n&gt; (name, id = type letter
   * + DN), text as child per entry holding "#" = type letter + DN.
   * @return the next number
   */
  public int m_handle_search_results(NamingEnumeration<SearchResult> ds_results, PNode pn_ret, boolean bo_xml,
      String str_base, int in_counter) throws Exception {
    while (ds_results.hasMore()) {
      SearchResult dsl_sr = ds_results.next();
      String str_dn = m_result_dn(dsl_sr, str_base);
      String str_id = hlGetOCID(dsl_sr.getAttributes()) + str_dn;
      if (bo_xml) {
        Helper.m_write_node("dn" + in_counter, str_dn, str_id, pn_ret);
      } else {
        PNode pn_sub = new PNode(str_dn, null);
        pn_sub.writeString("#", str_id, "");
        pn_ret.addNode(pn_sub);
      }
      in_counter++;
    }
    return in_counter;
  }

  /** Command 35: "true" when "password" is the password of "dn" (default: the own DN). */
  protected boolean onVerify(PNode PNode_In) throws Exception {
    String str_dn = PNode_In.readString("dn", sOurDN);
    String str_pw = PNode_In.readString("password", "");
    if (str_pw.length() == 0)
      return false;
    Hashtable dsl_env = (Hashtable) env.clone();
    dsl_env.put(Context.SECURITY_PRINCIPAL, str_dn);
    dsl_env.put(Context.SECURITY_CREDENTIALS, str_pw);
    try {
      new InitialLdapContext(dsl_env, null).close();
      return true;
    } catch (javax.naming.AuthenticationException e) {
      return false;
    }
  }

  /** the commands are answered by the subclass connected to the server */
  public byte[] hlGeneric(PNode pn_cmd, byte[] byr_data) throws Exception {
    throw new Exception(res.getString("\u7111") + ": " + pn_cmd.readInt("cmd", -1));
  }
}
