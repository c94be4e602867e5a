/*
 * Static helpers that turn a throwable into a one-line trace, check item names, read subject and
 * issuer from X.509 certificate bytes, split and normalize LDAP distinguished names, validate
 * patch actions and resolve host names to A records. The DN helpers share one token order:
 * m_tokenize_dn with bo_tokenize_base true returns the RDNs as LdapName indexes them, rightmost
 * first. m_clean_ldap_dn and the base branch therefore walk that list backwards to restore written
 * order, and m_get_value searches it starting from the rightmost RDN. No state is kept between
 * calls.
 */
package hob.hlc.util;

import hob.hlc.admin.patch.Action;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class Helpersrv
{
   /**
    * Builds "STACKTRACE ", then the message (or toString() when the message is null or empty),
    * then the frames joined by " <-- ", innermost first. For example, frames a and b give
    * "STACKTRACE msg: a <-- b"; causes are not included.
    */
   static public String m_stack_trace_to_string(Throwable dsl_throwable)
   {
      String str_msg = dsl_throwable.getMessage();
      if (str_msg == null || str_msg.length() == 0)
      {
         str_msg = dsl_throwable.toString();
      }
      String result = "STACKTRACE "+str_msg+": ";
      StackTraceElement[] dsr_trace_element = dsl_throwable.getStackTrace();
      for(int i=0; i<dsr_trace_element.length; i++)
      {
         result += ((i==0)?"":" <-- ") + dsr_trace_element[i];
      }
      return result;
   }

   /**
    * Returns normally only when the name has no comma, semicolon or backslash; otherwise it
    * throws.
    */
   static public void m_check_nodename(String str_name) throws Exception
   {
      if (str_name.indexOf(",") == -1 && str_name.indexOf(";") == -1 && str_name.indexOf("\\") == -1)
      {
         return;
      }
      throw new Exception("Characters \",\" ,  \";\" ,  \"\\\" are not allowed in an item name.");
   }

   /**
    * CertificateFactory parses the bytes as one X.509 certificate, and a parse error propagates as
    * an exception.
    */
   static public String[] m_read_cert_data(byte[] pby_certificate) throws Exception
   {
      InputStream dsl_ins = new ByteArrayInputStream(pby_certificate);

      CertificateFactory dsl_cf = CertificateFactory.getInstance("X.509");
      X509Certificate dsl_cert = (X509Certificate)dsl_cf.generateCertificate(dsl_ins);
      dsl_ins.close();

      // Index 0 holds the subject name, index 1 the issuer name, both in RFC 2253 form.
      String[] strr_out = new String[2];
      strr_out[0] = dsl_cert.getSubjectX500Principal().getName();
      strr_out[1] = dsl_cert.getIssuerX500Principal().getName();

      return strr_out;
   }

   /**
    * With bo_tokenize_base true, str_base is ignored and each RDN is returned in LdapName order.
    * With false, element 0 is the base in written order, followed by the DN's remaining RDNs,
    * nearest to the base first. Example: DN "cn=a,ou=b,o=c" with base "o=c" gives ["o=c", "ou=b",
    * "cn=a"].
    */
   static public Vector<String> m_tokenize_dn(String str_ldap_dn, String str_base, boolean bo_tokenize_base) throws Exception
   {
      Vector<String>dsl_v = new Vector<String>();
      if (str_ldap_dn == null || str_ldap_dn.length()<1)
         throw new Exception("Invalid paramter str_dn.");

      LdapName dsl_ln_dn = new LdapName(str_ldap_dn);

      if (bo_tokenize_base)
      {
         Enumeration<String>dsl_enum = dsl_ln_dn.getAll();
         while (dsl_enum.hasMoreElements())
         {
            dsl_v.add(dsl_enum.nextElement());
         }
      }
      else
      {
         if (str_base == null || str_base.length()<1)
            throw new Exception("Invalid paramter str_base.");

         LdapName dsl_ln_base = new LdapName(str_base);
         // LdapName.startsWith compares from index 0, the rightmost RDN, so the base must be the
         // DN's trailing part.
         if (!(dsl_ln_dn.startsWith(dsl_ln_base)))
            throw new Exception("DN '"+str_ldap_dn+"' is not underneath the base '"+str_base+"'.");

         Vector<String> dsl_v_base = Helpersrv.m_tokenize_dn(str_base, null, true);
         StringBuilder dsl_sb_base = new StringBuilder();
         int in_counts = dsl_v_base.size();
         // Reversing the tokens restores written order, e.g. ["o=c","ou=b"] becomes "ou=b,o=c".
         for (int i=in_counts-1; i>-1; i--)
         {
            dsl_sb_base.append(dsl_v_base.get(i));
            if (i>0)
               dsl_sb_base.append(",");
         }
         dsl_v.add(dsl_sb_base.toString());

         Vector<String> dsl_v_dn = Helpersrv.m_tokenize_dn(str_ldap_dn, null, true);
         // The first in_counts tokens are the base's RDNs, already matched by startsWith, so they
         // are skipped.
         for (int i=in_counts; i<(dsl_v_dn.size()); i++)
         {
            dsl_v.add(dsl_v_dn.get(i));
         }
      }
      return dsl_v;
   }

   /**
    * Returns the value of the first token whose RDN type equals the key, ignoring case; it throws
    * on no match or an empty list. With rightmost-first tokens, "cn=x,ou=y,cn=z" and the key "cn"
    * yield "z".
    */
   static public String m_get_value(Vector<String>dsl_v_tokens_dn, String str_key_to_find) throws Exception
   {
      for (int i=0; i<(dsl_v_tokens_dn.size()); i++)
      {
         Rdn dsl_rdn_token = new Rdn(dsl_v_tokens_dn.get(i));

         String str_type = dsl_rdn_token.getType();
         if(str_type.equalsIgnoreCase(str_key_to_find))
         {
            return (String)dsl_rdn_token.getValue();
         }
      }
      throw new Exception("Key could not be found: "+str_key_to_find);
   }

   /**
    * Rebuilds the DN from its parsed RDNs in written order, joined by commas, so "cn=a,o=b" comes
    * back with the same RDNs in the same order. Locale.ENGLISH keeps the lowercasing independent
    * of the default locale.
    */
   static public String m_clean_ldap_dn(String str_ldap_dn, boolean bo_to_lower) throws Exception
   {
      Vector<String> dsl_v = Helpersrv.m_tokenize_dn(str_ldap_dn, null, true);
      StringBuilder dsl_dn = new StringBuilder();
      int in_counts = dsl_v.size();
      for (int i=in_counts-1; i>-1; i--)
      {
         dsl_dn.append(dsl_v.get(i));
         if (i>0)
            dsl_dn.append(",");
      }

      if (bo_to_lower)
         return dsl_dn.toString().toLowerCase(Locale.ENGLISH);
      else
         return dsl_dn.toString();
   }

   /**
    * Returns "" only for restart_wsp with command 1. restart_easrv with command 1 gets a fixed
    * message; any other pair gets a message naming the action and its command, e.g.
    * ("restart_wsp", 0) ends in "restart_wsp; DO NOT RESTART (0)".
    */
   static public String m_validate_action(Action dsl_action)
   {
      String str_action_name = dsl_action.getName();
      int in_action_command = dsl_action.getCommand();
      if (str_action_name.equalsIgnoreCase("restart_wsp") && in_action_command == 1)
         return "";
      if (str_action_name.equalsIgnoreCase("restart_easrv") && in_action_command == 1)
         return "535672: Restart of EA Server is not supported";
      String str_action_cmd = "";
      switch (in_action_command)
      {
         case 0:
            str_action_cmd = "DO NOT RESTART ("+in_action_command+")";
            break;
         case 1:
            str_action_cmd = "DO RESTART ("+in_action_command+")";
            break;
         default:
            str_action_cmd = "Invalid action command "+in_action_command;
            break;
      }
      return "535673: Unknown or invalid action/command: "+str_action_name+"; "+str_action_cmd;
   }

   /**
    * Uses the JNDI DNS provider and closes the context in finally, even when the lookup throws.
    * The A record values are returned in the order the provider lists them.
    */
   public static List<String> m_dns_lookup(String strp_hostname) throws Exception
   {
      String strl_record = "A";
      Hashtable dsl_env = new Hashtable();
      dsl_env.put("java.naming.factory.initial",
                  "com.sun.jndi.dns.DnsContextFactory");
      DirContext dsl_ctx = new InitialDirContext(dsl_env);
      Attributes dsl_attrs;
      try
      {
         dsl_attrs = dsl_ctx.getAttributes(strp_hostname,
                                           new String[]{strl_record});
      }
      finally
      {
         dsl_ctx.close();
      }
      Attribute dsl_attr = dsl_attrs.get(strl_record);
      List dsl_result = new Vector();
      // a name without A records gives an empty list
      if (dsl_attr == null)
         return dsl_result;
      NamingEnumeration attrEnum = dsl_attr.getAll();
      while (attrEnum.hasMoreElements())
      {
         dsl_result.add(attrEnum.next());
      }
      return dsl_result;
   }
}
