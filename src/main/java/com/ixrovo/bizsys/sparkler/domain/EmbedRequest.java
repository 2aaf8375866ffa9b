package com.ixrovo.bizsys.sparkler.domain;

import canvas.CanvasContext;

import com.ixrovo.bizsys.sparkler.config.SparklerEnv;
import com.ixrovo.bizsys.sparkler.exception.UserIdentityVerifyAndDecodeException;
import com.ixrovo.bizsys.sparkler.utils.SparklerUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.lang3.StringUtils;

/**
 * A request to embed a view, made from the default settings and the parameters that the
 * Salesforce page sets: name (required), hostUrl, siteId and signedIdentity.
 */
public class EmbedRequest {

    private final DefaultEmbedSettings settings;

    private final String name;

    private final String hostUrl;

    private final String siteId;

    private final String username;

    /**
     * This is the only mutable field. It is set after a ticket has been fetched, and stays null
     * otherwise.
     */
    private String trustedTicket;

    /**
     * @throws IllegalArgumentException thrown if the name parameter is not set, or the signed
     *         identity is not in the right format
     * @throws UserIdentityVerifyAndDecodeException thrown if the signed identity fails to verify
     *         or has expired
     */
    public EmbedRequest(DefaultEmbedSettings settings, CanvasContext context)
        throws IllegalArgumentException, UserIdentityVerifyAndDecodeException {

        this.settings = settings;
        Map<String, Object> parameters = context.getEnvironmentContext().getParameters();

        // getParameter trims and turns blank to null, so a name of only spaces is rejected like a
        // missing one.
        name = getParameter(parameters, "name");
        if (name == null) {
            throw new IllegalArgumentException("The name parameter is not set on the Salesforce page.");
        }
        // A non-blank page value wins over the configured one. Both may be null.
        hostUrl = StringUtils.defaultIfEmpty(getParameter(parameters, "hostUrl"), settings.getHostUrl());

        String site = StringUtils.defaultIfEmpty(getParameter(parameters, "siteId"), settings.getTrustedTicketSiteId());
        String user = context.getUserContext().getUserName();

        // A signed identity replaces the Canvas user name. Its site replaces the page or
        // configured site only when it is non-blank.
        String signedIdentity = getParameter(parameters, "signedIdentity");
        if (signedIdentity != null) {
            // This throws when verification fails, so no request is built.
            UserIdentity identity = SparklerUtils.verifyAndDecodeUserIdentity(signedIdentity,
                SparklerEnv.getString("sparkler.sfdc.consumersecret"), settings.getSignedIdentitySkewSeconds());
            user = identity.getUserName();
            if (StringUtils.isNotBlank(identity.getSiteId())) {
                site = identity.getSiteId();
            }
        }
        siteId = site;
        username = user;
    }

    private static String getParameter(Map<String, Object> parameters, String key) {
        // The parameter map may be null when the page sets no parameters.
        Object value = parameters == null ? null : parameters.get(key);
        return value == null ? null : StringUtils.trimToNull(value.toString());
    }

    public boolean useTrustedTicket() {
        return settings.useTrustedTickets();
    }

    public TrustedTicketRequest getTrustedTicketRequest() {
        return new TrustedTicketRequest(settings.getServer(), settings.isSecure(), settings.getPort(), siteId, username);
    }

    public void setTrustedTicket(String trustedTicket) {
        this.trustedTicket = trustedTicket;
    }

    /**
     * The page's hostUrl, else the configured one, else with trusted tickets the ticket server's
     * own address, else null.
     */
    public String getHostUrl() {
        if (hostUrl != null) {
            return hostUrl;
        }
        if (useTrustedTicket()) {
            return SparklerUtils.getScheme(settings.isSecure()) + "://" + settings.getServer() + ":" + settings.getPort();
        }
        return null;
    }

    /**
     * The model of the embed page template.
     */
    public Map<String, Object> getModel() {
        Map<String, Object> model = new HashMap<String, Object>();
        String url = getHostUrl();
        model.put("hostUrl", url);
        try {
            model.put("host_url", SparklerUtils.urlEncode(url + "/"));
        } catch (EncoderException e) {
            throw new IllegalStateException("Unable to encode hostUrl " + url, e);
        }
        // A leading slash is removed, so "finance" and "/finance" both give "/t/finance". A null
        // site gives an empty string.
        model.put("site_root", siteId == null ? "" : SparklerUtils.escapeHtml4("/t/" + StringUtils.removeStart(siteId, "/")));
        model.put("name", SparklerUtils.escapeHtml4(name));
        // The template sees a "ticket" key only once a non-null ticket has been set.
        if (trustedTicket != null) {
            model.put("ticket", trustedTicket);
        }
        return model;
    }

    @Override
    public String toString() {
        return "EmbedRequest [name=" + name + ", hostUrl=" + hostUrl + ", siteId=" + siteId
            + ", username=" + username + ", useTrustedTicket=" + useTrustedTicket() + "]";
    }
}
