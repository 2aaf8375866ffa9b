/*
 * Starts an embedded Jetty server that serves the web application packaged in the same archive as
 * this class, configured from command-line options. main parses the options and keeps the required
 * properties file name in a static field. It then builds either a plain HTTP connector or, with
 * -ssl, a plain connector plus an SSL one. Finally it mounts the archive under a context path and
 * blocks until the server stops. The web app reads the stored file name back through
 * getPropertiesFilename, so main sets it before the server starts.
 */
package com.ixrovo.bizsys.sparkler.web;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.security.ProtectionDomain;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

public class EmbeddedServer {

	private static final int DEFAULT_HTTP_PORT = 8080;
	private static final int DEFAULT_HTTPS_PORT = 8443;
	private static final String DEFAULT_KEYSTORE_FILE = ".keystore";
	private static final String DEFAULT_KEYSTORE_PASSWORD = "changeit";
	private static final String DEFAULT_ROOT = "/sparkler";

	/**
	 * Set once by main from the -properties option, before any connector or context is built.
	 */
	private static String propertiesFileName;

	public static void main(String[] args) throws ParseException {

		// Start up command line parser and options
		Options options = new Options();

		// -- Properties file is required
		Option propertiesFile = new Option("properties", true, "Path and filename for the Sparkler properties file");
		// If -properties is missing, parse throws ParseException; its message is printed and the
		// server is torn down without starting.
		propertiesFile.setRequired(true);
		options.addOption(propertiesFile);

		Option port = new Option("port", true, "Port for Sparkler to listen on");
		options.addOption(port);

		Option root = new Option("root", true, "Root path for Sparkler");
		options.addOption(root);

		Option ssl = new Option("ssl", false, "Enable SSL");
		options.addOption(ssl);

		Option keystore = new Option("keystore", true, "Keystore file");
		options.addOption(keystore);

		Option keypass = new Option("keypass", true, "Keystore password");
		options.addOption(keypass);

		CommandLineParser parser = new BasicParser();
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);

		try {
			CommandLine cmd = parser.parse(options, args);

			propertiesFileName = cmd.getOptionValue("properties");

			// Without -ssl the port defaults to 8080. A non-numeric -port value throws
			// NumberFormatException, which lands in the generic catch and prints a stack trace.
			if (!cmd.hasOption("ssl")) {
				// Not using SSL, so just configure a port and use the
				// connector
				connector.setPort(Integer.parseInt(cmd.getOptionValue("port", String.valueOf(DEFAULT_HTTP_PORT))));
				server.setConnectors(new Connector[] { connector });
			} else {
				String keystoreFile = cmd.getOptionValue("keystore", DEFAULT_KEYSTORE_FILE);
				String keystorePassword = cmd.getOptionValue("keypass", DEFAULT_KEYSTORE_PASSWORD);

				// Checked before Jetty is given the path, so a bad path ends main with only the
				// file-not-found message.
				if (!new File(keystoreFile).exists()) {
					throw new FileNotFoundException("Keystore file " + keystoreFile + " not found.");
				}

				HttpConfiguration https = new HttpConfiguration();
				https.addCustomizer(new SecureRequestCustomizer());

				SslContextFactory sslContextFactory = new SslContextFactory();
				sslContextFactory.setKeyStorePath(keystoreFile);
				sslContextFactory.setKeyStorePassword(keystorePassword);
				// The same password unlocks both the keystore and the key inside it.
				sslContextFactory.setKeyManagerPassword(keystorePassword);

				ServerConnector sslConnector = new ServerConnector(server, new ConnectionFactory[] {
						new SslConnectionFactory(sslContextFactory, "http/1.1"), new HttpConnectionFactory(https) });
				// With -ssl, -port sets the SSL port and falls back to 8443, for example "-ssl"
				// alone gives 8443. The plain connector added beside it gets no port from the
				// options.
				sslConnector.setPort(Integer.parseInt(cmd.getOptionValue("port", String.valueOf(DEFAULT_HTTPS_PORT))));
				server.setConnectors(new Connector[] { connector, sslConnector });
			}

			WebAppContext context = new WebAppContext();
			context.setServer(server);
			// Loaded from the server's class loader, so the web app reads the file name set above.
			context.addSystemClass(EmbeddedServer.class.getName());
			if (cmd.hasOption("root")) {
				context.setContextPath(cmd.getOptionValue("root"));
			} else {
				context.setContextPath(DEFAULT_ROOT);
			}

			// Get location of the WAR file within the JAR file
			ProtectionDomain protectionDomain = EmbeddedServer.class.getProtectionDomain();
			// The code source location is the archive this class was loaded from, so that same
			// file is served as the WAR.
			URL location = protectionDomain.getCodeSource().getLocation();

			context.setWar(location.toExternalForm());
			server.setHandler(context);

			server.start();
			// join blocks until the server stops, so the finally block runs only at shutdown or
			// after a failure during setup or start.
			server.join();

		} catch (ParseException exception) {
			System.err.println(exception.getMessage());
		} catch (FileNotFoundException fnfe) {
			System.err.println(fnfe.getMessage());
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			connector.close();
			try {
				// Failures while destroying are swallowed so they do not replace an error already
				// reported above.
				server.destroy();
			} catch (Exception e) {
			}
		}
	}

	/*
	 * Gets the properties file name for this embedded server instance
	 */
	public static String getPropertiesFilename() {
		return propertiesFileName;
	}
}
