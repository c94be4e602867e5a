package hob.hlc.util;

import hob.hlc.srv.sipset;
import hob.tools.logging.Log;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

/**
 * Holds one LDAP connection and the environment it was opened with, so a later call can reopen it
 * with the same settings. Nothing is synchronized, and all calls on one instance share these
 * fields.
 */
public class LDAPUser
{
   Hashtable<String, String> env = null;
   LdapContext ctxLDAPUser = null;
   
   private int iDoTrace = 0;

   public LDAPUser()
   {
      this.iDoTrace = 0;
   } // LDAPUser ()

   public LDAPUser(int iDoTraceInp)
   {
      this.iDoTrace = iDoTraceInp;
   } // LDAPUser (int iDoTraceInp)
   
   /**
    * Adds fixed entries (provider, SSL, socket factory, simple bind) to the caller's own table and
    * keeps a reference to it. Later changes to that table affect reconnects.
    */
   public void connect(Hashtable<String, String> env) throws Exception
   {
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      env.put(Context.SECURITY_PROTOCOL, "ssl");
      env.put("java.naming.ldap.factory.socket", "hob.hlc.util.LDAPUserSocFac");
      // The socket factory is named by class, so LDAPUserSocFac must be visible to the system
      // loader set here. The calling thread keeps this context loader after the method returns.
      Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
      env.put(Context.SECURITY_AUTHENTICATION, "simple");

      this.env = env; // remember values for reconnect
      // An earlier context is closed first. If this throws, env already points at the new table
      // while ctxLDAPUser keeps its previous, closed value.
      close();
      this.ctxLDAPUser = new InitialLdapContext(env, null);
      sipset.writeLogL(3, "\tServer", "Connection to LDAP server established.");
   } // connect(Hashtable<String,String> env)  
   
   
   /**
    * Errors while closing are logged and swallowed, so close never throws.
    */
   public void close()
   {
      if (this.ctxLDAPUser != null)
      {
         try
         {
            this.ctxLDAPUser.close();
         } // try
         catch (Exception dsl_e)
         {
            Log.ds_log.m_log(null, 1000, "Exception", 
	                                new Integer(824600), dsl_e);
         } // catch (Exception dsl_e)
      } // if (this.ctxLDAPUser != null)
   } // public void close()


