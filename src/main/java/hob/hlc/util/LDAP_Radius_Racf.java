/*
 * Authenticates a user against an LDAP directory through JNDI and then serves directory reads,
 * writes and generic commands for that session on top of LDAPSet. connect resolves the user's
 * distinguished name by one of several routes: creation or update through LDAPUser, a
 * client-certificate search, a search result already confirmed in the startup data, a per-user
 * cache lookup, or a filtered search by the configured search user. The resolved DN (sOurDN) and
 * the cache key (sKeyInCache) are state shared by every later call. Writing methods allow a target
 * other than sOurDN only when the session is the search user with conn_state bit 8 set, and most
 * data methods drop the user's cache entry on failure so the next connect searches again.
 */
package hob.hlc.util;

import hob.hlc.HlSet;
import hob.hlc.LDAPSet;
import hob.hlc.srv.sipset;
import hob.hlc.utilc.HelperAWT;
import hob.tools.CHM;
import hob.tools.PNode;
import hob.tools.Startup;
import hob.tools.logging.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Connecting to LDAP (Server)
 */
public final class LDAP_Radius_Racf extends LDAPSet implements Runnable {
    /**
     * Overwritten in connect with the platform's File.separatorChar.
     */
    private char c_FS = '\\';
    private String szHost;
    private LDAPUser claLDAPUser;
    /**
     * Configuration node supplying user-creation options and the certificate-authentication
     * settings; connect replaces a null value with an empty node before reading the creation
     * options.
     */
    private PNode pnTrans;
    /**
     * Client address text read from the sub-set and used as the tag of every sipset log line;
     * after certificate login the resolved DN is appended and written back to the sub-set.
     */
    private String sUserIP = "";

    // SSL-authentication
    private boolean bo_cert_authentication_enabled = true;

    /**
     * Source and sink of the user address text kept in sUserIP.
     */
    private sipset.SubSipSet dsg_subsipset;

    /**
     * An i_Inherit of -1 makes connect take the inherit value from the Startup data instead;
     * certificate authentication starts enabled.
     */
    public LDAP_Radius_Racf(int i_Inherit, LDAPUser claLDAPUser, PNode pnTrans, sipset.SubSipSet dsl_subsipset)
            throws Exception {
        super();
        i_Inh = i_Inherit;
        this.claLDAPUser = claLDAPUser;
        this.pnTrans = pnTrans;
        this.bo_cert_authentication_enabled = true;
        this.dsg_subsipset = dsl_subsipset;
    }

    /**
     * When false, connect ignores any certificate data in Startup and falls through to the other
     * routes.
     */
    public void m_set_cert_authentication(final boolean bo_set) {
        this.bo_cert_authentication_enabled = bo_set;
    }

