/*
 * Tests LDAP_Radius_Racf logins, stored files, generic commands and the LDAP helper classes
 * against one in-memory directory server, started once for the whole class from the stubs/ldap
 * data. Each test builds a startup node with m_startup, which aims the stub file at the server's
 * plain LDAP port and a user name. m_login deserializes that node into a Startup, connects, and
 * leaves the connect result in the shared dsg_connect slot for the assertions. Generic commands
 * are built by m_cmd and their byte answers decoded by m_gen or parsed as a PNode. All tests share
 * the one server, so entries a test creates or deletes stay for the tests that run after it.
 */
package hob.hlc.util;

import static org.junit.jupiter.api.Assertions.*;

import hob.hlc.HlSet;
import hob.hlc.ldapsrv.LDAPServer;
import hob.hlc.srv.sipset;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.Startup;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** The LDAP backend (LDAP_Radius_Racf on hob.hlc.LDAPSet) against the LDAP server of stubs/ldap. */
@Timeout(60)
class LDAP_Radius_RacfTest {

	/**
	 * Set by m_start and shut down by m_stop; m_startup, m_admin_ctx and the LDAPS tests read its
	 * listener ports, so it must be running before any test body.
	 */
	static InMemoryDirectoryServer dsg_srv;
	static final String STR_ROOT = "dc=hob,dc=test";
	static final String STR_JDOE = "cn=jdoe,ou=users," + STR_ROOT;
	/** certificate with subject CN=jdoe, O=hob */
	static final String STR_CERT = "MIIBUTCB+aADAgECAgg2nL9KgEBcXjAKBggqhkjOPQQDAjAdMQwwCgYDVQQKEwNob2IxDTALBgNVBAMTBGpkb2UwIBcNMjYxMjE3MTMwOTM1WhgPMjEyNjExMjMxMzA5MzVaMB0xDDAKBgNVBAoTA2hvYjENMAsGA1UEAxMEamRvZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABANnzG2uZVdy/sX4lLvIs/e0zLTszHjw4jlOqy2X9q3N56DgxsszBnWRvwbRO25jiJhi9w4jcEhiIoWyQTMMPCijITAfMB0GA1UdDgQWBBQXwmeJDWFEv1/rYtBvHxDVoqEc2DAKBggqhkjOPQQDAgNHADBEAiA5rHvkrp6cpLGf5JNkQzAej9YTWE8yS9ZqNsonDROEMwIgDQi4ji3p8Ytdc4zVe314v8BCCVzOVn4CllHQ7w+OYbw=";

	@BeforeAll
	static void m_start() throws Exception {
		// The listeners started here are later looked up by the names "LDAP" and "LDAPS"; the same
		// keystore file later serves the LDAPS test as its trust store.
		dsg_srv = LDAPServer.start(0, 0, "stubs/ldap", "stubs/install/sslsettings/keystore.p12", "changeit");
	}

	@AfterAll
	static void m_stop() {
		// Passing true to the UnboundID shutDown also closes connections still open, including
		// those the tests never disconnected.
		dsg_srv.shutDown(true);
	}

	/** the sample startup file for user str_user, pointed at the test server */
	static PNode m_startup(String str_user) {
		// The stub file is read anew on each call, so a test may change its node without affecting
		// any other test.
		PNode pn = new PNode(CHM.getLFile("stubs/ldap/startup.hxml", 0, -1));
		// The port is taken from the running server, so the stub file need not know it.
		pn.writeInt("port", dsg_srv.getListenPort("LDAP"), 0);
		pn.writeString("user", str_user, "");
		return pn;
	}

	/**
	 * Holds only the result of the latest m_login; each login overwrites it, so tests read it
	 * right after the login they check.
	 */
	static PNode[] dsg_connect = new PNode[1];

