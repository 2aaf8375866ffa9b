/*
 * Builds EmbedRequest objects from Canvas contexts signed by TestSupport and checks how the view
 * name, host URL and site id are chosen and escaped. Settings are bound before each request
 * because DefaultEmbedSettings reads SparklerEnv when it is constructed.
 */
package com.ixrovo.bizsys.sparkler.domain;

import static com.ixrovo.bizsys.sparkler.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ixrovo.bizsys.sparkler.TestSupport;

import java.util.Map;

import org.junit.Test;

public class EmbedRequestTest {

    private static EmbedRequest request(String parametersJson) throws Exception {
        // A fresh DefaultEmbedSettings per call picks up the settings bound just before.
        return new EmbedRequest(new DefaultEmbedSettings(), context("jsmith@example.com", parametersJson));
    }

    @Test(expected = IllegalArgumentException.class)
    public void nameIsRequired() throws Exception {
        TestSupport.useSettings("sparkler.tableau.hosturl", "https://views.example.com");
        // A name of only spaces trims to null, so the constructor throws even though hostUrl is
        // present.
        request("{\"name\":\"  \",\"hostUrl\":\"https://other.example.com\"}");
    }

    @Test
    public void hostUrlComesFromThePageThenTheSettingsThenTheTicketServer() throws Exception {
        TestSupport.useSettings("sparkler.tableau.usetrustedtickets", "true", "sparkler.tableau.host", "tickets",
            "sparkler.tableau.port", "8443", "sparkler.tableau.issecure", "true");
        // No hosturl is configured, so with trusted tickets the URL is built from scheme, host and
        // port: issecure true gives https and port 8443.
        assertEquals("https://tickets:8443", request("{\"name\":\"a\"}").getHostUrl());
        TestSupport.useSettings("sparkler.tableau.hosturl", "https://views.example.com");
        // This rebinding drops the trusted ticket settings, leaving the configured hosturl.
        assertEquals("https://views.example.com", request("{\"name\":\"a\"}").getHostUrl());
        // The page's hostUrl wins over the configured one.
        assertEquals("https://other.example.com",
            request("{\"name\":\"a\",\"hostUrl\":\"https://other.example.com\"}").getHostUrl());
        TestSupport.useSettings("sparkler.sfdc.consumersecret", "s");
        // With neither a hostUrl nor trusted tickets the result is null.
        assertNull(request("{\"name\":\"a\"}").getHostUrl());
    }

    @Test
    public void theModelEscapesTheViewAndTheSiteFromThePageOrTheSettings() throws Exception {
        TestSupport.useSettings("sparkler.tableau.usetrustedtickets", true, "sparkler.tableau.host", "tickets",
            "sparkler.tableau.trustedticketsiteid", "finance");
        EmbedRequest request = request("{\"name\":\"Sales/Q&A\",\"hostUrl\":\"https://v.example.com\"}");
        // No siteId parameter, so the configured trustedticketsiteid is used.
        assertEquals("finance", request.getTrustedTicketRequest().getSiteId());
        Map<String, Object> model = request.getModel();
        assertEquals("https%3A%2F%2Fv.example.com%2F", model.get("host_url"));
        // SparklerUtils.escapeHtml4 writes slashes as &#47; and ampersands as &amp;, as these
        // expectations require.
        assertEquals("&#47;t&#47;finance", model.get("site_root"));
        assertEquals("Sales&#47;Q&amp;A", model.get("name"));
        // No ticket was set on the request, so the model has no ticket key.
        assertFalse(model.containsKey("ticket"));

        TrustedTicketRequest ticketRequest = request("{\"name\":\"a\",\"siteId\":\"hr\"}").getTrustedTicketRequest();
        // The page's siteId overrides the configured one; with no signedIdentity the user is the
        // Canvas user name.
        assertEquals("hr", ticketRequest.getSiteId());
        assertEquals("jsmith@example.com", ticketRequest.getUsername());
    }
}
