/*
 * Creates and deletes directory entries and changes passwords through an LdapContext that the
 * caller supplies. m_createnode dispatches on a one-letter type to private creators. Each creator
 * builds a DN from the name and the parent context, assembles an attribute set and calls
 * createSubcontext, then returns the DN. The Startup settings decide the schema. Server type 2 is
 * handled in the Active Directory style (sAMAccountName, userAccountControl, unicodePwd), while
 * types 1, 4, 8 and 9 use inetOrgPerson with userPassword. For type 2, user creation calls
 * m_change_pw after the entry exists. Errors reach the caller as exceptions whose message starts
 * with a numeric code.
 */
package hob.hlc.util;

import hob.hlc.HlSet;
import hob.hlc.utilc.I_ldap_helper;
import hob.tools.Startup;
import hob.tools.logging.Log;

import java.util.HashMap;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;

/** This class contains helper methods for creating and deleting LDAP nodes
 *  and for changing passwords of users.*/
public final class LDAP_Helper implements I_ldap_helper
{
   /** creates helper object. Does nothing.*/
   public LDAP_Helper() throws Exception
   {
      
   }
   
   /** Creates a new item on the LDAP server.*/
   public String m_createnode (String str_context, 
                               String str_name, 
                               char ch_type,
                               HashMap ds_map,
                               Startup dsl_su,
                               LdapContext dsl_ctx)
      throws Exception
   {
      // 'c' is allowed only for server type 2 and 'm' only for types 8 and 9, so 'c' with srvtype
      // 1 throws 835502. Any character outside u, b, g, c, d and m is logged and throws 835002.
      // Only the user and group creators receive ds_map.
      switch (ch_type)
      {
         case 'u' : return m_create_user (str_context, str_name, ds_map, dsl_su, dsl_ctx);                     
         case 'b' : return m_create_object (str_context, str_name, dsl_ctx);
         case 'g' : return m_create_group (str_context, str_name, dsl_su, dsl_ctx, ds_map);
         case 'c' : if (dsl_su.srvtype == 2)
         	           return m_create_container (str_context, str_name, dsl_ctx);
         	         else
         	           throw new Exception ("835502: Type of LDAP Server is " + dsl_su.srvtype + ". It has no 'Container'.");
         case 'd' : return m_create_ou (str_context, str_name, dsl_ctx);   
         case 'm' : if (dsl_su.srvtype == 8 || dsl_su.srvtype == 9)
        	            return m_create_domaincontroller (str_context, str_name, dsl_ctx);   
                    else
              	        throw new Exception ("835735: Type of LDAP Server is " + dsl_su.srvtype + ". A 'Domain' cannot be created.");                     
         default  : Log.ds_log.m_log(null, 1000, "Invalid item type: " + ch_type, new Integer(835002), null);
        	        throw new Exception ("835002: Invalid item type: " + ch_type);
      } // switch (ch_type)
   } // public String m_createnode (String str_context, String str_name, char ch_type, ...)


   /** removes a LDAP node .*/
   public void m_deletenode (String str_context, String str_name, 
          char ch_type,   // not used
          LdapContext dsl_ctx)
      throws Exception
   {
      String str_dn;
      
      // str_name must already carry its naming attribute, because nothing is added to it. For
      // example, "cn=x" with context "ou=a,dc=b" deletes "cn=x,ou=a,dc=b". ch_type is ignored, so
      // every kind of entry takes the same path.
      str_dn = str_name + "," + str_context;
      Log.ds_log.m_log(null, 800, "Delete: " + str_dn, new Integer(835003), null);
      // JNDI reads a composite name with '/' as the component separator, so the DN string is
      // parsed under that syntax before the delete.
      CompositeName ds_composite_name = new CompositeName(str_dn);
      
      try 
      {
         // An LDAP server normally refuses to delete an entry that still has children, so a
         // container must be emptied first.
         dsl_ctx.destroySubcontext(ds_composite_name);      
      }
      catch (Exception dsl_e)
      {
         Log.ds_log.m_log(null, 1000,
                         "Cannot delete " + str_dn, new Integer(835000), dsl_e);
         // The original exception is not chained; only its text survives in the 835000 message.
         throw new Exception ("835000: Cannot delete " + str_dn + "; " + dsl_e.toString());
      }
      
   } // public void m_deletenode()