   /** 
    * searches in LDAP Server for user, creates the user if not found and
    * auto-creation is configured, and replaces the password of the user.<br/><br/>
    * 
    * @param claLDAP_Radius_Racf helper used for searching users and caching their DNs
    * @param sCreateIn_NoBase sub-tree (without base) in which a new user is created
    * @param userName name of connecting user (CN)
    * @param newPassword new password 
    * @param groupName [optional] LDAP group a newly created user is added to
    * @param sSearchAttr attribute to use (e.g. sAMAccountName (for AD) or uid)
    * @param sRoot is e.g "dc=example,dc=com"
    * @param hAttributes contains additonal info required for LDAP OR RADIUS  search like hAttributes.get("ldapuser_mode") and hAttributes.get("weburl")
    * @param sAttrMemberof attribute to list all groups a user is member of, e.g. "memberof"
    * @param sDN_FromUserCache DN of user from cache. If available then user is searched only by accessing tree @ user DN and not by searchUser-tree.
    * @param sAttrUser filter criteria of user in LDAP Server
    * @return string complete DN of found/created user
    * @throws Exception when name/password is not found or cannot be created then
    * the following string appears as exception-message:
    * <table border="1">
    * <tr><td>"EA Server (class LDAPUser): class LDAP_Radius_Racf is null"</td><td>no helper for the search was given</td></tr>
    * <tr><td>"EA Server (class LDAPUser): Cannot evolve Admin/SearchUser"</td><td>no principal is set in the connection environment</td></tr>
    * <tr><td>"EA Server (class LDAPUser): Configuration of EA server forbids to replace user's password in LDAP server."</td><td>configuration is not set to allow password replacement in LDAP-Server</td></tr>
    * <tr><td>"EA Server (class LDAPUser): Cannot communicate to LDAP Server for adding user ..."</td><td>connection with LDAP Server is impossible</td></tr>
    * <tr><td>"addUser ... Failed: Invalid Credentials for Administrator"</td><td>reconnecting failed because of invalid credentials</td></tr>
    * <tr><td>"EA Server (class LDAPUser): searchBySearchUser() failed with: ..."</td><td>search failed with an exception which is no NamingException</td></tr>
    * <tr><td>"EA Server (class LDAPUser): User not found in LDAP server and auto-creation not set."</td><td>User not found in LDAP server and configuration does not allow to automatically create him</td></tr> 
    * <tr><td>"EA Server (class LDAPUser): Cannot create user ..."</td><td></td></tr>
    * <tr><td>"EA Server (class LDAPUser): Cannot create membership of user ... in group ..."</td><td></td></tr>
    * <tr><td>"EA Server (class LDAPUser): Cannot refresh password of user ..."</td><td></td></tr>
    * </table>
    * If the connecting user is the Admin/SearchUser, the password is not overwritten
    * and the DN is returned without an exception.
    */
   public String addUser(LDAP_Radius_Racf claLDAP_Radius_Racf,
                         String sCreateIn_NoBase, String userName,
   		                String newPassword, String groupName, 
   		                String sSearchAttr, String sRoot,
   		                Hashtable hAttributes, 
   		                String sAttrMemberof, String sDN_FromUserCache,
   		                String sAttrUser)  
   throws Exception
   {
      Object oSearchUser; 
      String userDN;
      int iMode = 0;
      String sUserIP = "\tServer";
      String sMsg;
      boolean bReplacePassword;
      boolean bCreated = false;
      
      // ldapuser_mode must hold an Integer and weburl a String, or the casts throw. Bit 0x01
      // allows replacing a password, 0x02 allows creating a missing user, and 0x10 keeps the
      // password of a user that already exists. weburl only tags log lines; without it "\tServer"
      // is used.
      if (hAttributes != null)
      {
         if (hAttributes.containsKey("ldapuser_mode"))
            iMode = ((Integer)hAttributes.get("ldapuser_mode")).intValue();
         if (hAttributes.containsKey("weburl"))
            sUserIP = (String)hAttributes.get("weburl");
      } // if (hAttributes != null)

      bReplacePassword = true;
      // Creating a user sets bReplacePassword back to true, so 0x10 only affects users found by
      // cache lookup or search.
      if ((iMode & 0x10) == 0x10)
      {
         if ((this.iDoTrace & 1) == 1)
            Log.ds_log.m_log(null, 800, "setting bReplacePassword to false",
                            new Integer(824300), null);
         bReplacePassword = false;
      } // if ((iMode & 0x10) == 0x10)

      if (claLDAP_Radius_Racf == null)
      {
         sMsg = "EA Server (class LDAPUser): " +
                "class LDAP_Radius_Racf is null";
         sipset.writeLogL(0, sUserIP, sMsg);
         throw new Exception(sMsg);
      } // if (claLDAP_Radius_Racf == null)

/*
 * set the DN for the LDAP user
 */      
      if (userName.startsWith("cn="))  // user name already includes the dn
         userDN = userName;
      else
         userDN = "cn=" + Rdn.escapeValue(userName) + "," +
                  ((sCreateIn_NoBase.equals("")) ? "" : sCreateIn_NoBase + ",") + sRoot;

      // get the admin userDN user for LDAP server

      oSearchUser = this.env.get(Context.SECURITY_PRINCIPAL);
      // this.env is read just above, so connect must have run at least once before addUser. The
      // reconnects below reuse that same table.
      if (oSearchUser == null)
      {
         sMsg = "EA Server (class LDAPUser): " +
                "Cannot evolve Admin/SearchUser";
         sipset.writeLogL(0, sUserIP, sMsg);
         throw new Exception(sMsg);               
      } // if (oSearchUser == null)

      String sDNAdmin_SearchUser = oSearchUser.toString();

/*
 * if not yet connected, then connect now 
 */      
      if (this.ctxLDAPUser == null)
      {
         try 
         {
            sipset.writeLogL(3, sUserIP, 
            		             "Connection to LDAP server does not exist; establishing...");
            connect(this.env);
         }
         catch (Exception eConn)
         {
        	Log.ds_log.m_log(null, 1000,
         		"Cannot communicate to LDAP Server for adding user: " + userDN,
         		new Integer(824601), eConn);
            sMsg = "EA Server (class LDAPUser): " +
                   "Cannot communicate to LDAP Server for adding user (1): " + 
                   userDN + "; " + eConn.toString();
            sipset.writeLogL(0, sUserIP, sMsg);
            throw new Exception(sMsg);      
         } // catch (Exception eConn)
      } // if (this.ctxLDAPUser == null)
      
/*
 * if the DN is contained in the users cache, then update the list of group-members 
 * and do *NOT perform a search-operation under the entire subtree.
 * When DN of user is not found then an exception occurs which then
 * removes this entry from users cache.
 */
      boolean bDNAlreadyResolved = false;
      // A cached DN is used only if doLookup succeeds on it. That call also refreshes psOurGroups.
      if (sDN_FromUserCache != null)
      {   
      	try
         {
      		// A one-element array lets doLookup update the flag, which is copied back right after
      		// the call.
      		boolean[] pbTrans = {claLDAP_Radius_Racf.bGroupsAlreadyEvaluated};
      	   claLDAP_Radius_Racf.psOurGroups = 
      			claLDAP_Radius_Racf.doLookup(this.ctxLDAPUser, sDN_FromUserCache,  
      			                                  sRoot, sAttrMemberof, sAttrUser, pbTrans);      		
      		claLDAP_Radius_Racf.bGroupsAlreadyEvaluated = pbTrans[0];
         	// userDN takes the cached value only after the lookup passed. A failed lookup leaves
         	// the DN built from userName for the search.
         	userDN = sDN_FromUserCache;
            bDNAlreadyResolved = true;
    		sipset.writeLogL(3, sUserIP,
    				           "DN for user \"" + userName + "\" resolved from cache as \"" +
    				           userDN + "\".");
         } // try
      	catch (Exception eLookup)
      	{
      		// in case of error, the user should be searched through searchUserTree
      		Log.ds_log.m_log(null, 1000, "Exception",
      				new Integer(824602), eLookup);
      		// The entry is removed by the helper's own sKeyInCache, not by sDN_FromUserCache.
      		// bDNAlreadyResolved stays false, so the subtree search runs next.
      		claLDAP_Radius_Racf.removeFromUsersCache(claLDAP_Radius_Racf.sKeyInCache);
      	} // catch (Exception eLookup)
      } // if (sDN_FromUserCache != null)

      if (bDNAlreadyResolved == false)
      {
      	try
         {
      		// Returns the DN without the base, which is appended below. For example, "cn=Jane
      		// Roe,ou=ext" plus sRoot "dc=example,dc=com" gives "cn=Jane
      		// Roe,ou=ext,dc=example,dc=com".
      		String sDnWithoutBase = claLDAP_Radius_Racf.searchBySearchUser(this.ctxLDAPUser, sSearchAttr, userName, 
      				                                       sRoot, "", sCreateIn_NoBase,
      						                               sDNAdmin_SearchUser, 1, true, 
      					   	                                   sAttrMemberof);
            // exception if not found
      		userDN = sDnWithoutBase + "," + sRoot;
      		// Only DNs found by the search are cached; a user created below is not added here.
      		claLDAP_Radius_Racf.addToUsersCache(claLDAP_Radius_Racf.sKeyInCache, userDN);
         } // try
      	catch (Exception e) 
      	{
      		Log.ds_log.m_log(null, 1000, "Exception",
      				new Integer(824603), e);
      		String sExc = e.toString();

      		// Failures are sorted by the exception's text. The name CommunicationException or
      		// ConnectException anywhere in it means the connection is gone. A NamingException
      		// with the search's 678006 is taken as "user not found", and anything else is rethrown.
      		if ((sExc.indexOf("CommunicationException") == -1) &&
      			(sExc.indexOf("ConnectException") == -1))
      		{
      			if (((e instanceof NamingException) == false) || (sExc.indexOf("678006") == -1))
      			{
      				sMsg = "EA Server (class LDAPUser): " +
      				        "searchBySearchUser() failed with: " + sExc;
      				sipset.writeLogL(0, sUserIP, sMsg);
      				throw new Exception(sMsg);
      			} // if ((e instanceof NamingException) == false)

      			// Creation of the missing user needs bit 0x02 of ldapuser_mode.
      			if ((iMode & 0x02) != 0x02)
      			{
      				sMsg = "EA Server (class LDAPUser): " +
      				       "User not found in LDAP server and auto-creation not set.";
      				sipset.writeLogL(0, sUserIP, sMsg);
      				throw new Exception(sMsg);
      			} // if ((iMode & 0x02) != 0x02)

                /*
     			 * create LDAP user   
                 */                
                Attributes attrs = new BasicAttributes(true);

                // These are Active Directory attributes, and they are sent whatever server the
                // context points at.
                attrs.put("objectclass", "user");
                attrs.put("sAMAccountName", userName);
                // following line is needed otherwise exception "No such attribute (undefined)" appears
                attrs.put("cn", userName);
                attrs.put("description", "user was automatically created by HOB EA-Server");
                // The account starts disabled. The password step below writes 0x10200, which
                // according to its comment lacks ACCOUNTDISABLE and PASSWD_NOTREQD, and so enables
                // the account.
                attrs.put("userAccountControl", Integer.toString(0x10222));                
                // DONT_EXPIRE_PASSWORD + NORMAL_ACCOUNT + PASSWD_NOTREQD + ACCOUNTDISABLE
                try
                {
                   // userDN is the DN built from the escaped userName. For example, "Doe, Jo"
                   // under "ou=ext" and "dc=example,dc=com" becomes "cn=Doe\,
                   // Jo,ou=ext,dc=example,dc=com".
                   this.ctxLDAPUser.createSubcontext(userDN, attrs);
                   
                   // the newly created user gets a password and is enabled below
                   bReplacePassword = true;
                   bCreated = true;
                   
                } // try
                catch (Exception eSubContext) 
                {
                	Log.ds_log.m_log(null, 1000,
                		"Cannot create user " + userDN,
                		new Integer(824606), eSubContext);
                    sMsg = "EA Server (class LDAPUser): " +
                           "Cannot create user " + userDN + "; " + eSubContext.toString();
                    sipset.writeLogL(0, sUserIP, sMsg);
                    throw new Exception(sMsg);
                } // catch (Exception eSubContext)
                sipset.writeLogL(3, sUserIP,
                		               "Created (disabled) account for user: " + userDN);
                // groupName must not be null; an empty string skips membership. It is used as the
                // full DN of the group.
                if (groupName.length() > 0)
                {
                    ModificationItem[] member = new ModificationItem[1];

                    member[0] = 
                    	new ModificationItem(DirContext.ADD_ATTRIBUTE, 
                                             new BasicAttribute("member", userDN));
                    try 
                    {
                       // Nothing is rolled back: if this fails, the account created above stays in
                       // the directory, disabled and without a password.
                       this.ctxLDAPUser.modifyAttributes(groupName, member);
                    } // try
                    catch (Exception eGroup)
                    {
                       Log.ds_log.m_log(null, 1000,
                    	             "Cannot create membership of user " + userDN + 
                                     " in group " + groupName,
                                     new Integer(824607), eGroup);
                       sMsg = "EA Server (class LDAPUser): " +
                              "Cannot create membership of user " + userDN + 
                              " in group " + groupName + "; " + eGroup.toString();
                       sipset.writeLogL(0, sUserIP, sMsg);
                       throw new Exception(sMsg);
                    } // catch (Exception eGroup)
                    sipset.writeLogL(3, sUserIP,
                               "User " + userDN + " set as member of group " + groupName);
                    
                } // if groupName.length() > 0
      		} // if ((sExc.indexOf("CommunicationException"
      		else
      		{
      			// communication with the LDAP server failed: reconnect
      			try
      			{
               	   sipset.writeLogL(3, sUserIP, "Re-connecting to LDAP server...");
               	   // After a successful reconnect the search is repeated once and userDN is the DN it
               	   // finds; a failure of it is reported like a failed reconnect.
               	   connect(this.env);
               	   userDN = claLDAP_Radius_Racf.searchBySearchUser(this.ctxLDAPUser, sSearchAttr, userName,
               	                                       sRoot, "", sCreateIn_NoBase, sDNAdmin_SearchUser, 1, true,
               	                                       sAttrMemberof) + "," + sRoot;
               	} 
      			catch(AuthenticationException ae)
      			{
      	       		Log.ds_log.m_log(null, 1000, "Exception",
      	       				new Integer(824604), ae);
      			    sMsg = "addUser " + userDN + " Failed: " +
      				       "Invalid Credentials for Administrator";
      			    sipset.writeLogL(0, sUserIP, sMsg);
      			    throw new Exception(sMsg);
      			}
           	    catch (Exception eConn)
           	    {
           	       Log.ds_log.m_log(null, 1000, "Exception",
           	    		   new Integer(824605), eConn);
           		   sMsg = "EA Server (class LDAPUser): " +
           		   "Cannot communicate to LDAP Server for adding user (2): " + 
                      userDN + "; " + eConn.toString();
           		   sipset.writeLogL(0, sUserIP, sMsg);
           		   throw new Exception(sMsg);      
           	    } // catch (Exception eConn)      			
 	         } // else of if ((sExc.indexOf
      	} // catch (Exception e) 
      } // if (bDNAlreadyResolved == false)

      
      /*
       * replace password for user 		
       */

      if ((iMode & 0x01) != 1)
      {
      	// This is checked only after search and creation, so a user may already have been created
      	// and left disabled when this throws.
      	sMsg = "EA Server (class LDAPUser): " +
      	 "Configuration of EA server forbids to replace user's password in LDAP server.";
      	sipset.writeLogL(0, sUserIP, sMsg);
      	throw new Exception(sMsg);
      } // if ((iMode & 1) != 1)
        	  
      // This is a plain string comparison that ignores case, so the same DN written with different
      // spacing or escaping does not match.
      if (userDN.equalsIgnoreCase(sDNAdmin_SearchUser))
      {
          sMsg = "EA Server (class LDAPUser): " +
           	     "Connecting user is the Admin/SearchUser -> password will not be overwritten.";
          sipset.writeLogL(1, sUserIP, sMsg);  // emit but return "ok" to the caller
        	    
          return userDN;
      } // if (userDN.equalsIgnoreCase(sDNAdmin_SearchUser))
 		
      if ((this.iDoTrace & 0x01) == 0x01)
      	Log.ds_log.m_log(null, 800, "bReplacePassword " + bReplacePassword,
      			          new Integer(824301), null);
      
      // Reached only for an existing user with bit 0x10 set; the account is neither changed nor
      // enabled.
      if (bReplacePassword == false)
    	return userDN;
 		
      // Active Directory expects the quoted password encoded as UTF-16LE
      ModificationItem[] mods = new ModificationItem[bCreated ? 2 : 1];
      // For example, password "ab" becomes "\"ab\"", four characters, encoded as eight bytes.
      String newQuotedPassword = "\"" + newPassword + "\"";
      byte[] newUnicodePassword = newQuotedPassword.getBytes("UTF-16LE");
      mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("unicodePwd", newUnicodePassword));
		