    /**
     * Mutates su in place (lowercased context and root, paged search flag, weburl), so the caller
     * sees these changes; returns su serialized into a node plus the DN, admin flags and group
     * data.
     */
    public PNode connect(final Startup su) throws Exception {
        // convert the context and the root to lowercase
        su.context = su.context.toLowerCase(Locale.ENGLISH);
        su.ldaproot = su.ldaproot.toLowerCase(Locale.ENGLISH);
        // Both locals are replaced by the certificate and search routes and finally passed to
        // getTreesAndGroups.
        String sUsername = su.user, sContext = su.context; // save values of user & context
        this.bCalledByExtendingClass = true;

        // Server type 2 forces paged search on, whatever the configuration says.
        if (su.srvtype == 2) {
            su.disable_paged_search = false; // enable with MS Active Directory
            Log.ds_log.m_log(null, 800, "PagesSearch was enabled, because LDAP is MS ActiveDirectory.",
                    new Integer(678747), null);
        }

        super.su = su;

        // The cache key is the filter fragment from setupSearchString, e.g. user "jdoe" with
        // search attribute "uid" gives "uid=jdoe".
        sKeyInCache = setupSearchString(sUsername, su.ldapsearchattr, su.ldapuserprefix);

        // Reset so groups from an earlier connect are not reused; doLookup and searchBySearchUser
        // set it again when they read the member attribute.
        bGroupsAlreadyEvaluated = false;

        // retrieve IP-number of the user
        sUserIP = this.dsg_subsipset.m_get_user_ipn();

        // Null when this user has no cached DN.
        String sDN_FromUserCache = super.getFromUsersCache(sKeyInCache);

        // get or add the user
        if (claLDAPUser != null) {
            String sPwClear = "";
            final char[][] ppchPwd = new char[1][];
            // The stored password is converted together with the user name by HlSet.AUrps2 into
            // ppchPwd[0]; a false result aborts the connect.
            if (HlSet.AUrps2((su.password).toCharArray(), (su.user).toCharArray(), ppchPwd) == false) {
                throw new Exception("678024: Cannot encrypt user password.");
            }
            sPwClear = new String(ppchPwd[0]);

            if (pnTrans == null) {
                pnTrans = new PNode();
            }

            // The create location defaults to "cn=users" relative to the root; a group gets the
            // root appended only when non-empty, e.g. "cn=vpn" becomes "cn=vpn," plus the root.
            final String sCreateIn_NoBase = pnTrans.readString("ldap_create_in", "cn=users");
            String sGroup = pnTrans.readString("ldap_create_memberof", "");
            if (sGroup.length() > 0) {
                sGroup += ("," + su.ldaproot);
            }

            final String sSearchAttr = pnTrans.readString("ldapsearchattr", "");

            // Mode bits: 1 replace password, 2 create user, 0x10 copied from conn_state; both
            // options set gives 3. The mode is passed only when non-zero.
            int iMode = 0;
            if (pnTrans.readBool("replace_pw", false)) {
                iMode |= 1;
            }
            if (pnTrans.readBool("createuser", false)) {
                iMode |= 2;
            }
            if ((su.conn_state & 0x10) == 0x10) {
                iMode |= 0x10;
            }

            final Hashtable hAttributes = new Hashtable(2);

            if (!su.weburl.equals("")) {
                hAttributes.put("weburl", su.weburl);
            }
            if (iMode != 0) {
                hAttributes.put("ldapuser_mode", new Integer(iMode));
            }

            // The DN returned by addUser becomes sOurDN; on this path only the certificate route
            // below can replace it.
            this.sOurDN = claLDAPUser.addUser(this, sCreateIn_NoBase, su.user, sPwClear, sGroup, sSearchAttr,
                    su.ldaproot, hAttributes, su.ldapkeymember, sDN_FromUserCache, su.ldapkeyuser);
        }

        // An open connection is closed first, then both state flags are cleared until the end of
        // connect succeeds.
        if (this.b_Connect)
            disconnect();

        if (this.i_Inh == -1)
            this.i_Inh = su.inherit;

        this.b_Suspend = false;
        this.b_Connect = false;
        // save && CHECK userdata
        this.su = su;

        try {
            // b_SysWin is only ever set here, never cleared.
            this.c_FS = File.separatorChar;
            if (this.c_FS == '\\')
                this.b_SysWin = true;
        } catch (SecurityException e) {
            Log.ds_log.m_log(null, 1000, "Exception", new Integer(678801), e);
            throw e;
        }
        // creating the context

        this.env = new Hashtable();
        // The environment is created before connectAsAdminSearchuser and then handed to LDAPSet
        // with the context; m_authenticate_with_cert clones it for its password bind.
        this.env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

        // These stay empty unless a route confirms a search; empty values later delete the three
        // ldapsearch_ok attributes from the output.
        String sSearchOkID_out = "";// prepare for updating the values of LDAP-search
        String sSearchOkAttr_out = "";// prepare for updating the values of LDAP-search

        this.ctx = super.connectAsAdminSearchuser();

        // pass on to LDAPSet's fields
        super.ctx = this.ctx;
        super.env = this.env;

        // with cert-authentication, search is always performed
        // else test if search user is stored in cache, else search
        if (((su.cert.length() > 0) || (su.sdh_cert.length() > 0)) && (this.bo_cert_authentication_enabled == true)) {

            try {
                final String[] strr = m_authenticate_with_cert();
                sUsername = strr[0];
                sContext = strr[1];
                this.sOurDN = strr[2];
                // remove old DN from IPN, add new DN
                final int in_pos = this.sUserIP.indexOf("Certificate Authentication");
                if (in_pos != -1) {
                    this.sUserIP = this.sUserIP.substring(0, in_pos);
                }
                this.sUserIP += this.sOurDN;
                this.dsg_subsipset.m_set_user_ipn(this.sUserIP);
                su.weburl = this.sUserIP;
            } catch (Exception dsl_e_cert) {
                Log.ds_log.m_log(null, 1000, "Exception", new Integer(678719), dsl_e_cert);
                sipset.writeLogL(0, this.sUserIP, dsl_e_cert.toString());
                // Every certificate failure is logged and rethrown under code 678719.
                throw new Exception("678719: " + dsl_e_cert);
            }
        } else if (claLDAPUser == null) {
            // Shortcut without directory access: reuses ldapsearch_ok_dn when both stored values
            // are set, the stored attribute equals the current search attribute and the user
            // matches the stored id, all ignoring case.
            if (!(su.ldapsearch_ok_dn.equalsIgnoreCase("")) && !(su.ldapsearch_ok_attr.equalsIgnoreCase(""))
                    && (su.ldapsearch_ok_attr.equalsIgnoreCase(su.ldapsearchattr)) && !sUsername.equals("")
                    && (sUsername.equalsIgnoreCase(su.ldapsearch_ok_id))) {
                sSearchOkID_out = su.ldapsearch_ok_id;
                this.sOurDN = su.ldapsearch_ok_dn;
                sSearchOkAttr_out = su.ldapsearch_ok_attr;
                sipset.writeLogL(3, this.sUserIP, "678025: su.ldapsearch_ok_dn: " + su.ldapsearch_ok_dn);
            } else if (sDN_FromUserCache != null) {
                sipset.writeLogL(3, this.sUserIP, "678026: sDN_FromUserCache: " + sDN_FromUserCache);

                try {
                    // perform lookup
                    final boolean[] pbTrans = new boolean[]{this.bGroupsAlreadyEvaluated};
                    this.psOurGroups = doLookup(this.ctx, sDN_FromUserCache, su.ldaproot, su.ldapkeymember, su.ldapkeyuser,
                            pbTrans);
                    this.bGroupsAlreadyEvaluated = pbTrans[0];

                } catch (Exception eLookup) {// if lookup fails, remove the entry and try again
                    Log.ds_log.m_log(null, 1000, "Exception", new Integer(678018), eLookup);
                    sipset.writeLogL(1, this.sUserIP, "678018: lookup failed: " + eLookup.toString());

                    // Removing the entry first means the recursive connect cannot take this branch
                    // again and reaches the full search instead.
                    super.removeFromUsersCache(this.sKeyInCache);

                    return connect(su);
                }

                this.sOurDN = sDN_FromUserCache;
            } else {// regular search by search-user
                // The search starts at ldapsearchuserstart below the root; the search user's DN is
                // passed only for the error text.
                final String sDnWithoutBase = searchBySearchUser(this.ctx, su.ldapsearchattr, sUsername, su.ldaproot,
                        su.ldapuserprefix, su.ldapsearchuserstart, su.ldapsearchuser + ("," + su.ldaproot),
                        SearchControls.SUBTREE_SCOPE, false, su.ldapkeymember);
                // split into username and context
                sUsername = super.useLDAPParser(sDnWithoutBase, 1);
                sContext = super.useLDAPParser(sDnWithoutBase, 2);

                this.sOurDN = sUsername + (sContext.equals("") ? "" : ",") + sContext + ("," + su.ldaproot);

                sipset.writeLogL(3, this.sUserIP, "678027: Resolved DN: " + this.sOurDN);

                // Only this route fills the cache, so the next connect of the same user takes the
                // lookup branch.
                super.addToUsersCache(this.sKeyInCache, this.sOurDN);

                sSearchOkID_out = su.user;
                // prepare for updating the values of LDAP-search
                sSearchOkAttr_out = su.ldapsearchattr;
            }
        }

        // check if a subtree is managed by this server
        // if a manager was configured, check if a connection to the subtree can be made
        if (su.managerof.equals("") == false) {
            // A configured managed subtree that cannot be looked up aborts the connect.
            final Name composite = new CompositeName().add(su.managerof);
            try {
                this.ctx.lookup(composite);
            } catch (Exception ee) { // can't connect to the managed subtree
                Log.ds_log.m_log(null, 1000, "Cannot find managed object " + su.managerof, new Integer(678019),
                        ee);
                throw new Exception("678019: Cannot find managed object " + su.managerof);
            }
        }

        // Needs the context assigned above.
        this.bPagedSearchSupported = super.determineSupportedControls(); // fill bPagedSearchSupported now

        // Mode 0 normalizes the DN before it is compared with the search user's DN and written to
        // the output.
        this.sOurDN = super.useLDAPParser(this.sOurDN, 0);

        // test if search-user is "logging in"
        if ((su.conn_state & 8) == 8) {
            // Admin mode (conn_state bit 8) is accepted only when the resolved DN equals the
            // search user's DN plus root.
            if (!((this.sOurDN).equalsIgnoreCase(su.ldapsearchuser + ("," + su.ldaproot)))) { // this.sOurDN is the
                // DN of the connecting
                // user!
                final String str_msg_to_user = "678020: Connecting user is not the "
                        + "Admin/SearchUser. EA Administration can only be used as the configured Admin/SearchUser.";
                final String str_msg_to_log = "678021: Connecting user is not the Admin/SearchUser. "
                        + "EA Administration can only be used as the configured Admin/SearchUser \""
                        + su.ldapsearchuser + ("," + su.ldaproot) + "\". See configuration of EA Server.";

                sipset.writeLogL(0, this.sUserIP, str_msg_to_log);
                throw new Exception(str_msg_to_user);
            }
        }

        su.ldaproot = super.useLDAPParser(su.ldaproot, 0);

        // use stored creds on alternate storage
        if (su.storageBase.length() > 0) {// check if storage base is configured
            // With a storage base the user is mapped to a separate DN, created there if needed,
            // and that DN is used for the group lookup.
            this.str_storage_dn = super.m_replace_base(su, this.sOurDN);

            // if necessary, create user with new base
            super.m_create_storage_user(su, this.str_storage_dn);
        } else {
            this.str_storage_dn = this.sOurDN;
        }

        // do the rights loading here
        final PNode PNode_Out = new PNode();
        // CHM.serial fills the output node from su before the fixed attributes below are written
        // over it.
        CHM.serial(PNode_Out, su, false);

        // The ldapsearch_ok values are maintained only when no LDAPUser is in use, so the shortcut
        // route can fire on the next connect.
        if (claLDAPUser == null) {
            if (sSearchOkID_out.equals("") == false) {
                PNode_Out.writeString("ldapsearch_ok_id", sSearchOkID_out, ""); // repair ldapsearch_ok_id
                PNode_Out.writeString("ldapsearch_ok_dn", this.sOurDN, ""); // set ldapsearch_ok_dn
                PNode_Out.writeString("ldapsearch_ok_attr", sSearchOkAttr_out, ""); // set
                // ldapsearch_ok_attr
            } else {
                PNode_Out.delAttr("ldapsearch_ok_id");
                PNode_Out.delAttr("ldapsearch_ok_dn");
                PNode_Out.delAttr("ldapsearch_ok_attr");
            }
        }
        // id, fn and dn all carry the same DN, and every login through this class is flagged as
        // admin and superadmin.
        PNode_Out.writeString("id", this.sOurDN, "");// id should always be the full DN
        PNode_Out.writeString("fn", this.sOurDN, ""); // fullname=loginname
        PNode_Out.writeString("dn", this.sOurDN, ""); // distinguished name
        PNode_Out.writeBool("issuperadmin", true, false); // superadmin...
        PNode_Out.writeInt("ldap_radius_racf_version", 2012, 0);
        PNode_Out.writeBool("isadmin", true, false);// admin, treat as DOS client
        // Groups read from the login DN are discarded when the storage DN is used, forcing a fresh
        // group lookup.
        if (su.storageBase.length() > 0)
            this.bGroupsAlreadyEvaluated = false;
        super.getTreesAndGroups(PNode_Out, this.str_storage_dn, sContext, sUsername, this.bGroupsAlreadyEvaluated);// do the
        // GROUP lookup
        PNode_Out.writeString("ishostip", this.szHost, "");

        // Reached only when every step succeeded; an exception anywhere above leaves b_Connect
        // false.
        this.b_Connect = true;// OK

        return PNode_Out;
    }