	static LDAP_Radius_Racf m_login(PNode pn, LDAPUser dsl_user) throws Exception {
		Startup dsl_su = new Startup();
		CHM.deserObj(pn, dsl_su);
		// dsl_user is null except in the LDAPS test, which hands over its own LDAPUser connection.
		LDAP_Radius_Racf dsl_ldap = new LDAP_Radius_Racf(-1, dsl_user, pn, new sipset.SubSipSet());
		// The connect result is stored rather than returned, so the caller gets the
		// LDAP_Radius_Racf object back for later calls on the same session.
		dsg_connect[0] = dsl_ldap.connect(dsl_su);
		return dsl_ldap;
	}

	/**
	 * Builds a command node: cmd holds the number and the rest are name/value pairs, e.g.
	 * m_cmd(35, "dn", x, "password", "pw") gives cmd=35, dn=x, password=pw; an odd count of
	 * strings throws ArrayIndexOutOfBoundsException.
	 */
	static PNode m_cmd(int in_cmd, String... strr_kv) {
		PNode pn = new PNode();
		pn.writeInt("cmd", in_cmd, -1);
		for (int i = 0; i < strr_kv.length; i += 2)
			pn.writeString(strr_kv[i], strr_kv[i + 1], null);
		return pn;
	}

	static String m_gen(HlSet dsl_set, PNode pn_cmd, byte[] byr) throws Exception {
		// "8859_1" maps each byte to one char, so any answer bytes decode without loss; the tests
		// compare the result as text.
		return new String(dsl_set.hlGeneric(pn_cmd, byr), "8859_1");
	}

	@Test
	void loginSearchesTheUserThenUsesTheCache() throws Exception {
		m_login(m_startup("staff1"), null);
		// Lowercased because the DN spelling returned may differ in case from the stub data.
		assertEquals("cn=staff1,cn=staff," + STR_ROOT, dsg_connect[0].readString("dn", "").toLowerCase());
		assertEquals("cn=staff," + STR_ROOT, dsg_connect[0].getNode("trees").readString("t0", "").toLowerCase());
		// the stored search result is handed back for the next login
		assertEquals("staff1", dsg_connect[0].readString("ldapsearch_ok_id", ""));
		// jdoe: groups come with the search (memberOf), the second login takes the users cache
		PNode pn = m_startup("jdoe");
		// With memberOf named as the key, the groups arrive with the user search itself.
		pn.writeString("ldapkeymember", "memberOf", "");
		m_login(pn, null);
		m_login(pn, null);
		// The cached second login carries no ldapsearch_ok_id, unlike the search-based staff1
		// login above.
		assertNull(dsg_connect[0].readString("ldapsearch_ok_id", null));
		assertEquals("cn=staffgroup,ou=users," + STR_ROOT, dsg_connect[0].getNode("groups").readString("g0", ""));
	}

	@Test
	void loginErrors() throws Exception {
		PNode pn = m_startup("nobody");
		// Only the code prefix of the message is compared, so the text after it may change.
		assertTrue(assertThrows(Exception.class, () -> m_login(pn, null)).getMessage().startsWith("678009"));
		// a name given as attribute=value is matched as written: "cn=j*" is no wildcard for jdoe
		PNode pn_star = m_startup("cn=j*");
		assertTrue(assertThrows(Exception.class, () -> m_login(pn_star, null)).getMessage().startsWith("678009"));
		PNode pn_pw = m_startup("jdoe");
		pn_pw.writeString("ldapsearchpassword", "wrong", "");
		// A wrong search password surfaces as JNDI's own AuthenticationException, not as a coded
		// message.
		assertThrows(javax.naming.AuthenticationException.class, () -> m_login(pn_pw, null));
		PNode pn_mgr = m_startup("jdoe");
		pn_mgr.writeString("managerof", "cn=gone," + STR_ROOT, "");
		assertTrue(assertThrows(Exception.class, () -> m_login(pn_mgr, null)).getMessage().startsWith("678019"));
		PNode pn_adm = m_startup("jdoe");
		// The same conn_state value lets searchuser log in elsewhere in this class but is refused
		// for jdoe.
		pn_adm.writeInt("conn_state", 8, 0);
		assertTrue(assertThrows(Exception.class, () -> m_login(pn_adm, null)).getMessage().startsWith("678020"));
	}

