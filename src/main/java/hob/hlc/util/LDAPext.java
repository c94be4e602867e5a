/*
 * Builds a PNode description of one level of an LDAP directory and returns it encoded as text or
 * XML. It also offers a paged search helper and calls to create and delete nodes. getTree reads
 * its options from the input PNode and writes an entry for the explored node, whose value is the
 * class prefix from hlGetOCID followed by the DN, or 'z' followed by the DN when its attributes
 * cannot be read. It then lists the one-level children through getTreeElements, repeating the
 * search page by page with the cookie from parseControls when paging is on. For an empty root it
 * lists the server's namingContexts instead. The su and ctx fields are inherited, and createnode
 * and deleteNode call checkConnect before ctx is used.
 */
package hob.hlc.util;

import hob.hlc.LDAPSet;
import hob.hlc.utilc.Helper;
import hob.hlc.utilc.HelperAWT;
import hob.tools.AHM;
import hob.tools.CHM;
import hob.tools.C_jvmsupport;
import hob.tools.PNode;
import hob.tools.Startup;
import hob.tools.logging.Log;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.Window;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

public final class LDAPext extends LDAPSet {

//  --------------------------------------------------------------------------
    public LDAPext() throws Exception {}

//  --------------------------------------------------------------------------
    public LDAPext(Startup dsl_su) throws Exception {

        // Keeps the Startup in the inherited su field; createnode passes it on to LDAP_Helper.
        su = dsl_su;
    }

//  --------------------------------------------------------------------------
    public String getTree(PNode pnInput,
                          String sLDAPRoot,
                          LdapContext ctx,
                          LDAPSet claLDAPSet,
                          Boolean bPagedSearchSupport) throws Exception {
        // Unboxing throws NullPointerException for a null argument; the local copy can be switched
        // off below when a paged control cannot be built.
        boolean bPagedSearchSupported = bPagedSearchSupport;

        Window ds_win = null;
        String[] szLDAPOC = { "objectclass"};
        // The default filter (objectclass=*) matches every entry; a non-empty "searchfilter" in
        // the input replaces it.
        String str_searchfilter = "(" + szLDAPOC[0] + "=*)";
        String str_spec_searchfilter = pnInput.readString("searchfilter", "");
        if (str_spec_searchfilter.length() > 0)
            str_searchfilter = str_spec_searchfilter;

        // Without "dnn" the root itself is explored and also names the result node.
        String sDN_NodeToExplore = pnInput.readString("dnn", null);
        String szWorkName;
        if (sDN_NodeToExplore == null) {
            sDN_NodeToExplore = sLDAPRoot;
            szWorkName = sLDAPRoot;
        }
        else {
            szWorkName = sDN_NodeToExplore;
            // Unless "new" is true, the result node is named by the DN only up to the position
            // getFirstSeparator returns for ',' (with '\\' as its third argument): a result of 4
            // for "cn=a,o=b" gives "cn=a". A result of 0 or less keeps the whole DN.
            if (pnInput.readBool("new", false) == false) {
                final int	iPos = HelperAWT.getFirstSeparator(szWorkName, ',', '\\');
                if (iPos > 0)
                    szWorkName = szWorkName.substring(0, iPos);
            }
        }

        boolean bo_xml = pnInput.readBool("xml", false);
        // pnWork collects the output for this level; in XML mode it is renamed "gettree".
        PNode pnWork = new PNode(szWorkName, null);
        if (bo_xml) {
            pnWork.bXML = true;
            pnWork.setName("gettree");	// tag
        }

        // strip a trailing root placeholder from the node to explore
        String str_root_dot = "...";
        // A DN ending in ",..." loses that suffix before the search, e.g. "ou=x,..." becomes
        // "ou=x"; a bare "..." stays and is matched by the root test below.
        String str_root_dot_with_separator = ',' + str_root_dot;
        if (sDN_NodeToExplore.endsWith(str_root_dot_with_separator))
            sDN_NodeToExplore = sDN_NodeToExplore.substring(0, sDN_NodeToExplore.length() - str_root_dot_with_separator.length());
        // Adding the DN as a single CompositeName component keeps JNDI from splitting it at '/'
        // characters.
        Name composite = new CompositeName().add(sDN_NodeToExplore);

        // Any failure in this block ends in the catch below, including a server without a
        // namingContexts attribute, where get returns null. The catch records the node with a 'z'
        // prefix, and the method still goes on to list the node's children.
        try {

        // get the OCID for this node

            if (sLDAPRoot.length() == 0 && (sDN_NodeToExplore.length() == 0 || sDN_NodeToExplore.equals(str_root_dot)) ) {

            // root is requested; how to retrieve the possible roots?

            	Attributes attributes = ctx.getAttributes("", new String[]{ "namingContexts" });// try to get the "namingContexts"

                // The root entry is named "..." and carries the value "o.".
                if (bo_xml) {
                    pnWork = Helper.m_write_node("own", str_root_dot, "o.", pnWork);
                }
                else {
                    pnWork.writeString("#", "o." , "");
                    pnWork.setName(str_root_dot);
                }

                Attribute attribute = attributes.get("namingContexts");
                NamingEnumeration<?> enumContexts = attribute.getAll();

                PNode pnSub = null;
                String value;
                // Numbers the XML entries dn0, dn1 and so on in the order the server returns the
                // contexts.
                int in_counter = -1;
                while (enumContexts.hasMore()) {

                    // Null or empty values are skipped.
                    value = (String)enumContexts.nextElement();
                    if (value != null && value.length() > 0) {
                        // pnSub is created in both modes, so a non-null pnSub after the loop means
                        // at least one usable naming context was found.
                        pnSub = new PNode(value, null);

                        if (bo_xml) {
                            ++in_counter;
                            pnWork = Helper.m_write_node("dn" + in_counter, value, "o" + value, pnWork);
                        }
                        else {
                            pnSub.writeString("#", 'o' + value, "");
                            pnWork.addNode(pnSub);
                        }
                    }
                }

                // With no usable naming context, the one-level children of the empty name are
                // listed instead; the null composite makes getTreeElements search "".
                if (pnSub == null) {

                // well, i think that if there is no "namingContexts" i could instead list the content for this node:

                    SearchControls constraints = new SearchControls();
                    constraints.setSearchScope(SearchControls.ONELEVEL_SCOPE);
                    constraints.setReturningAttributes(szLDAPOC);

                    pnWork = getTreeElements(null, constraints, ctx, claLDAPSet, sDN_NodeToExplore, str_searchfilter, pnWork, bo_xml);
                }

                // The root case returns here and never reaches the paged search below.
                if (bo_xml)
                    return pnWork.encodeXML();

                // Text output wraps pnWork in an unnamed parent node before encoding, the same as
                // at the end of the method.
                PNode pnForThisNode = new PNode();
                pnForThisNode.addNode(pnWork);

                return pnForThisNode.encode();
            }
            else {

            // fill in our own stuff

        	    Attributes attributes = ctx.getAttributes(composite, szLDAPOC);

                // The node's own entry is the OCID prefix from its objectclass attributes,
                // directly followed by its DN.
                if (bo_xml)
                    pnWork = Helper.m_write_node("own", sDN_NodeToExplore, claLDAPSet.hlGetOCID(attributes) + sDN_NodeToExplore, pnWork);
                else
                    pnWork.writeString("#", claLDAPSet.hlGetOCID(attributes) + sDN_NodeToExplore, "");
            }
        }
        catch (Exception e) {
            // 'z' takes the place of the OCID prefix when the node's attributes could not be read.
            if (bo_xml)
                pnWork = Helper.m_write_node("own", sDN_NodeToExplore, 'z' + sDN_NodeToExplore, pnWork);
            else
                pnWork.writeString("#", 'z' + sDN_NodeToExplore, "");
        }

        // Only objectclass is returned for each child, so hlGetOCID gets just those values.
        SearchControls constraints = new SearchControls();
        constraints.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        constraints.setReturningAttributes(szLDAPOC);

        if (bPagedSearchSupported) {
            // A trial PagedResultsControl is built first; if that throws, the error is logged and
            // a single unpaged search is done instead.
            try {
                new PagedResultsControl(200,
                                        false);
            }
            catch (Exception e) {

                Log.ds_log.m_log(null,
                                 1000,
                                 "Exception (" + e.getMessage() + ")",
                                 0,
                                 null);

                bPagedSearchSupported = false;
            }
        }

        try {
            if (bPagedSearchSupported) {

                // Request the paged results control
                byte[] cookie = null;
                // iLoopNo starts at -1, so the first page is 0 and the progress text changes only
                // from the second page on.
                int iLoopNo = -1;
                Label ds_text = null;
                ResourceBundle ds_res = CHM.getResourceBundle("hob.hlc.util.res.RcBrw");

                // The progress window is only built when a display is available. ds_win stays null
                // otherwise, so the later dispose calls are skipped.
                if (GraphicsEnvironment.isHeadless() == false) {
                    ds_text = new Label("", Label.CENTER);

        	    	ds_win = new Window(AHM.getNearestFrame(null));

                    ds_win.setBackground(Color.lightGray);
                    ds_win.add(ds_text);
                    ds_text.setText(CHM.getResourceString(ds_res, "\uc01b"));
                    ds_win.setSize(350, 80);
                    AHM.centerComponent(ds_win);
                    C_jvmsupport.get_tools().m_set_always_on_top(ds_win, true);
                    ds_win.setVisible(true);
                }

                ctx.getRequestControls();
                // Pages hold 200 entries; the first control is non-critical, so a server without
                // paging support may ignore it and return the whole result.
                ctx.setRequestControls(new Control[]{new PagedResultsControl(200, false)});

                do {
                    // The text reports the entries already read, 200 per finished page: before the
                    // third page (iLoopNo 2) it shows 400.
                    if (++iLoopNo >= 1 && ds_win != null && ds_text != null)
                        ds_text.setText(CHM.msgFormat(ds_res,
                        									   "\uc01c",
                                                               new Object[] { String.valueOf((long)(iLoopNo * 200)) }));

                    // Every page appends to the same pnWork; getTreeElements continues its
                    // numbering from pnWork's node count.
                    pnWork = getTreeElements(composite, constraints, ctx, claLDAPSet, sDN_NodeToExplore, str_searchfilter, pnWork, bo_xml);

                    // parseControls never returns null, so the loop ends on an empty cookie,
                    // meaning no further page.
                    cookie = parseControls(ctx.getResponseControls());

                    // Follow-up requests pass the cookie back and are marked critical.
                    ctx.setRequestControls(new Control[]{new PagedResultsControl(200, cookie, true)});

                } while ((cookie != null) && (cookie.length != 0));

                // Clears the paging control so later operations on the shared ctx are not paged.
                ctx.setRequestControls(null);
            }
            else {

                pnWork = getTreeElements(composite, constraints, ctx, claLDAPSet, sDN_NodeToExplore, str_searchfilter, pnWork, bo_xml);
            }
        }
        catch (Exception ds_exp) {
            // The window is disposed on both the error path and the normal path; a failed paged
            // search also clears its request controls.
            if (ds_win != null)
            	ds_win.dispose();
            if (bPagedSearchSupported)
                ctx.setRequestControls(null);

            // The original exception is kept as the cause.
            throw new Exception(ds_exp);
        }
        if (ds_win != null)
            ds_win.dispose();

        if (bo_xml)
            return pnWork.encodeXML();

        PNode pnForThisNode = new PNode();
        pnForThisNode.addNode(pnWork);
        return pnForThisNode.encode();
    }

//  --------------------------------------------------------------------------
    private static byte[] parseControls(Control[] controls) throws NamingException {
        // Returns the cookie of the last PagedResultsResponseControl in the array, or an empty
        // array when the array is null, holds no such control, or the cookie is null.
        byte[] cookie = null;

        if (controls != null) {
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof PagedResultsResponseControl) {
                    PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
                    cookie = prrc.getCookie();
                } else {
                    if (controls[i] instanceof PagedResultsResponseControl) {
                        PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
                        cookie = prrc.getCookie();
                    }
                }
            }
        }
        return (cookie==null) ? new byte[0] : cookie;
    }