    /**
     * no support for reloading with LDAP-radius-racf authentication
     *
     * @param szStartup java.lang.String New value of property szStartup.
     */
    public void reload(final String szStartup) throws Exception {
        // Nothing is reloaded; the call only fails with the resource message when not connected.
        if (this.b_Connect == false) {
            throw new Exception(this.res.getString("\u7100"));
        }
    }

    /**
     * reconnects if the connection was suspended
     */
    public synchronized void checkConnect() throws Exception {

        // A suspended session reconnects with the stored su; a session neither connected nor
        // suspended throws.
        if (this.b_Connect == true)
            return;

        if (this.b_Suspend == true) {
            connect(this.su);
            this.b_Suspend = false;
            this.b_Connect = true;
        } else {
            throw new Exception("678022: " + this.res.getString("\u7100"));
        }
    }

    public Vector[] getfiles(final String sz_UID, final String[] filenames, final int[] method) throws Exception {

        // On failure the cache entry is dropped and the same exception rethrown, so a stale DN is
        // not reused.
        checkConnect();

        try {
            return super.getfiles(sz_UID, filenames, method);
        } catch (Exception e) {
            Log.ds_log.m_log(null, 1000, "Exception", new Integer(678600), e);

            // repair the cache
            super.removeFromUsersCache(this.sKeyInCache);

            throw e;
        }
    }