   /** Creates a new user.*/
   @SuppressWarnings("unchecked")
   private String m_create_user (String str_context, String str_name, 
                                 HashMap<String, String> ds_map, Startup dsl_su, LdapContext dsl_ctx)
      throws Exception
   {
      Log.ds_log.m_log(null, 800, "Create user '" + str_name + "' in context '" + str_context + "'.",
                       new Integer(835004), null);
      
      BasicAttribute ds_attr_objectclass = new BasicAttribute ("objectclass", true);      
      ds_attr_objectclass.add ("top");
      ds_attr_objectclass.add ("person");
      ds_attr_objectclass.add ("organizationalPerson");            
      // The name comes in one of two forms. For "jdoe" with ldapuserprefix "cn=" and context
      // "ou=u,dc=x", the DN is "cn=jdoe,ou=u,dc=x". For "uid=jdoe", the DN is
      // "uid=jdoe,ou=u,dc=x".
      String str_dn = null;
      Attributes ds_attributes = new BasicAttributes();
      
      String str_surname;
      // Check for equal sign, the name is either a CN(=..) or  UID
      int in_pos = str_name.indexOf ('=');
      if (in_pos == -1) 
      {
         str_dn = dsl_su.ldapuserprefix + str_name + "," + str_context;
      }
      else
      {
         str_dn = str_name + "," + str_context;
         // Everything after the first '=' is kept, so the cn and sn written below hold the bare
         // value "jdoe" and not "uid=jdoe".
         str_name = str_name.substring(in_pos + 1); 
      }
     
      // An unknown server type throws 835012 before anything is written to the directory.
      switch (dsl_su.srvtype)
      {
         case 1:
         case 4:
         case 8:
         case 9:
         {
            ds_attr_objectclass.add ("inetOrgPerson");
            ds_attr_objectclass.add ("hoboc");
            ds_attributes.put (ds_attr_objectclass);

            // The uid comes from the map key "uid", not from the name, so it can differ from cn.
            ds_attributes.put (new BasicAttribute ("uid", ds_map.get("uid"), true));
            
            // the surname is the last word of the name
            str_surname = str_name;
            // The surname is the text after the last blank: "John Smith" gives "Smith". A name
            // without a blank is used whole.
            int in_pos_blank = str_name.lastIndexOf(' ');
            if (in_pos_blank != -1)
            	str_surname = str_name.substring(in_pos_blank+1);
            	
            ds_attributes.put (new BasicAttribute ("sn", str_surname, true));
            if (ds_map.get("userPassword") != null)
            {
               // With ldap_pw_sha set, the hash from HlSet.m_create_pw_sha is stored instead of
               // the clear text. Either way the password travels in the same create request as the
               // entry.
               if (dsl_su.ldap_pw_sha == true)
               {
                  ds_attributes.put ("userPassword", 
                                     HlSet.m_create_pw_sha (ds_map.get("userPassword")));
               } 
               else
               {
                  ds_attributes.put ("userPassword", ds_map.get("userPassword"));
               }
            }
            ds_attributes.put (new BasicAttribute ("cn", str_name));
            dsl_ctx.createSubcontext (str_dn, ds_attributes);
            break; 
         }            
         case 2:
         {
            ds_attr_objectclass.add ("user");
            ds_attributes.put (ds_attr_objectclass);
            ds_attributes.put ("sAMAccountName", ds_map.get("uid"));
            ds_attributes.put ("cn", str_name);
            // Kontorechte: normale Anmeldung bei deaktiviertem Konto
            ds_attributes.put ("userAccountControl", Integer.toString(0x0222)); 
                                                      //NORMAL_ACCOUNT + PASSWD_NOTREQD + ACCOUNTDISABLE
            
            if (dsl_su.secure == false)
            {
               // The check runs after the attributes are built but before createSubcontext, so an
               // insecure connection leaves no entry behind.
               throw new Exception ("835013: SSL Connection required");
            }
            // Wenn das Objekt fehlschlägt, wird ein Fehler geworfen und das unten
            // stehende Aktualisieren der Attribute nicht mehr regulär ausgeführt
            dsl_ctx.createSubcontext (str_dn, ds_attributes);
            
            // Change the password separately from creating the user
            if (ds_map.get("userPassword") != null)
            {
               // m_change_pw also sets userAccountControl to 0x10200, which clears the disable
               // flag set at creation. If it fails, the entry stays created and disabled, and the
               // exception skips the group loop below.
               m_change_pw (str_dn, ds_map.get("userPassword"), dsl_su, dsl_ctx);
            }
            break;
         }
         default : throw new Exception ("835012: Invalid server type: " + dsl_su.srvtype);            
      }

      // Lege fest, dass der Benutzer Mitglied bestimmter Gruppen ist, sofern 
      // diese Informationen in der HashMap vermerkt sind.

      for (Map.Entry<String, String> ds_set : ds_map.entrySet())
      {
         // Map entries whose value is "memberof" name a group DN in their key. The other keys,
         // such as uid or userPassword, carry other values and are skipped. Each group gets its
         // own modify request, so a failure part way through keeps the memberships already added.
         if (ds_set.getValue().equalsIgnoreCase ("memberof") == true)
         {
            String strl_dn_group = ds_set.getKey(); 
            ModificationItem[] dsr_mi_add = new ModificationItem[1];
            dsr_mi_add[0] = new ModificationItem
               (DirContext.ADD_ATTRIBUTE,  
                new BasicAttribute (dsl_su.ldapkeymembership, str_dn));
            // The group entry, not the user, is modified: the user's DN is added to the group's
            // ldapkeymembership attribute.
            dsl_ctx.modifyAttributes (strl_dn_group, dsr_mi_add);
            Log.ds_log.m_log(null, 800, "User is now member of group '" + strl_dn_group + "'.", "835497", null);
         }         
      }
              
      return str_dn;
   } // private String m_create_user (...)