//  --------------------------------------------------------------------------
    private	PNode getTreeElements(Name composite,
    						  SearchControls constraints,
    						  LdapContext ctx,
    						  LDAPSet claLDAPSet,
                              String sDN_NodeToExplore,
                              String sSearchString,
                              PNode pnTrans,
                              boolean bo_xml) throws Exception {

    // Runs one search from "" when composite is null, else from composite; with a paged control
    // set on ctx this reads one page. Each relative result is appended to pnTrans, which is
    // returned.
    NamingEnumeration<SearchResult> results;
    if (composite == null)
        results = ctx.search("", sSearchString, constraints);
    else
        results = ctx.search(composite, sSearchString, constraints);

    if (results != null) {
        String	sCharDN;
        String	sName;
        SearchResult si;
        try {

            // XML tags continue after the nodes pnTrans already holds: with 3 nodes the first
            // result is tagged dn3.
            int in_counter = pnTrans.getNodeCount() - 1;
            while (results.hasMore()) {
                // The counter also advances for skipped non-relative results, so XML tags can have
                // gaps.
                ++in_counter;
                si = results.next();

                if (si.isRelative()) {
                    // The name is passed through m_cut_lead_trail with a quote and then through
                    // halveBackSlashes before it is stored and used in the DN.
                    sName = HelperAWT.m_cut_lead_trail("\"", si.getName());

                    sName = claLDAPSet.halveBackSlashes(sName);

                    // The child DN is the class prefix, the relative name, a comma and the parent
                    // DN: "cn=a" below "o=b" gives the prefix followed by "cn=a,o=b".
                    sCharDN = claLDAPSet.hlGetOCID(si.getAttributes()) + sName + ',' + sDN_NodeToExplore;

                    if (bo_xml)
                        pnTrans = Helper.m_write_node("dn" + in_counter, sName, sCharDN, pnTrans);
                    else {
                        // In text mode a prefix of 'u' or 'b' is stored as a plain value keyed by
                        // the name on pnTrans; every other prefix gets its own subnode holding the
                        // value under "#".
                        switch (sCharDN.charAt(0)) {
                            case 'u': // user
                            case 'b':	// bind structure
                                pnTrans.writeString(sName, sCharDN, "");
                                break;
                            default: {
                                PNode pnSub = new PNode(sName, null);
                            	pnSub.writeString("#", sCharDN, "");
                                pnTrans.addNode(pnSub);
                            }
                        }
                    }
                }
            }
        }
        catch (PartialResultException | SizeLimitExceededException e) {
            // Referrals that are not followed, or the server's size limit on a search without
            // paging, end the list; the entries read so far are kept. Any other error while
            // reading the results goes to the caller.
        }
    }
    return pnTrans;
}