    public void putfiles(final String sz_UID, final String[] filenames, final byte[][] FileContents) throws Exception {

        // check if user can write
        checkConnect();
        // A null or empty target, or the own DN, needs no permission check; any other target
        // requires the admin search user.
        if (sz_UID != null) {
            if (!sz_UID.equals("") && !sz_UID.equalsIgnoreCase(this.sOurDN)) {// no check if superuser
                boolean bo_go_on = false;

                if (((su.conn_state & 8) == 8)
                        && (this.sOurDN.equalsIgnoreCase(su.ldapsearchuser + ("," + su.ldaproot)))) {
                    bo_go_on = true;
                }
                if (bo_go_on == false) {
                    throw new Exception("678000: User '" + this.sOurDN + "' is not allowed to write to '" + sz_UID + "'.");
                }
            }
        }

        try {
            super.putfiles(sz_UID, filenames, FileContents);
        } catch (Exception e) { // repair the cache on error
            Log.ds_log.m_log(null, 1000, "Exception", new Integer(678601), e);

            // repair the cache
            super.removeFromUsersCache(this.sKeyInCache);

            throw e;
        }
    }

    public synchronized String createnode(final String sz_Context, final String NodeName, final char NodeType,
            final HashMap ds_map) throws Exception {// in LDAP the superuser should been
        // logged in already
        checkConnect();// check if connected

        return new LDAP_Helper().m_createnode(sz_Context, NodeName, NodeType, ds_map, su, this.ctx);
    }

    public void deleteNode(final String sz_Context, final String NodeName, final char NodeType) throws Exception {

        // in LDAP the superuser should been logged in already

        checkConnect(); // check if connected

        new LDAP_Helper().m_deletenode(sz_Context, NodeName, NodeType, this.ctx);
    }

    public void writeAttribute(final PNode pNd, final byte[] pByte) throws Exception {

        // No checkConnect here; hlGeneric command 36 calls this after its own connection check.
        final String sID = pNd.readString("id", "");

        // check if user can write
        if (sID.equals("")) {// no DN specified
            // An empty target is refused even for the admin search user.
            throw new Exception("678001: No target DN specified.");
        }

        if (!sID.equalsIgnoreCase(this.sOurDN)) {// no check if superuser
            boolean bo_go_on = false;

            if (((su.conn_state & 8) == 8)
                    && (this.sOurDN.equalsIgnoreCase(su.ldapsearchuser + ("," + su.ldaproot)))) {
                bo_go_on = true;
            }
            if (bo_go_on == false) {
                throw new Exception("678002: User '" + this.sOurDN + "' is not allowed to write to '" + sID + "'.");
            }
        }

        try {// call super
            super.writeAttribute(pNd, pByte);
        } catch (Exception e) { // repair the cache on an error
            Log.ds_log.m_log(null, 1000, "Exception", new Integer(678602), e);
            super.removeFromUsersCache(this.sKeyInCache);

            throw e;
        }
    }

    public String putAttr(final PNode pNdCom) throws Exception {

        // Same permission rule as writeAttribute; the target DN is returned on success.
        final String sTargetDN = pNdCom.readString("id", "");

        // check if user can write
        if (sTargetDN.equals("")) {// no DN specified
            throw new Exception("678003: No target DN specified.");
        }

        if (!sTargetDN.equalsIgnoreCase(this.sOurDN)) {// no check if superuser
            boolean bo_go_on = false;

            if (((su.conn_state & 8) == 8)
                    && (this.sOurDN.equalsIgnoreCase(su.ldapsearchuser + ("," + su.ldaproot)))) {
                bo_go_on = true;
            }
            if (bo_go_on == false) {
                throw new Exception("678004: User '" + this.sOurDN + "' is not allowed to write to '" + sTargetDN + "'.");
            }
        }

        try {
            super.putAttr(pNdCom); // call super
            return sTargetDN;
        } catch (Exception e) { // repair the cache on an error
            Log.ds_log.m_log(null, 1000, "Exception", new Integer(678603), e);

            // repair the cache
            super.removeFromUsersCache(this.sKeyInCache);

            throw e;
        }
    }

    /**
     * Wraps the private overload so any failure, including permission errors, also drops the
     * user's cache entry.
     */
    public byte[] hlGeneric(final PNode PNode_In, final byte[] byInput) throws Exception {

        try {
            return hlGeneric(PNode_In, byInput, 0);
        } catch (Exception e) { // repair the cache on an error
            Log.ds_log.m_log(null, 1000, "Exception", new Integer(678604), e);
            super.removeFromUsersCache(this.sKeyInCache);

            throw e;
        }
    }

