/*
 * Immutable holder of the proxy host, port, scheme flag and credentials, handed to the proxy
 * ticket client. toString omits the password so the object can be logged.
 */
package com.ixrovo.bizsys.sparkler.domain;

/**
 * Settings of the HTTP proxy that trusted ticket requests go through.
 */
public class ProxyConfig {

    private final String host;

    private final boolean isSecure;

    private final int port;

    private final String username;

    private final String password;

    /**
     * Nothing is checked here; null host or credentials are stored as given.
     */
    public ProxyConfig(String host, boolean isSecure, int port, String username, String password) {
        this.host = host;
        this.isSecure = isSecure;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // The password is left out.
        return "ProxyConfig [secure=" + isSecure + ", host=" + host + ", port=" + port
            + ", username=" + username + "]";
    }
}