	@Test
	void certificateLogin() throws Exception {
		// An empty user name leaves the certificate alone to identify the entry.
		PNode pn = m_startup("");
		pn.writeString("cert", STR_CERT, "");
		m_login(pn, null);
		assertEquals(STR_JDOE, dsg_connect[0].readString("dn", ""));
		// mode 1: nobody has this certificate stored
		pn.writeInt("ldap_ssl_auth_mode", 1, 0);
		assertTrue(assertThrows(Exception.class, () -> m_login(pn, null)).getMessage().startsWith("678719"));
	}

	@Test
	void storedFilesInheritedAndWriteChecked() throws Exception {
		LDAP_Radius_Racf dsl_ldap = m_login(m_startup("jdoe"), null);
		// With mode 2 the vector has six slots: slot 2 is null because jdoe's own entry holds no
		// g.hxml, slot 4 names the root entry and slot 5 holds its file, whose logcount is 5.
		Vector[] dsr_v = dsl_ldap.getfiles(STR_JDOE, new String[] { "g.hxml" }, new int[] { 2 });
		assertEquals(6, dsr_v[0].size());
		assertNull(dsr_v[0].elementAt(2));
		assertEquals(STR_ROOT, dsr_v[0].elementAt(4));
		assertEquals(5, new PNode((byte[]) dsr_v[0].elementAt(5)).readInt("logcount", 0));
		// own file written, the idle connection suspended (run) and reopened, then the file deleted
		dsl_ldap.putfiles(STR_JDOE, new String[] { "g.hxml" }, new byte[][] { "logcount=9".getBytes() });
		// After run the next getfiles must reopen the connection itself.
		dsl_ldap.run();
		dsr_v = dsl_ldap.getfiles(STR_JDOE, new String[] { "g.hxml" }, new int[] { 0 });
		assertEquals("logcount=9", new String((byte[]) dsr_v[0].elementAt(2)));
		// A null DN targets the logged-in user's own entry, jdoe here, and a null content deletes
		// the file, as the following null read shows.
		dsl_ldap.putfiles(null, new String[] { "g.hxml" }, new byte[][] { null });
		assertNull(dsl_ldap.getfiles(STR_JDOE, new String[] { "g.hxml" }, new int[] { 0 })[0].elementAt(2));
		// the search user in an administration session may write other items
		PNode pn_adm = m_startup("searchuser");
		pn_adm.writeInt("conn_state", 8, 0);
		// searchuser in an administration session may write under jdoe; asmith, logged in
		// normally, is refused the same delete.
		m_login(pn_adm, null).putfiles(STR_JDOE, new String[] { "x.hxml" }, new byte[][] { { 'x' } });
		assertThrows(Exception.class, () -> m_login(m_startup("asmith"), null).putfiles(STR_JDOE,
				new String[] { "x.hxml" }, new byte[][] { null }));
		dsl_ldap.disconnect();
		// Once disconnected, getfiles throws instead of reconnecting.
		assertThrows(Exception.class, () -> dsl_ldap.getfiles(null, new String[] { "x.hxml" }, new int[] { 0 }));
	}

	@Test
	void storageBaseKeepsTheFilesApart() throws Exception {
		PNode pn = m_startup("bsub");
		// With a storage base the user's files live in a separate tree: cn=bsub,ou=sub,ou=users
		// plus ou=storage ahead of the root gives the DN checked below.
		pn.writeString("storageBase", "ou=storage," + STR_ROOT, "");
		LDAP_Radius_Racf dsl_ldap = m_login(pn, null);
		dsl_ldap.putfiles(null, new String[] { "a.hxml" }, new byte[][] { "a=1".getBytes() });
		Vector[] dsr_v = dsl_ldap.getfiles(null, new String[] { "a.hxml" }, new int[] { 0 });
		assertEquals("cn=bsub,ou=sub,ou=users,ou=storage," + STR_ROOT, dsr_v[0].elementAt(1));
		assertEquals("a=1", new String((byte[]) dsr_v[0].elementAt(2)));
	}