      /*
       *  activate a user created above by setting the user account control in AD; the flags of
       *  an existing account stay as they are.
       */    	
	  // 0x10200 //NORMAL_ACCOUNT + DONT_EXPIRE_PASSWORD, 
      if (bCreated)
         mods[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, 
               new BasicAttribute("userAccountControl", Integer.toString(0x10200)));
		
      try 
      {
         if ((this.iDoTrace & 0x01) == 0x01)
            Log.ds_log.m_log(null, 800, "Setting new password",
      			              new Integer(824302), null);
         // Password and account flags go in one modify request, which LDAP applies to the entry
         // entirely or not at all.
         this.ctxLDAPUser.modifyAttributes(userDN, mods);
      } // try
      catch (Exception ePw) 
      {
         Log.ds_log.m_log(null, 1000,
    		  "Cannot refresh password of user " + userDN,
    		  new Integer(824608), ePw);
         sMsg = "EA Server (class LDAPUser): " +
        		 "Cannot refresh password of user " + userDN + "; " + ePw.toString();
         sipset.writeLogL(0, sUserIP, sMsg);
         throw new Exception(sMsg);
      } // catch (Exception ePw)
      sipset.writeLogL(3, sUserIP,
             "Refreshed password for user: " + userDN);
      return userDN;
   } // addUser(...)
} // public class LDAPUser
