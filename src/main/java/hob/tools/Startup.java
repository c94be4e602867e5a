package hob.tools;

/**
 * The settings of a connection (to the LDAP server or to the EA server). The field names are
 * the keys of a startup file / connect PNode; CHM.deserObj and CHM.serial copy between the two.
 */
public class Startup {
	// LDAP server
	public String host = "";
	public int port = 0;
	public boolean secure = false;
	public String user = "";
	public String password = "";
	public String context = "";
	public String ldaproot = "";
	public int srvtype = 0;
	public boolean disable_paged_search = false;
	public boolean ldap_pw_sha = false;
	public String ldapkeygroup = "";
	public String ldapkeymember = "";
	public String ldapkeymembership = "";
	public String ldapkeyuser = "";
	public String ldapsearch_ok_attr = "";
	public String ldapsearch_ok_dn = "";
	public String ldapsearch_ok_id = "";
	public String ldapsearchattr = "";
	public String ldapsearchuser = "";
	public String ldapsearchpassword = "";
	public String ldapsearchuserstart = "";
	public String ldapuserprefix = "";
	public String managerof = "";
	public String storageBase = "";
	public int inherit = 0;
	public int conn_state = 0;
	public String cert = "";
	public String sdh_cert = "";
	public String weburl = "";
	// EA server
	public String hostip1 = "";
	public int own_port = 0;
}