    /**
     * generic Interface For Backend
     *
     * @param PNode_In  pnode with inputdata
     * @param byInput   inputdata
     * @param iMode     mode (unused)
     */
    private byte[] hlGeneric(final PNode PNode_In, final byte[] byInput,
                             final int iMode) throws Exception {

        // Every command requires a live or resumable connection.
        checkConnect(); // check if connected

        final int iCommNr = PNode_In.readInt("cmd", -1);
        final boolean bo_xml = PNode_In.readBool("xml", false);

        String sz_Ret = "";

        // Commands 0, 1 and 10 go to hlGenNode with the command number as move value; 2 yields an
        // empty result; 36 and 38 write and return empty; unknown numbers throw with a resource
        // message.
        switch (iCommNr) {

            case 0:
            case 1:
            case 10:
                sz_Ret = hlGenNode(PNode_In, iCommNr);
                break;
            case 2:
                break;
            case 3:
                final LDAPext claLDAPext = new LDAPext();
                // The tree walk gets this object and the paged search flag fetched during connect.
                sz_Ret = claLDAPext.getTree(PNode_In, this.su.ldaproot, this.ctx, this, this.bPagedSearchSupported);
                break;
            case 4:
            case 5:
                return super.hlGetMembers(PNode_In, iCommNr);
            case 8: // xml getAttributes
                // Reads attributes of "dnn", defaulting to the root.
                return super.getAttributesData(PNode_In.readString("dnn", this.su.ldaproot),
                        PNode_In.readString("attributes", null), bo_xml);
            case 11:
                final String sDN = PNode_In.readString("dn", null);
                if (sDN == null) { // LDAPException.NO_SUCH_OBJECT
                    throw new Exception("No DN specified.");
                }

                // Commands 11 and 12 only normalize the given DN and echo it as both dn and id.
                final String sDN2 = super.useLDAPParser(sDN, 0);
                final PNode pNdRet = new PNode();
                pNdRet.writeString("dn", sDN2, null);
                pNdRet.writeString("id", sDN2, null);

                return pNdRet.toByteArray();

            case 12:

                final String sID = PNode_In.readString("id", null);

                if (sID == null) { // LDAPException.NO_SUCH_OBJECT
                    throw new Exception("No ID specified.");
                }

                final String sID2 = super.useLDAPParser(sID, 0); // the full DN
                final PNode pNdRet2 = new PNode();
                pNdRet2.writeString("dn", sID2, null);
                pNdRet2.writeString("id", sID2, null);

                return pNdRet2.toByteArray();

            case 13:

                final String sID3 = PNode_In.readString("id", null);
                if (sID3 == null) { // LDAPException.NO_SUCH_OBJECT
                    throw new Exception("No ID specified.");
                }

                final String[] szLDAPOC = {"objectclass"};
                final Name composite = new CompositeName().add(sID3);

                // Only the objectclass attribute is read, and hlGetOCID turns it into the returned
                // type string.
                final String sType = hlGetOCID(this.ctx.getAttributes(composite, szLDAPOC));
                final PNode pNdRet3 = new PNode();
                pNdRet3.writeString("type", sType, "");
                pNdRet3.writeString("id", sID3, null);

                return pNdRet3.toByteArray();

            case 14:
                return super.hlGenIsUserInGroup(PNode_In);

            case 15:
                return super.hlGenIsUserInTree(PNode_In, 15);

            case 16:
                return super.hlGenIsUserInTree(PNode_In, 16);

            case 34: // search
                return super.hlGenSearch(PNode_In);

            case 35: // verify
                // The verify result is returned as the text "true" or "false".
                sz_Ret = String.valueOf(super.onVerify(PNode_In));
                break;

            case 36:
                writeAttribute(PNode_In, byInput);
                break;
            case 38:
                putAttr(PNode_In);
                break;
            default:
                throw new Exception(this.res.getString("\u7111") + ": " + String.valueOf(iCommNr));
        }

        // String results are encoded as ISO-8859-1; an empty result gives a zero-length array.
        return sz_Ret.getBytes("8859_1");
    }