   /** Creates an organizational unit.*/
   private String m_create_ou (String str_context, String str_name, LdapContext dsl_ctx)
   throws Exception
   {
      Log.ds_log.m_log(null, 800, "Create organizational unit '" + str_name + "' in context '" + str_context + "'.",
                       new Integer(835005), null);
      // The prefix "ou=" is added here, so str_name must be the bare unit name.
      String str_dn = "ou=" + str_name + "," + str_context;
      Attributes ds_attributes = new BasicAttributes();
      ds_attributes.put ("ou", str_name);
      ds_attributes.put ("objectclass", "organizationalUnit");
      dsl_ctx.createSubcontext (str_dn, ds_attributes);
      return str_dn;
   } // private String m_create_ou (String str_context, String str_name, LdapContext dsl_ctx)
   
   /** Creates an domain controller.*/
   private static String m_create_domaincontroller (String str_context, String str_name, LdapContext dsl_ctx)
   throws Exception
   {
      Log.ds_log.m_log(null, 800, "Create domain controller '" + str_name + "' in context '" + str_context + "'.",
                       "835725", null);
      // Reached only for server types 8 and 9; the entry is a "domain" named by dc.
      String str_dn = "dc=" + str_name + "," + str_context;
      Attributes ds_attributes = new BasicAttributes();
      ds_attributes.put ("dc", str_name);
      ds_attributes.put ("objectclass", "domain");
      dsl_ctx.createSubcontext (str_dn, ds_attributes);
      return str_dn;
   } // private String m_create_domaincontroller (String str_context, String str_name, LdapContext dsl_ctx)   

   /** Creates an container.*/
   private static String m_create_container (String str_context, String str_name, LdapContext dsl_ctx)
   throws Exception
   {
      Log.ds_log.m_log(null, 800, "Create container '" + str_name + "' in context '" + str_context + "'.",
                       new Integer(835705), null);
      // Reached only for server type 2, as checked in m_createnode.
      String str_dn = "cn=" + str_name + "," + str_context;
      Attributes ds_attributes = new BasicAttributes();
      ds_attributes.put ("cn", str_name);
      ds_attributes.put ("objectclass", "container");
      dsl_ctx.createSubcontext (str_dn, ds_attributes);
      return str_dn;
   } // private String m_create_container (String str_context, String str_name, LdapContext dsl_ctx)  

   
   /** Creates a group.*/
   private String 
   m_create_group (String str_context, 
                   String str_name, 
                   Startup dsl_su, 
                   LdapContext dsl_ctx,
                   HashMap<String, String> ds_map)
      throws Exception
   {
      Log.ds_log.m_log(null, 800, "Create group '" + str_name + "' in context '" + str_context + "'.",
                       "835006", null);
      String str_dn = "cn=" + str_name + "," + str_context;
      Attributes ds_attributes = new BasicAttributes();
      ds_attributes.put ("cn", str_name);
      // The group objectclass comes from the configuration (ldapkeygroup) rather than a fixed
      // value.
      ds_attributes.put ("objectclass", dsl_su.ldapkeygroup);
      
      if (ds_map != null)
      {
         BasicAttribute dsl_members = new BasicAttribute (dsl_su.ldapkeymembership);
         for (Map.Entry<String, String> ds_set : ds_map.entrySet())
         {
            // Entries whose value is "member" supply member DNs in their key, and all of them go
            // into one multi-valued attribute.
            if (ds_set.getValue().equalsIgnoreCase ("member") == true)
            {
               String strl_dn_member = ds_set.getKey();
               Log.ds_log.m_log(null, 800, "Group contains member '" + strl_dn_member + "'.",
                                "835716", null);               
               dsl_members.add (strl_dn_member);
            }            
         }     
         // The membership attribute is added only when it has values, so a group without members
         // is created without it.
         if (dsl_members.size() > 0)
         {
            ds_attributes.put (dsl_members);            
         }
      }
      // Type 2 groups also get sAMAccountName set to the group name. Types 1, 4, 8 and 9 add
      // nothing more, and any other type throws 835011 before the create.
      switch (dsl_su.srvtype)
      {
         case 1:
         case 4: 
         case 8:
         case 9: 
            break;
         case 2: 
            ds_attributes.put ("sAMAccountName", str_name);
            break;
         default: throw new Exception ("835011: Invalid server type: " + dsl_su.srvtype);
      }      
      
      dsl_ctx.createSubcontext (str_dn, ds_attributes);
      return str_dn;
   } // private String m_create_group (...)

