package hob.hlc.ldapsrv;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.schema.Schema;

/**
 * Stand-in for the LDAP server the EA server keeps its settings in: UnboundID's in-memory
 * directory server on 127.0.0.1, base dc=hob,dc=test, with the schema of stubs/ldap/schema and
 * the entries of stubs/ldap/*.ldif. A search returns at most 200 entries; more are read with paged results.
 * Usage: LDAPServer [port=10389] [ldapsport=&lt;n&gt;] [ldif=stubs/ldap]
 *        [keystore=stubs/install/sslsettings/keystore.p12] [storepass=changeit]
 */
public class LDAPServer {

	public static final String STR_BASE = "dc=hob,dc=test";

	public static void main(String[] strr_args) throws Exception {
		String[] strr_val = { "10389", "-1", "stubs/ldap", "stubs/install/sslsettings/keystore.p12", "changeit" };
		List<String> dsl_keys = Arrays.asList("port", "ldapsport", "ldif", "keystore", "storepass");
		for (String str_arg : strr_args) {
			int in_eq = str_arg.indexOf('=');
			int in_key = (in_eq < 0) ? -1 : dsl_keys.indexOf(str_arg.substring(0, in_eq));
			if (in_key < 0)
				throw new IllegalArgumentException("Unknown argument " + str_arg);
			strr_val[in_key] = str_arg.substring(in_eq + 1);
		}
		InMemoryDirectoryServer dsl_srv = start(Integer.parseInt(strr_val[0]), Integer.parseInt(strr_val[1]),
				strr_val[2], strr_val[3], strr_val[4]);
		System.out.println("LDAP server on 127.0.0.1:" + dsl_srv.getListenPort("LDAP")
				+ ((dsl_srv.getListenPort("LDAPS") > 0) ? ", LDAPS on 127.0.0.1:" + dsl_srv.getListenPort("LDAPS") : "")
				+ ", base " + STR_BASE);
	}

	/**
	 * Starts the server on 127.0.0.1. in_port 0 takes a free port; in_ldaps_port -1 opens no LDAPS
	 * listener, 0 one on a free port (certificate from the PKCS#12 keystore). The ports:
	 * getListenPort("LDAP") and getListenPort("LDAPS"); stop with shutDown(true).
	 */
	public static InMemoryDirectoryServer start(int in_port, int in_ldaps_port, String str_ldif_dir,
			String str_keystore, String str_storepass) throws Exception {
		InMemoryDirectoryServerConfig dsl_cfg = new InMemoryDirectoryServerConfig(STR_BASE);
		// like a real directory: at most 200 entries per search (more only page by page)
		dsl_cfg.setMaxSizeLimit(200);
		File[] dsr_schema = new File(str_ldif_dir, "schema").listFiles((d, n) -> n.endsWith(".ldif"));
		dsl_cfg.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), Schema.getSchema(dsr_schema)));
		InetAddress dsl_lo = InetAddress.getByName("127.0.0.1");
		List<InMemoryListenerConfig> dsl_listeners = new ArrayList<InMemoryListenerConfig>();
		dsl_listeners.add(InMemoryListenerConfig.createLDAPConfig("LDAP", dsl_lo, in_port, null));
		if (in_ldaps_port >= 0) {
			KeyStore dsl_ks = KeyStore.getInstance("PKCS12");
			try (InputStream dsl_in = new FileInputStream(str_keystore)) {
				dsl_ks.load(dsl_in, str_storepass.toCharArray());
			}
			KeyManagerFactory dsl_kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			dsl_kmf.init(dsl_ks, str_storepass.toCharArray());
			SSLContext dsl_ssl = SSLContext.getInstance("TLS");
			dsl_ssl.init(dsl_kmf.getKeyManagers(), null, null);
			dsl_listeners.add(InMemoryListenerConfig.createLDAPSConfig("LDAPS", dsl_lo, in_ldaps_port,
					dsl_ssl.getServerSocketFactory(), null));
		}
		dsl_cfg.setListenerConfigs(dsl_listeners);
		InMemoryDirectoryServer dsl_srv = new InMemoryDirectoryServer(dsl_cfg);
		File[] dsr_ldif = new File(str_ldif_dir).listFiles((d, n) -> n.endsWith(".ldif"));
		Arrays.sort(dsr_ldif);
		for (int i = 0; i < dsr_ldif.length; i++)
			dsl_srv.importFromLDIF(i == 0, dsr_ldif[i]);
		dsl_srv.startListening();
		return dsl_srv;
	}
}