    /**
     * the super-user searches his virtual tree for the super user in all Subtrees given
     */
    public String searchBySearchUser(final LdapContext myLdapCtx, final String sSearchAttr, final String sUsername,
            final String sRoot, final String sPrefix, final String sStartSearchAt_NoBase,
            final String sDNSearchUser, final int iScope, final boolean bThrowNamingException,
            final String sAttrMemberof) throws Exception {

        // Kept outside the try so the error message can report the filter and start point.
        String sSearchFilter = "";
        String sStartSearchAt = "";

        try {
            // An empty or null root is refused; like every error in this block it ends up rethrown
            // as 678009.
            if ((sRoot == null) || (sRoot.length() == 0))
                throw new Exception("678005: Searching failed: no root specified");

            final SearchControls constraints = new SearchControls();
            constraints.setSearchScope(iScope);
            // No attributes are returned unless a member attribute is given; then groups are read
            // from the hit.
            constraints.setReturningAttributes(new String[0]);// no attributes
            if ((sAttrMemberof != null) && (sAttrMemberof.trim().length() > 0)) {
                constraints.setReturningAttributes(new String[]{sAttrMemberof});
            }

            // E.g. start "ou=staff" with root "dc=ex,dc=com" gives "ou=staff,dc=ex,dc=com"; an
            // empty start searches from the root.
            sStartSearchAt = (sStartSearchAt_NoBase.equals("")) ? sRoot : (sStartSearchAt_NoBase + ("," + sRoot));
            final Name composite = new CompositeName().add(sStartSearchAt);

            NamingEnumeration results;// this is for the search results

            String searchfor = sUsername;

            if (sUsername.indexOf('@') != -1) {// username contains "@"
                // search user with this filter
                searchfor = sUsername.substring(0, sUsername.indexOf("@"));
                sSearchFilter = "(&(|(cn=" + escapeFilterValue(searchfor) + ")(" + "userPrincipalName" + "="
                        + escapeFilterValue(sUsername) + ")(" + "sAMAccountName" + "=" + escapeFilterValue(searchfor)
                        + "))(" + "objectclass" + "=" + su.ldapkeyuser + "))";
            } else if ((sSearchAttr.length() > 0) && (sSearchAttr.indexOf("{user}") != -1)) {

                // A search attribute containing "{user}" is a complete filter template; for a name
                // with '=', only the text after the first '=' is inserted, e.g. template
                // "(uid={user})" and "uid=jdoe" give "(uid=jdoe)".
                String str_username_without_prefix = sUsername;
                final int in_pos = sUsername.indexOf('=');
                if (in_pos != -1) {
                    str_username_without_prefix = sUsername.substring(in_pos + 1);
                }

                sSearchFilter = sSearchAttr;
                sSearchFilter = HelperAWT.replaceAll(sSearchFilter, "{user}",
                        escapeFilterValue(str_username_without_prefix));
            } else {
                // Otherwise the fragment from setupSearchString is combined with the user
                // objectclass.
                searchfor = setupSearchString(sUsername, sSearchAttr, sPrefix);

                sSearchFilter = "(&(" + "objectclass" + "=" + su.ldapkeyuser + ")(" + searchfor + "))";
            }

            results = myLdapCtx.search(composite, sSearchFilter, constraints);

            // Only the first hit is used; further matches are ignored.
            if (results.hasMore()) {// if result was found
                final SearchResult si = (SearchResult) results.next();

                // The name is relative to the search start, so quotes are stripped and the start
                // part appended to make it relative to the root.
                String sDnFoundUser_NoBase = si.getName();
                sDnFoundUser_NoBase = HelperAWT.m_cut_lead_trail("\"", sDnFoundUser_NoBase);

                if ((sAttrMemberof != null) && (sAttrMemberof.trim().length() > 0)) {
                    this.psOurGroups = super.getGroupsFromSearchResult(si, sAttrMemberof);
                    this.bGroupsAlreadyEvaluated = true;
                }

                if (!sStartSearchAt_NoBase.equals("")) {// taken from start point in ExtendedTreeView
                    sDnFoundUser_NoBase += ("," + sStartSearchAt_NoBase);
                }

                sDnFoundUser_NoBase = super.halveBackSlashes(sDnFoundUser_NoBase);

                results.close();

                return sDnFoundUser_NoBase;
            }
            if (bThrowNamingException == true)
                throw new NamingException("678006: No item found");
            throw new Exception("678007: Searching failed (no results): ");
        } catch (Exception e) {
            Log.ds_log.m_log(null, 1000, "Exception", new Integer(678605), e);
            final String sExc = e.toString();
            // A non-communication NamingException, including 678006, is rethrown as
            // NamingException only when the caller asked for it; everything else becomes a generic
            // 678009.
            if ((e instanceof NamingException) && (sExc.indexOf("CommunicationException") == -1)
                    && (sExc.indexOf("ConnectException") == -1) && (bThrowNamingException == true)) {
                throw new NamingException("678008: " + e.getMessage());
            }

            throw new Exception("678009: Search with search-user \"" + sDNSearchUser + "\" failed: " + e
                    + ";  sSearchFilter: " + sSearchFilter + "; Start search: " + sStartSearchAt);
        }
    }

    /**
     * perform a simple lookup, returns groups of fetched entry
     */
    public String[] doLookup(final LdapContext myLdapCtx, final String sDN, final String sRoot,// root
            String sAttrMemberof, String sObjectclass, final boolean[] pbTrans) throws Exception {

        // Returned unchanged as an empty array when no member attribute is given.
        String[] psGroups = new String[0];

        final SearchControls constraints = new SearchControls();
        // Object scope tests only the entry at sDN itself; a missing entry or one of another
        // objectclass yields no hit and throws 678010.
        constraints.setSearchScope(SearchControls.OBJECT_SCOPE);
        constraints.setReturningAttributes(new String[0]); // no attributes

        if ((sAttrMemberof != null) && (sAttrMemberof.trim().length() > 0)) {
            constraints.setReturningAttributes(new String[]{sAttrMemberof});
        }
        final Name composite = new CompositeName().add(sDN);

        final String sSearchFilter;
        // Defaults to the configured user objectclass.
        if ((sObjectclass == null) || (sObjectclass.length() == 0)) {
            sObjectclass = su.ldapkeyuser;
        }
        sSearchFilter = "(" + "objectclass" + "=" + sObjectclass + ")";

        final NamingEnumeration results = myLdapCtx.search(composite, sSearchFilter, constraints);

        if (results.hasMore()) {// if result was found
            final SearchResult si = (SearchResult) results.next();

            if ((sAttrMemberof != null) && (sAttrMemberof.trim().length() > 0)) {
                psGroups = super.getGroupsFromSearchResult(si, sAttrMemberof);
                // The flag is set only when groups were actually read, telling connect not to
                // evaluate them again.
                if (pbTrans != null) {
                    pbTrans[0] = true;
                }
            }

        } else {
            throw new Exception("678010: Searching failed (no results): " + "sDN " + sDN + "; sSearchFilter="
                    + sSearchFilter);
        }

        results.close();

        return psGroups;
    }