   /** Creates an object.*/
   private String
   m_create_object (String str_context, String str_name, LdapContext dsl_ctx)  
      throws Exception
   {
      Log.ds_log.m_log(null, 800, "Create object '" + str_name + "' in context '" + str_context + "'.",
                       new Integer(835007), null);
      String str_dn = "cn=" + str_name + "," + str_context;
      Attributes ds_attributes = new BasicAttributes();
      ds_attributes.put ("cn", str_name);
      // The entry is created with the single objectclass "hobgateway" and a cn.
      ds_attributes.put ("objectclass", "hobgateway");
      dsl_ctx.createSubcontext (str_dn, ds_attributes);
      return str_dn;
   } // private String m_create_object (String str_context, String str_name, LdapContext dsl_ctx)   

   /** Changes the password for a user. */
   public void m_change_pw (String str_userdn, String str_new_password, Startup dsl_su, LdapContext dsl_ctx)
   throws Exception
   {
      Log.ds_log.m_log(null, 800,
    		  "Change password for user '" + str_userdn + "'.",
    		  new Integer(835008), null);
   
      // The hashing just below is done before the server type is examined, so it applies to both
      // branches.
      ModificationItem[] adsl_mods = null;
      
      // hash the password if configured
      if (dsl_su.ldap_pw_sha == true)
         str_new_password = HlSet.m_create_pw_sha(str_new_password);
      
      // Only types 1, 2, 4, 8 and 9 are handled. Any other type throws before a request is sent.
      switch (dsl_su.srvtype)
      {
         case 2:
         {
            // Bei Active-Directory muss das Kennwort in einem anderen Format als bei anderen
            // LDAP-Servern übergeben und die Kennwort-Option geändert werden.
            adsl_mods = new ModificationItem [2];
            // For type 2 the password is wrapped in double quotes and encoded as UTF-16LE. "abc"
            // becomes 5 characters and then 10 bytes.
            String newQuotedPassword = "\"" + str_new_password + "\"";
            byte[] newUnicodePassword = newQuotedPassword.getBytes("UTF-16LE");
                                    
            adsl_mods[0] = new ModificationItem
            (DirContext.REPLACE_ATTRIBUTE,
               new BasicAttribute ("unicodePwd", newUnicodePassword));
               
            // 0x10200: NORMAL_ACCOUNT + DONT_EXPIRE_PASSWORD
            adsl_mods[1] = new ModificationItem
            (DirContext.REPLACE_ATTRIBUTE,
               new BasicAttribute ("userAccountControl", Integer.toString(0x10200)));
            break;
         }
         
         case 1:
         case 4:
         case 8:
         case 9:
            // The other server types replace userPassword with the string as it is, hashed or not.
            adsl_mods = new ModificationItem[1];
            adsl_mods[0] = new ModificationItem
            (DirContext.REPLACE_ATTRIBUTE,
               new BasicAttribute ("userPassword", str_new_password));            
            break;
            
         default: throw new Exception ("835010: Invalid server type " + dsl_su.srvtype);
      }

      try 
      {
         // All modifications go in one request, so for type 2 the password and the account flags
         // change together. Any failure is logged and rethrown as 835001 with the original text.
         dsl_ctx.modifyAttributes (str_userdn, adsl_mods);
      }
      catch (Exception dsl_e)
      {
    	  Log.ds_log.m_log(null, 1000,
    		  "Cannot refresh password of user " + str_userdn,
    		  new Integer(835001), dsl_e);
    	  String sMsg = "835001: Cannot refresh password of user " + str_userdn + "; " + dsl_e.toString();
    	  throw new Exception(sMsg);
      } // catch (Exception dsl_e)
   } // public void m_change_pw (...)
   
} // public final class LDAP_Helper
