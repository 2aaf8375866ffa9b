package com.ixrovo.bizsys.sparkler.domain;

import org.apache.commons.lang3.StringUtils;

/**
 * Store information for requesting a trusted ticket.
 *
 */
public class TrustedTicketRequest {

    private final String host;

    private final boolean isSecure;

    private final int port;

    private final String siteId;

    private final String username;

    /**
     * Create a request object with the given parameters.
     *
     * @param host hostname u.r.i. of the Tableau Server to get trusted
     *             tickets from
     * @param isSecure indicates if the host is secure
     * @param port the host port number
     * @param siteId site name when using Tableau Server with content url
     * @param username User's sign-in (login) name on Tableau Server
     * @throws IllegalArgumentException thrown if host or username is not set
     */
    public TrustedTicketRequest(String host, boolean isSecure, int port,
        String siteId, String username) throws IllegalArgumentException {

        // Blank covers null, empty and whitespace-only values. siteId is not checked and may be
        // null, and port is not range-checked.
        if (StringUtils.isBlank(host) || StringUtils.isBlank(username)) {
            throw new IllegalArgumentException("Host or username is not set for trusted tickets. "
                + "host=" + host + ", username=" + username);
        }

        this.host = host;
        this.isSecure = isSecure;
        this.port = port;
        this.siteId = siteId;
        this.username = username;
    }

    public String getHost() {
        return host;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getUsername() {
        return username;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        // Host and username are printed unmasked, and EmbedServiceImpl logs this string at debug
        // level.
        return "TrustedTicketRequest [secure=" + isSecure + ", host=" + host
            + ", port=" + port
            + ", siteId=" + siteId + ", username=" + username + "]";
    }

}