    /**
     * Returns a filter component without its outer parentheses, used both as the cache key and
     * inside the search filter. A name already containing '=' and no attribute is kept as its own
     * attribute and value, both escaped. Example: attr "uid" gives "uid=jdoe". With no attr and
     * server type 2 the result is "|(cn=jdoe)(sAMAccountName=jdoe)".
     */
    private String setupSearchString(final String sUserNameExtAuth, final String sAttr, final String sPrefix) {

        // With a search attribute the whole name, including any '=', is escaped as the value, e.g.
        // "uid" and "cn=jdoe" give "uid=cn=jdoe". A prefix is used verbatim, so it must end with
        // '=', e.g. "uid=" gives "uid=jdoe".
        final int in_pos = sUserNameExtAuth.indexOf("=");
        String sRet = (in_pos == -1) ? sUserNameExtAuth : escapeFilterValue(sUserNameExtAuth.substring(0, in_pos))
                + "=" + escapeFilterValue(sUserNameExtAuth.substring(in_pos + 1));

        if (sAttr.equals("") == false) {
            sRet = sAttr + ("=" + escapeFilterValue(sUserNameExtAuth));
        } else {
            if (in_pos == -1) {
                sRet = ((sPrefix.length() == 0) ? "cn=" : sPrefix) + escapeFilterValue(sUserNameExtAuth);

                if (su.srvtype == 2) { // active directory
                    sRet = "|(" + sRet + ")(" + "sAMAccountName" + "=" + escapeFilterValue(sUserNameExtAuth) + ")";
                }
            }
        }

        return sRet;
    }