	@Test
	void everyGenericCommand() throws Exception {
		PNode pn_adm = m_startup("searchuser");
		pn_adm.writeInt("conn_state", 8, 0);
		LDAP_Radius_Racf dsl_ldap = m_login(pn_adm, null);
		// The commands run in order and depend on each other: 0 creates ou=tmp and then tuser
		// inside it, 35 checks passwords, 10 renames tuser to tuser2, and 1 later deletes tuser2
		// before ou=tmp.
		assertEquals("ou=tmp," + STR_ROOT, m_gen(dsl_ldap, m_cmd(0, "dnn", STR_ROOT, "name", "tmp", "type", "d"), null));
		PNode pn_user = m_cmd(0, "dnn", "ou=tmp," + STR_ROOT, "name", "tuser", "type", "u");
		pn_user.getNode("attrs").writeString("uid", "tuser", null);
		pn_user.getNode("attrs").writeString("userPassword", "pw", null);
		String str_user = m_gen(dsl_ldap, pn_user, null);
		assertEquals("cn=tuser,ou=tmp," + STR_ROOT, str_user);
		assertEquals("true", m_gen(dsl_ldap, m_cmd(35, "dn", str_user, "password", "pw"), null));
		assertEquals("false", m_gen(dsl_ldap, m_cmd(35, "dn", str_user, "password", "bad"), null));
		// The rename returns the new DN, which every later command on this user takes.
		str_user = m_gen(dsl_ldap, m_cmd(10, "dnn", "ou=tmp," + STR_ROOT, "name", "cn=tuser", "newname", "cn=tuser2"), null);
		assertEquals("u", new PNode(dsl_ldap.hlGeneric(m_cmd(13, "id", str_user), null)).readString("type", ""));
		assertEquals("", m_gen(dsl_ldap, m_cmd(2), null));
		// An uppercase CN with spaces around the comma still resolves to the normalized STR_JDOE.
		assertEquals(STR_JDOE, new PNode(dsl_ldap.hlGeneric(m_cmd(11, "dn", "CN=jdoe , ou=users,dc=hob,dc=test"), null)).readString("id", ""));
		assertEquals(STR_JDOE, new PNode(dsl_ldap.hlGeneric(m_cmd(12, "id", STR_JDOE), null)).readString("dn", ""));
		String str_group = "cn=staffgroup,ou=users," + STR_ROOT;
		assertEquals(STR_JDOE, new PNode(dsl_ldap.hlGeneric(m_cmd(4, "dnn", str_group), null)).readString("dn0", ""));
		assertEquals(str_group, new PNode(dsl_ldap.hlGeneric(m_cmd(5, "dnn", STR_JDOE), null)).readString("dn0", ""));
		assertEquals("true", m_gen(dsl_ldap, m_cmd(14, "dn", STR_JDOE, "group", str_group), null));
		assertEquals("false", m_gen(dsl_ldap, m_cmd(14, "dn", str_user, "group", str_group), null));
		assertEquals("true", m_gen(dsl_ldap, m_cmd(15, "dn", STR_JDOE, "tree", STR_ROOT), null));
		assertEquals("false", m_gen(dsl_ldap, m_cmd(16, "dn", STR_JDOE, "tree", STR_ROOT), null));
		// The answer holds one child node per entry matching the filter under ou=many.
		assertEquals(6, new PNode(dsl_ldap.hlGeneric(m_cmd(34, "dnn", "ou=many," + STR_ROOT, "searchfilter", "(cn=m20*)"), null)).getNodeCount());
		dsl_ldap.hlGeneric(m_cmd(36, "id", str_user, "attr", "description"), "d1".getBytes());
		PNode pn_put = m_cmd(38, "id", str_user);
		pn_put.getNode("attrs").writeString("sn", "s2", null);
		dsl_ldap.hlGeneric(pn_put, null);
		PNode pn_attrs = new PNode(dsl_ldap.hlGeneric(m_cmd(8, "dnn", str_user, "attributes", "description,sn"), null));
		assertEquals("d1", pn_attrs.readString("description", ""));
		assertEquals("s2", pn_attrs.readString("sn", ""));
		// The child must go first; ou=tmp is deleted only once empty.
		dsl_ldap.hlGeneric(m_cmd(1, "dnn", "ou=tmp," + STR_ROOT, "name", "cn=tuser2"), null);
		dsl_ldap.hlGeneric(m_cmd(1, "dnn", STR_ROOT, "name", "ou=tmp"), null);
		// Looking up the deleted ou=tmp must fail.
		assertThrows(Exception.class, () -> dsl_ldap.hlGeneric(m_cmd(13, "id", "ou=tmp," + STR_ROOT), null));
		// An unknown command number is refused, and the message ends with that number.
		assertTrue(assertThrows(Exception.class, () -> dsl_ldap.hlGeneric(m_cmd(77), null)).getMessage().endsWith(": 77"));
		// a user writes only to his own entry
		LDAP_Radius_Racf dsl_user = m_login(m_startup("asmith"), null);
		// asmith writing an attribute of jdoe fails with 678002, and creating an entry under the
		// root fails with 678011.
		assertTrue(assertThrows(Exception.class, () -> dsl_user.hlGeneric(m_cmd(36, "id", STR_JDOE, "attr", "sn"), null)).getMessage().startsWith("678002"));
		assertTrue(assertThrows(Exception.class, () -> dsl_user.hlGeneric(m_cmd(0, "dnn", STR_ROOT, "name", "x", "type", "d"), null)).getMessage().startsWith("678011"));
	}

