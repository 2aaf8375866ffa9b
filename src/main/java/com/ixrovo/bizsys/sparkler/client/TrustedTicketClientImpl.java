/*
 * Sends trusted ticket requests straight to the target host. init builds the whole client in one
 * pass: socket factories for http and https, a pooling connection manager over them, and then the
 * client itself, which it stores in the base class. execute posts to the host, port and scheme
 * taken from the request, and destroy closes the client.
 */
package com.ixrovo.bizsys.sparkler.client;

import java.io.IOException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.log4j.Logger;

/**
 *
 * Basic client implementation for Trusted Tickets.
 *
 * Client that connects directly with no proxy, using a pooled connection manager and strict
 * hostname checks on https.
 *
 */
public class TrustedTicketClientImpl extends AbstractTrustedTicketClient {
    private static final Logger logger = Logger.getLogger(TrustedTicketClientImpl.class);

    @Override
    public void init() {
        if (logger.isDebugEnabled()) logger.debug("initializing");

        // Built from the JVM's default SSL settings.
        SSLContext sslContext = SSLContexts.createSystemDefault();
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.STRICT_HOSTNAME_VERIFIER);
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", new PlainConnectionSocketFactory())
                .register("https", sslsf)
                .build();
        // Requests whose scheme is neither http nor https have no socket factory in this registry
        // and fail when a connection is opened.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);

        setHttpClient(HttpClients.custom().setConnectionManager(connectionManager).build());
    }

    @Override
    public void destroy() throws IOException {
        if (logger.isDebugEnabled()) logger.debug("cleaning up");
        // Closing the client also shuts down its connection manager.
        getHttpClient().close();
    }

    @Override
    protected CloseableHttpResponse execute(String host, boolean isSecure, int port, HttpPost post) throws IOException {
        HttpHost target = new HttpHost(host, port, getScheme(isSecure));
        return getHttpClient().execute(target, post);
    }
}
