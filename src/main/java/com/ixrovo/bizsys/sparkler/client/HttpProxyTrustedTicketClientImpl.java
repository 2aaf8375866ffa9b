/*
 * Sends trusted ticket requests through an authenticated HTTP proxy. The constructor builds the
 * socket factory registry once: plain sockets for http, and for https the system-default SSL
 * context with strict hostname checks. init wraps that registry in a pooling connection manager
 * and builds a client that routes through the proxy and holds the proxy credentials. execute then
 * names only the target host, because the proxy route comes from the client, and destroy closes
 * that client.
 */
package com.ixrovo.bizsys.sparkler.client;

import com.ixrovo.bizsys.sparkler.domain.ProxyConfig;

import java.io.IOException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.log4j.Logger;

/**
 *
 * Http client that connects through an authenticated proxy.
 *
 * Trusted ticket client that sends every request through the configured proxy, authenticating
 * with the proxy username and password.
 *
 */
public class HttpProxyTrustedTicketClientImpl extends AbstractTrustedTicketClient {
    private static final Logger logger = Logger.getLogger(HttpProxyTrustedTicketClientImpl.class);
    /**
     * Built in the constructor and reused by init, so every connection manager it creates gets the
     * same socket factories.
     */
    private final Registry<ConnectionSocketFactory> registry;
    /**
     * Host, port, secure flag and credentials for the proxy; read by init, not by execute.
     */
    private final ProxyConfig proxyConfig;

    public HttpProxyTrustedTicketClientImpl(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;

        SSLContext sslContext = SSLContexts.createSystemDefault();
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext,SSLConnectionSocketFactory.STRICT_HOSTNAME_VERIFIER);
        registry = RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", new PlainConnectionSocketFactory())
            .register("https", sslsf)
            .build();
    }

    @Override
    public void init() {
        if (logger.isDebugEnabled()) logger.debug("initializing");
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
        // Proxy authentication credentials
        Credentials credentials = new UsernamePasswordCredentials(proxyConfig.getUsername(), proxyConfig.getPassword());
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // Offered to the proxy only, never to a target host that asks for authentication.
        credsProvider.setCredentials(new AuthScope(proxyConfig.getHost(), proxyConfig.getPort()), credentials);
        // The proxy's own scheme comes from its isSecure flag, independent of the scheme used for
        // the target host in execute.
        HttpHost proxy = new HttpHost(proxyConfig.getHost(), proxyConfig.getPort(), getScheme(proxyConfig.isSecure()));
        HttpClientBuilder clientBuilder = HttpClientBuilder.create().setProxy(proxy).setDefaultCredentialsProvider(credsProvider);
        clientBuilder.setConnectionManager(connectionManager);
        // Stores the client in the base class, where the execute call from getTrustedTicket and
        // destroy find it.
        setHttpClient(clientBuilder.build());
    }

    @Override
    public void destroy() throws IOException {
        if (logger.isDebugEnabled()) logger.debug("cleaning up");
        // Closing the client also shuts down the pooling connection manager it was built with.
        getHttpClient().close();
    }

    @Override
    protected CloseableHttpResponse execute(String host, boolean isSecure, int port, HttpPost post) throws IOException {
        // The target takes its scheme, host and port from the request; the client adds the proxy
        // hop and, when the proxy challenges, the credentials scoped in init.
        HttpHost target = new HttpHost(host, port, getScheme(isSecure));
        return getHttpClient().execute(target, post);
    }

    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }
}