    // escapes the special characters of a value used in an LDAP search filter
    private static String escapeFilterValue(final String sValue) {
        // Null passes through; each backslash, asterisk, parenthesis and NUL becomes a backslash
        // plus two hex digits, e.g. "a*b(c)" becomes "a\2ab\28c\29".
        if (sValue == null) {
            return sValue;
        }
        final StringBuilder sb = new StringBuilder(sValue.length());
        for (int i = 0; i < sValue.length(); i++) {
            final char c = sValue.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    public synchronized String hlGenNode(final PNode PNode_In, final int iMove) throws Exception {

        // Permission is checked against "dnn"; an empty dnn never equals the own DN, so only the
        // admin search user passes. The connection check is left to hlGeneric.
        final String szDNN = PNode_In.readString("dnn", "");
        if (!szDNN.equalsIgnoreCase(this.sOurDN)) {// no check if superuser

            boolean bo_go_on = false;
            if (((su.conn_state & 8) == 8)
                    && (this.sOurDN.equalsIgnoreCase(su.ldapsearchuser + ("," + su.ldaproot)))) {
                bo_go_on = true;
            }
            if (bo_go_on == false) {
                throw new Exception("678011: User '" + this.sOurDN + "' is not allowed to write to '" + szDNN + "'.");
            }
        }
        try {
            return super.hlGenNode(PNode_In, iMove); // call super
        } catch (Exception e) { // repair the cache on error
            Log.ds_log.m_log(null, 1000, "Exception", new Integer(678606), e);
            super.removeFromUsersCache(this.sKeyInCache);

            throw e;
        }
    }

    /**
     * cert-authentication
     *
     * @return USERNAME USERCONTEXT DN
     */
    private String[] m_authenticate_with_cert() throws Exception {
        // the passed certificate must match:
        // Mode 0: a user whose search attribute equals the configured attribute of the Subject DN
        // Mode 1: a user whose stored certificate data (hobcert) equals Subject DN and Issuer DN

        final byte[] byr_to_decode = (su.cert.length() > 0) ? su.cert.getBytes() : su.sdh_cert.getBytes();

        final byte[][] byrr = new byte[1][];
        byrr[0] = null;
        final int[] inr = new int[]{0};

        final int in_ret = CHM.ConBTHe(byr_to_decode, byr_to_decode.length, byrr, inr);
        if (in_ret <= 0) {
            throw new Exception("678112: Cannot do base64 decoding of the data (" + in_ret + ").");
        }

        // Copies exactly the decoded length from the output buffer.
        final byte[] pby_passed_cert = new byte[inr[0]];
        System.arraycopy(byrr[0], 0, pby_passed_cert, 0, inr[0]);

        // Index 0 of the result is the subject DN, index 1 the issuer DN.
        final String[] strr_cert = Helpersrv.m_read_cert_data(pby_passed_cert);

        final String str_subject_dn = strr_cert[0];
        final String str_issuer_dn = strr_cert[1];

        sipset.writeLogL(3, this.sUserIP, "678327: Certificate's data: Subject=" + str_subject_dn + "; Issuer=" + str_issuer_dn + ";");

        final int in_mode = pnTrans.readInt("ldap_ssl_auth_mode", 0); // 0=LDAP search; 1=Cert stored in LDAP
        sipset.writeLogL(3, this.sUserIP, "678727: SSL-authentication mode: " + in_mode);

        // set up filter and call the search
        String str_filter = "";

        switch (in_mode) {
            case 0: { // search for the user in the LDAP
                final String str_attrname_in_subject_dn = pnTrans.readString("ldap_ssl_auth_attrname_in_subject_dn", "cn");

                // Mode 0 takes the value of a configured subject attribute (default cn) and
                // searches a configured user attribute (default cn), e.g. a subject cn of jdoe
                // gives "(&(objectclass=<user class>)(cn=jdoe))".
                final Vector<String> dsl_v_tokens_dn = Helpersrv.m_tokenize_dn(str_subject_dn, null, true);
                final String str_value_to_search = Helpersrv.m_get_value(dsl_v_tokens_dn, str_attrname_in_subject_dn);

                // set up filter
                final String str_attrname_to_search = pnTrans.readString("ldap_ssl_auth_attrname_for_search", "cn");
                str_filter = "(&(" + "objectclass" + "=" + su.ldapkeyuser + ")(" + str_attrname_to_search + "=" + escapeFilterValue(str_value_to_search) + "))";

                break;
            }
            case 1: { // search for the user in the LDAP with the stored certificate
                // Mode 1 joins the cleaned subject and issuer with a newline and requires an exact
                // match of the stored certificate attribute.
                final String str_to_compare = Helpersrv.m_clean_ldap_dn(str_subject_dn, true) + "\n"
                        + Helpersrv.m_clean_ldap_dn(str_issuer_dn, true);

                str_filter = "(&(" + "objectclass" + "=" + su.ldapkeyuser + ")(" + "hobcert" + "=" + escapeFilterValue(str_to_compare) + "))";
                break;
            }
            default:
                throw new Exception("678357: SSL-authentication failed. Invalid authentication mode: " + in_mode);
        }

        // set up the search
        final SearchControls  dsl_ctls = new SearchControls();
        dsl_ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        dsl_ctls.setReturningAttributes(new String[0]);

        final String str_start_search_no_base = pnTrans.readString("ldap_ssl_auth_start", "");
        // E.g. start "ou=people" gives "ou=people," plus the root; empty searches the whole root.
        final String str_start_search = ((str_start_search_no_base.length() > 0) ? str_start_search_no_base + "," : "") + su.ldaproot;

        sipset.writeLogL(3, this.sUserIP, "678763: SSL-authentication searches at '" + str_start_search + "' with filter '" + str_filter + "'.");
        final NamingEnumeration dsl_results = this.ctx.search(new CompositeName().add(str_start_search), str_filter, dsl_ctls);

        // find the dn of the found user, return the values: USERNAME USERCONTEXT DN
        final String[] strr_out = new String[3]; // USERNAME USERCONTEXT FULL-DN
        int in_counter = 0; // count the users, which belong to the filter

        try {
            // All hits are consumed so ambiguity can be detected; each hit overwrites strr_out,
            // and only a count of exactly one is accepted.
            while (dsl_results.hasMore()) {
                final SearchResult dsl_sr = (SearchResult) dsl_results.next();

                // get the partial DN from the result-entry
                final String str_dn_without_base = dsl_sr.getName();
                final Vector<String> dsl_v_tokens_dn = Helpersrv.m_tokenize_dn(str_dn_without_base, null, true);

                // get USERNAME and CONTEXT
                strr_out[0] = dsl_v_tokens_dn.get(dsl_v_tokens_dn.size() - 1);
                final StringBuilder dsl_sb_context = new StringBuilder(); // join the tokens in reverse order
                int in_counts = dsl_v_tokens_dn.size();
                for (int i = (in_counts - 2); i > -1; --i) { // skip the last token (the username)
                    dsl_sb_context.append(dsl_v_tokens_dn.get(i));
                    if (i > 0) {
                        dsl_sb_context.append(",");
                    }
                }
                strr_out[1] = dsl_sb_context.toString();

                // get full DN
                strr_out[2] = dsl_sr.getNameInNamespace();

                // convert everything to lowercase
                strr_out[0] = strr_out[0].toLowerCase(Locale.ENGLISH);
                strr_out[1] = strr_out[1].toLowerCase(Locale.ENGLISH);
                strr_out[2] = strr_out[2].toLowerCase(Locale.ENGLISH);
                sipset.writeLogL(4, this.sUserIP, "678229: LDAP found user with DN: " + strr_out[2]);

                ++in_counter;
            }
        } catch (PartialResultException e) {
            // ignore a partial result if users were already fetched from the enumeration
            if (in_counter == 0) {
                // A partial result ends counting; it is fatal only when nothing was found before
                // it.
                throw e;
            }
        }

        // test result
        if (in_counter == 0) {
            sipset.writeLogL(0, this.sUserIP, "678013: SSL-authentication failed. No user found matching the filter '" + str_filter + "'.");
            throw new Exception("678013: SSL-authentication failed. No user found for the delivered certificate.");
        }

        // more than 1 result
        if (in_counter > 1) {
            sipset.writeLogL(0, this.sUserIP, "678387: SSL-authentication failed. More than one user found, who fulfill the filter: " + str_filter);
            throw new Exception("678387: SSL-authentication failed. More than one user found for the delivered certificate.");
        }

        // return the fields
        sipset.writeLogL(3, this.sUserIP, "678222: User authenticated with SSL certificate (Mode " + in_mode + "). Resolved DN: " + strr_out[2]);

        // check the password
        if (pnTrans.readBool("ldap_ssl_auth_check_pw", false) == true) {

            final String strl_msg = "Authentication requires password authentication, too.";
            sipset.writeLogL(3, this.sUserIP, "678422: " + strl_msg);
            Log.ds_log.m_log(null, 800, strl_msg, new Integer(678422), null);

            // deny the login for an empty password
            if (su.password.length() == 0) {
                final String str_msg = "SSL-authentication failed. Password is empty.";
                sipset.writeLogL(0, this.sUserIP, "678886: " + str_msg);
                Log.ds_log.m_log(null, 800, str_msg, new Integer(678886), null);

                throw new Exception("678886: " + str_msg);
            }

            // try to bind with userDN and password, if it fails, auth will be denied
            InitialLdapContext dsl_ctx = null;
            try {
                final String str_pw = HlSet.m_decrypt_password(su.password, su.user);

                // A clone keeps the shared environment's principal and credentials unchanged.
                final Hashtable dsl_env = (Hashtable) this.env.clone();
                dsl_env.put(Context.SECURITY_PRINCIPAL, strr_out[2]);
                dsl_env.put(Context.SECURITY_CREDENTIALS, str_pw);

                dsl_ctx = new InitialLdapContext(dsl_env, null);
                dsl_ctx.close();
            } catch (Exception dsl_e) { // close and throw
                if (dsl_ctx != null) {
                    dsl_ctx.close();
                }
                Log.ds_log.m_log(null, 1000, "Exception", new Integer(678678), dsl_e);
                // Any bind or decryption failure is reported as a wrong password.
                throw new Exception("678387: SSL-authentication failed. Password is not correct.");
            }

            // password okay, finish
        }

        // Returns the lowercased username, context and full DN in that order.
        return strr_out;
    }
}
