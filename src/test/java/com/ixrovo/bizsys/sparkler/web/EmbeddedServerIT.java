/*
 * Runs the packaged WAR from target as a child JVM with command-line options and judges it only
 * from outside, by polling its keepAlive URL and reading its console output. start() sends that
 * output, stderr included, to a fresh temporary file and records the process so that it is killed
 * after the test. The tests cover a start with a chosen port, context root and settings file, a
 * TLS start with a keystore made by keytool, and the messages for a missing option, keystore or
 * settings file.
 */
package com.ixrovo.bizsys.sparkler.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the built WAR as the README says: java -jar target/sparkler.war -properties FILE.
 */
public class EmbeddedServerIT {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Process> processes = new ArrayList<Process>();

    @After
    public void stop() {
        for (Process process : processes) {
            // destroyForcibly does nothing to a process that has already exited; for a running
            // server it frees the port and keeps the JVM from outliving the test.
            process.destroyForcibly();
        }
    }

    private File start(String... options) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-jar", "target/sparkler.war"));
        command.addAll(Arrays.asList(options));
        // The unnamed newFile gives each process its own log file.
        File log = folder.newFile();
        // Writing to a file rather than to a pipe that nobody reads keeps the child from blocking
        // once a pipe buffer fills. Merging stderr puts errors and usage messages in the same log.
        processes.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start());
        return log;
    }

    private File properties(String... lines) throws IOException {
        // The fixed name allows one call per test, since TemporaryFolder.newFile refuses a name
        // that already exists.
        File file = folder.newFile("sparkler.properties");
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    private static int freePort() throws IOException {
        // Port 0 makes the OS pick a free port, and the socket closes on return so that the server
        // process can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String read(File log) throws IOException {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    private static String waitFor(URL url, SSLContext ssl) throws Exception {
        // Retries every 500 ms while the server is still starting and refusing connections. The
        // failure at i = 121, the 122nd, is rethrown, so polling gives up after roughly a minute.
        for (int i = 0; ; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                if (ssl != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(ssl.getSocketFactory());
                }
                return IOUtils.toString(connection.getInputStream(), "UTF-8");
            } catch (IOException e) {
                if (i > 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @Test
    public void startsWithPortRootAndTheSettingsFile() throws Exception {
        int port = freePort();
        File log = start("-properties", properties("sparkler.sfdc.consumersecret=consumer-secret-1", "sparkler.log.level=DEBUG").getPath(),
            "-port", String.valueOf(port), "-root", "/x");
        assertEquals("I'm alive.", waitFor(new URL("http://localhost:" + port + "/x/keepAlive"), null));
        // Secrets are masked to their last four characters: the 17-character secret shows 13 stars
        // and then its last four. The Jetty environment entry is not in the settings file.
        assertThat(read(log), containsString("ENV={sparkler.app.environment=Jetty, sparkler.log.level=DEBUG, sparkler.sfdc.consumersecret=*************et-1}"));
        assertThat(read(log), containsString("DEBUG [main] com.ixrovo.bizsys.sparkler.config.SparklerConfig - Using default trusted auth client"));
    }

    @Test
    public void startsWithSsl() throws Exception {
        File keystore = new File(folder.getRoot(), "keystore.p12");
        // keytool makes a self-signed RSA key pair whose certificate names localhost in its SAN,
        // so HTTPS hostname checks on localhost pass.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "sparkler",
            "-keyalg", "RSA", "-keystore", keystore.getPath(), "-storepass", "secret123", "-keypass", "secret123",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start();
        keytool.waitFor(60, TimeUnit.SECONDS);
        // The server's own keystore doubles as the client trust store, so the client accepts the
        // certificate the server presents.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            trusted.load(in, "secret123".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No key managers: the client presents no certificate of its own.
        ssl.init(null, trust.getTrustManagers(), null);

        int port = freePort();
        start("-properties", properties("sparkler.sfdc.consumersecret=s").getPath(), "-port", String.valueOf(port),
            "-ssl", "-keystore", keystore.getPath(), "-keypass", "secret123");
        // With no -root option, the app answers under /sparkler.
        assertEquals("I'm alive.", waitFor(new URL("https://localhost:" + port + "/sparkler/keepAlive"), ssl));
    }

    @Test
    public void reportsWhatIsMissing() throws Exception {
        File noOption = start();
        File noKeystore = start("-properties", "x", "-ssl", "-keystore", "missing.p12");
        File noFile = start("-properties", "missing.properties", "-port", String.valueOf(freePort()));
        // A missing -properties option ends the process with exit status 0 after the usage error.
        assertEquals(0, processes.get(0).waitFor());
        assertThat(read(noOption), containsString("Missing required option: properties"));
        processes.get(1).waitFor();
        assertThat(read(noKeystore), containsString("Keystore file missing.p12 not found."));
        // This process gets a real port and is not waited on. Its log is polled every 500 ms, up
        // to 120 times, until it shows the settings echo or the started line, and the message is
        // checked after that.
        for (int i = 0; i < 120 && !read(noFile).contains("ENV=") && !read(noFile).contains("Started @"); i++) {
            Thread.sleep(500);
        }
        assertThat(read(noFile), containsString("Sparkler jetty properties file not found: missing.properties"));
    }
}