	@Test
	void helperCreatesDeletesAndChangesPassword() throws Exception {
		PNode pn_adm = m_startup("searchuser");
		pn_adm.writeInt("conn_state", 8, 0);
		LDAP_Radius_Racf dsl_ldap = m_login(pn_adm, null);
		HashMap dsl_map = new HashMap();
		dsl_map.put("uid", "huser");
		dsl_map.put("userPassword", "pw1");
		// Besides attributes the map carries a group DN mapped to "memberof"; the membership check
		// after creation shows the new user joined that group.
		dsl_map.put("cn=staffgroup,ou=users," + STR_ROOT, "memberof");
		String str_dn = dsl_ldap.createnode("ou=users," + STR_ROOT, "huser", 'u', dsl_map);
		assertEquals("cn=huser,ou=users," + STR_ROOT, str_dn);
		assertEquals("true", m_gen(dsl_ldap, m_cmd(14, "dn", str_dn, "group", "cn=staffgroup,ou=users," + STR_ROOT), null));
		Startup dsl_su = new Startup();
		CHM.deserObj(pn_adm, dsl_su);
		// Each password change gets a fresh admin context from m_admin_ctx.
		new LDAP_Helper().m_change_pw(str_dn, "pw2", dsl_su, m_admin_ctx());
		assertEquals("true", m_gen(dsl_ldap, m_cmd(35, "dn", str_dn, "password", "pw2"), null));
		// server type 1 takes userPassword as well
		dsl_su.srvtype = 1;
		new LDAP_Helper().m_change_pw(str_dn, "pw3", dsl_su, m_admin_ctx());
		assertEquals("true", m_gen(dsl_ldap, m_cmd(35, "dn", str_dn, "password", "pw3"), null));
		// Type 'c' is refused by createnode with 835502, and deleting ou=users as type 'd' is
		// refused with 835000.
		assertTrue(assertThrows(Exception.class, () -> dsl_ldap.createnode(STR_ROOT, "x", 'c', null)).getMessage().startsWith("835502"));
		assertTrue(assertThrows(Exception.class, () -> dsl_ldap.deleteNode(STR_ROOT, "ou=users", 'd')).getMessage().startsWith("835000"));
		// Removes huser again, so the shared server keeps no trace of it; the lookup after must
		// fail.
		dsl_ldap.deleteNode("ou=users," + STR_ROOT, "cn=huser", 'u');
		assertThrows(Exception.class, () -> dsl_ldap.hlGeneric(m_cmd(13, "id", str_dn), null));
	}

