package hob.ssl;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the SSL library's settings object: holds the server key of a PKCS#12 keystore and
 * hands on to JSSE.
 */
public class hssldpro {

	SSLContext ds_ctx;

	public hssldpro(String str_keystore, char[] chr_password) throws Exception {
		KeyStore dsl_ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream dsl_in = new FileInputStream(str_keystore)) {
			dsl_ks.load(dsl_in, chr_password);
		}
		KeyManagerFactory dsl_kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		dsl_kmf.init(dsl_ks, chr_password);
		ds_ctx = SSLContext.getInstance("TLS");
		ds_ctx.init(dsl_kmf.getKeyManagers(), null, null);
	}
}
