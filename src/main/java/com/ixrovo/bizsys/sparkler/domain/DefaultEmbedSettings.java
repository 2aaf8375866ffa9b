/*
 * Takes a snapshot of the Tableau embed settings from SparklerEnv when constructed, so it must be
 * built after SparklerEnv.init and does not see a later init. Typed fields come from getBoolean
 * and getInt, which fall back to the defaults (port 80, skew 300 seconds, not secure, no trusted
 * tickets). String fields are null when unset, and EmbedRequest lets the page's parameters replace
 * hostUrl and the site id.
 */
package com.ixrovo.bizsys.sparkler.domain;

import com.ixrovo.bizsys.sparkler.config.SparklerEnv;

import org.apache.commons.lang3.StringUtils;

/**
 * The embed settings from the Sparkler configuration, which a Canvas request's parameters may
 * replace.
 */
public class DefaultEmbedSettings {

    private final boolean useTrustedTickets;

    private final String server;

    private final int port;

    private final boolean isSecure;

    private final String trustedTicketSiteId;

    private final String hostUrl;

    /**
     * EmbedRequest passes this to the signed identity check together with the consumer secret.
     */
    private final int signedIdentitySkewSeconds;

    public DefaultEmbedSettings() {
        useTrustedTickets = SparklerEnv.getBoolean("sparkler.tableau.usetrustedtickets");
        server = SparklerEnv.getString("sparkler.tableau.host");
        port = SparklerEnv.getInt("sparkler.tableau.port");
        isSecure = SparklerEnv.getBoolean("sparkler.tableau.issecure");
        // trimToNull makes a blank configured site id count as unset, so EmbedRequest's
        // defaultIfEmpty sees null rather than spaces.
        trustedTicketSiteId = StringUtils.trimToNull(SparklerEnv.getString("sparkler.tableau.trustedticketsiteid"));
        hostUrl = SparklerEnv.getString("sparkler.tableau.hosturl");
        signedIdentitySkewSeconds = SparklerEnv.getInt("sparkler.sfdc.signedidentityskewseconds");
    }

    public boolean useTrustedTickets() {
        return useTrustedTickets;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public String getTrustedTicketSiteId() {
        return trustedTicketSiteId;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public int getSignedIdentitySkewSeconds() {
        return signedIdentitySkewSeconds;
    }

    @Override
    public String toString() {
        return "DefaultEmbedSettings [useTrustedTickets=" + useTrustedTickets + ", server=" + server
            + ", port=" + port + ", secure=" + isSecure + ", trustedTicketSiteId=" + trustedTicketSiteId
            + ", hostUrl=" + hostUrl + ", signedIdentitySkewSeconds=" + signedIdentitySkewSeconds + "]";
    }
}