	@Test
	void helperCreatesUserAndGroupOnServerType2() throws Exception {
		// A separate startup file for server type 2, aimed at the LDAPS listener instead of the
		// plain one.
		PNode pn = new PNode(CHM.getLFile("stubs/ldap/startup-srvtype2.hxml", 0, -1));
		pn.writeInt("port", dsg_srv.getListenPort("LDAPS"), 0);
		pn.writeString("user", "searchuser", "");
		pn.writeInt("conn_state", 8, 0);
		// The trust store properties are JVM-wide, so they are set only around the login and
		// cleared in finally even when it fails.
		System.setProperty("javax.net.ssl.trustStore", "stubs/install/sslsettings/truststore.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		LDAP_Radius_Racf dsl_ldap;
		try {
			dsl_ldap = m_login(pn, null);
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
		HashMap dsl_map = new HashMap();
		dsl_map.put("uid", "t2user");
		dsl_map.put("userPassword", "pw1");
		String str_user = dsl_ldap.createnode("ou=users," + STR_ROOT, "t2user", 'u', dsl_map);
		assertEquals("66048", dsg_srv.getEntry(str_user).getAttributeValue("userAccountControl"));
		HashMap dsl_members = new HashMap();
		dsl_members.put(str_user, "member");
		// The group is created with the new user as a member, which the membership check then
		// confirms.
		String str_group = dsl_ldap.createnode("ou=users," + STR_ROOT, "t2group", 'g', dsl_members);
		assertEquals("true", m_gen(dsl_ldap, m_cmd(14, "dn", str_user, "group", str_group), null));
	}

	@Test
	void browseOneLevelWithPaging() throws Exception {
		LDAP_Radius_Racf dsl_ldap = m_login(m_startup("jdoe"), null);
		// text: one node named as the explored entry, its id in "#", one entry per item below
		PNode pn = new PNode(dsl_ldap.hlGeneric(m_cmd(3, "dnn", "ou=many," + STR_ROOT), null));
		PNode pn_many = pn.getNode("ou=many");
		assertEquals("dou=many," + STR_ROOT, pn_many.readString("#", ""));
		assertEquals("ucn=m205,ou=many," + STR_ROOT, pn_many.readString("cn=m205", ""));
		// 206 counts the "#" id together with the entries below ou=many.
		assertEquals(206, pn_many.getAttrCount());
		// xml: "own" plus one child per item; containers and OUs below the root
		PNode pn_cmd = m_cmd(3);
		// Without dnn the xml browse starts at the root: its own id carries 'o', containers such
		// as cn=Staff carry 'c', and eight child nodes come back.
		pn_cmd.writeBool("xml", true, false);
		PNode pn_x = new PNode(dsl_ldap.hlGeneric(pn_cmd, null));
		assertEquals("o" + STR_ROOT, pn_x.getNode("own").readString("id", ""));
		assertEquals("ccn=Staff," + STR_ROOT, m_find(pn_x, "cn=Staff").readString("id", ""));
		assertEquals(8, pn_x.getNodeCount());
		// without paging the server's size limit cuts the list
		PNode pn_nopage = m_startup("jdoe");
		pn_nopage.writeBool("disable_paged_search", true, false);
		pn = new PNode(m_login(pn_nopage, null).hlGeneric(m_cmd(3, "dnn", "ou=many," + STR_ROOT), null));
		// The same count minus the "#" id leaves 200 entries, so without paging the server's size
		// limit lets only that many through.
		assertEquals(201, pn.getNode("ou=many").getAttrCount());
		// a paged browse or search of a missing entry fails and leaves no paging on the connection
		LdapContext dsl_ctx = m_admin_ctx();
		PNode pn_gone = m_cmd(3, "dnn", "ou=gone," + STR_ROOT);
		// Both the browse and the direct paged search of a missing entry must throw and leave no
		// PagedResultsControl set on the context.
		assertThrows(Exception.class, () -> new LDAPext().getTree(pn_gone, STR_ROOT, dsl_ctx, dsl_ldap, true));
		assertFalse(m_paged(dsl_ctx));
		assertThrows(Exception.class, () -> new LDAPext().m_paged_search(new PNode(), dsl_ctx,
				new javax.naming.CompositeName("ou=gone," + STR_ROOT), "(cn=*)", new javax.naming.directory.SearchControls()));
		assertFalse(m_paged(dsl_ctx));
		// The context comes from m_admin_ctx, so the caller closes it.
		dsl_ctx.close();
	}

	/** a context of the search user on the test server */
	static LdapContext m_admin_ctx() throws Exception {
		// A plain-LDAP context bound simply as the search user; each call opens a new connection
		// that the caller must close.
		Hashtable<String, String> dsl_env = new Hashtable<String, String>();
		dsl_env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		dsl_env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + dsg_srv.getListenPort("LDAP"));
		dsl_env.put(Context.SECURITY_PRINCIPAL, "cn=searchuser,ou=admins," + STR_ROOT);
		dsl_env.put(Context.SECURITY_CREDENTIALS, "secret");
		return new InitialLdapContext(dsl_env, null);
	}

	/** the threads reading JNDI's LDAP connections */
	static java.util.Set<Thread> m_readers() {
		java.util.Set<Thread> dsl_set = new java.util.HashSet<Thread>();
		// Reader threads are found by a frame of com.sun.jndi.ldap.Connection.run in their stack,
		// so the caller can tell this test's connections from earlier ones.
		Thread.getAllStackTraces().forEach((t, st) -> {
			if (java.util.Arrays.toString(st).contains("com.sun.jndi.ldap.Connection.run"))
				dsl_set.add(t);
		});
		return dsl_set;
	}

	/** true when a paged-results control is still set on the context */
	static boolean m_paged(LdapContext dsl_ctx) throws Exception {
		// getRequestControls lists the controls still set on the context, so any leftover paging
		// shows up here.
		return java.util.Arrays.stream(dsl_ctx.getRequestControls()).anyMatch(c -> c instanceof javax.naming.ldap.PagedResultsControl);
	}

	static PNode m_find(PNode pn, String str_name) {
		// Returns the first child whose "name" matches, or null; callers chain readString straight
		// on, so a missing name fails the test with a NullPointerException.
		for (java.util.Enumeration e = pn.enumNodes(); e.hasMoreElements();) {
			PNode pn_c = pn.getNode((String) e.nextElement());
			if (str_name.equals(pn_c.readString("name", "")))
				return pn_c;
		}
		return null;
	}

	@Test
	void getUserDNsListsTheGroupsOU() throws Exception {
		// Under ou=sub the list names bsub with the 'u' user prefix in its id.
		PNode pn = GetDNs.getUserDNs(m_login(m_startup("jdoe"), null), "ou=sub,ou=users," + STR_ROOT);
		assertEquals("ucn=bsub,ou=sub,ou=users," + STR_ROOT, m_find(pn, "cn=bsub").readString("id", ""));
		LDAP_Radius_Racf dsl_ldap = m_login(m_startup("jdoe"), null);
		dsl_ldap.disconnect();
		// On a disconnected session getUserDNs returns null instead of throwing.
		assertNull(GetDNs.getUserDNs(dsl_ldap, STR_ROOT));
	}

	@Test
	void addUserOverLdapsCreatesThenRefreshesPassword() throws Exception {
		// The server's own keystore serves as the trust store, so the client accepts the LDAPS
		// listener's certificate.
		System.setProperty("javax.net.ssl.trustStore", "stubs/install/sslsettings/keystore.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		LDAPUser dsl_user = new LDAPUser();
		Hashtable<String, String> dsl_env = new Hashtable<String, String>();
		dsl_env.put(Context.PROVIDER_URL, "ldaps://127.0.0.1:" + dsg_srv.getListenPort("LDAPS"));
		dsl_env.put(Context.SECURITY_PRINCIPAL, "cn=searchuser,ou=admins," + STR_ROOT);
		dsl_env.put(Context.SECURITY_CREDENTIALS, "secret");
		// Taken before this test opens any connection, so only the readers it adds are waited on
		// later.
		java.util.Set<Thread> dsl_readers = m_readers();
		try {
			dsl_user.connect(dsl_env);
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
		PNode pn = m_startup("aduser");
		pn.writeString("password", "pw1", "");
		pn.writeString("ldap_create_in", "cn=Guests", "");
		pn.writeBool("replace_pw", true, false);
		// not found and not to be created
		assertThrows(Exception.class, () -> m_login(pn, dsl_user));
		pn.writeBool("createuser", true, false);
		m_login(pn, dsl_user);
		String str_dn = "cn=aduser,cn=Guests," + STR_ROOT;
		assertEquals(str_dn, dsg_connect[0].readString("dn", ""));
		assertEquals("66048", dsg_srv.getEntry(str_dn).getAttributeValue("userAccountControl"));
		// an administrator disables the account: the refresh changes the password, not the flags
		dsg_srv.modify("dn: " + str_dn, "changetype: modify", "replace: userAccountControl", "userAccountControl: 66050");
		pn.writeString("password", "pw2", "");
		m_login(pn, dsl_user);
		// unicodePwd holds the new password in double quotes, encoded as UTF-16LE bytes.
		assertArrayEquals("\"pw2\"".getBytes("UTF-16LE"), dsg_srv.getEntry(str_dn).getAttributeValueBytes("unicodePwd"));
		assertEquals("66050", dsg_srv.getEntry(str_dn).getAttributeValue("userAccountControl"));
		// the connection drops: the search is repeated after the reconnect and finds the entry
		String str_ann = "cn=Ann Lee,cn=Guests," + STR_ROOT;
		dsg_srv.add("dn: " + str_ann, "objectClass: user", "cn: Ann Lee", "sAMAccountName: alee");
		pn.writeString("user", "alee", "");
		pn.writeString("ldapsearchattr", "sAMAccountName", "");
		// Passing false drops every client connection without sending a notice of disconnection
		// first.
		dsg_srv.closeAllConnections(false);
		// Joining the new reader threads makes sure this test's connections have seen the close
		// before the next login, so it meets a dropped connection instead of racing it.
		for (Thread t : m_readers())
			if (!dsl_readers.contains(t))
				t.join(); // the connections of this test have seen the close
		System.setProperty("javax.net.ssl.trustStore", "stubs/install/sslsettings/keystore.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		try {
			m_login(pn, dsl_user);
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
		// The search by sAMAccountName, repeated after the reconnect, finds Ann Lee, and the
		// password refresh with replace_pw still set writes pw2 to her entry.
		assertEquals(str_ann, dsg_connect[0].readString("dn", ""));
		assertArrayEquals("\"pw2\"".getBytes("UTF-16LE"), dsg_srv.getEntry(str_ann).getAttributeValueBytes("unicodePwd"));
		// Closes the LDAPUser connection this test opened itself.
		dsl_user.close();
	}
}