//  --------------------------------------------------------------------------
    public void m_paged_search(PNode dsl_pn_ret,
                               LdapContext dsl_ctx,
                               Name dsl_composite,
                               String str_filter,
                               SearchControls dsl_constraints) throws Exception {

        // Runs the search page by page, 200 entries each, and hands every page to
        // m_handle_search_results. A running counter is passed in, returned, and fed into the next
        // call.
        NamingEnumeration<SearchResult> dsl_results;
        Control[] dsr_controls;

        // Request the paged results control
        int in_page_size = 200;
        byte[] dsl_cookie = null;

        dsl_ctx.getRequestControls();
        dsl_ctx.setRequestControls(new Control[]{new PagedResultsControl(in_page_size, false)});

        int inl_counter = 0;
        try {
            do  {

                dsl_results = dsl_ctx.search(dsl_composite,
                                             str_filter,
                                             dsl_constraints);

                inl_counter = m_handle_search_results(dsl_results,
                                                      dsl_pn_ret,
                                                      dsl_pn_ret.readBool("xml", false),
                                                      dsl_composite.toString(),
                                                      inl_counter);

                dsr_controls = dsl_ctx.getResponseControls();

                // The cookie comes from the response's paged control; the loop stops when it is
                // null, which JNDI reports once the server has no more entries.
                if (dsr_controls != null)
                    for (int i = 0; i < dsr_controls.length; i++)
                        if (dsr_controls[i] instanceof PagedResultsResponseControl) {
                            PagedResultsResponseControl dsl_prrc = (PagedResultsResponseControl)dsr_controls[i];
                            dsl_cookie = dsl_prrc.getCookie();
                        }

                // Each follow-up request is critical and carries the last cookie.
                dsl_ctx.setRequestControls(new Control[] {new PagedResultsControl(in_page_size, dsl_cookie, true)});
            }
            while (dsl_cookie != null);
        }
        finally {
            // The request controls are cleared, also after a failed page, so later operations on
            // dsl_ctx are not paged.
            dsl_ctx.setRequestControls(null);
        }
    }

//--------------------------------------------------------------------------
    public synchronized String createnode(String str_context,
                                          String str_name,
                                          char ch_type,
                                          HashMap ds_map) throws Exception {

        // Synchronized on this object; after checkConnect the work is delegated to a new
        // LDAP_Helper with the inherited su and ctx, and its string result is returned.
        checkConnect();
		return new LDAP_Helper().m_createnode(str_context,
							    	     	  str_name,
										      ch_type,
										      ds_map,
										      su,
										      ctx);
    }

//--------------------------------------------------------------------------
    public void deleteNode(String str_context,
    					   String str_name,
                  		   char ch_type) throws Exception {

        // Delegates to a new LDAP_Helper after checkConnect, passing ctx but not su.
        checkConnect();
		new LDAP_Helper().m_deletenode(str_context,
			    					   str_name,
			    					   ch_type,
			    					   ctx);
    }
}
