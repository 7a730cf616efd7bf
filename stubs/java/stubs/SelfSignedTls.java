// Shared helper for the HTTPS stand-ins (UPS card, Prism, vCenter): a self-signed key made once per JVM by
// the JDK's `keytool -genkeypair` into a temp keystore, exposed as an SSLContext / HttpsConfigurator.
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SelfSignedTls {
    private static final char[] PASS = "changeit".toCharArray();
    private static SSLContext context;

    private SelfSignedTls() {
    }

    /** The SSLContext holding the JVM's one self-signed key (made on first use). */
    public static synchronized SSLContext context() {
        if (context == null) {
            try {
                Path dir = Files.createTempDirectory("stubtls");
                File ks = dir.resolve("stub.p12").toFile();
                String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
                Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                        "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                        "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                        "-keystore", ks.getPath(), "-storepass", new String(PASS), "-keypass", new String(PASS))
                        .redirectErrorStream(true).start();
                String out = new String(p.getInputStream().readAllBytes());
                if (p.waitFor() != 0) {
                    throw new IllegalStateException("keytool failed: " + out);
                }
                KeyStore store = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(ks)) {
                    store.load(in, PASS);
                }
                ks.delete();
                dir.toFile().delete();
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(store, PASS);
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(kmf.getKeyManagers(), null, null);
                context = ctx;
            } catch (Exception e) {
                throw new IllegalStateException("cannot make the self-signed key", e);
            }
        }
        return context;
    }

    /** An HttpsConfigurator for com.sun.net.httpserver.HttpsServer using {@link #context()}. */
    public static HttpsConfigurator configurator() {
        return new HttpsConfigurator(context());
    }
}
