/*
 * Checks that EmbedRequest builds its TrustedTicketRequest from a signedIdentity in the Canvas
 * parameters. A fresh identity signed with the configured consumer secret sets the username and,
 * when it carries one, the site. An expired, altered or wrongly signed one makes
 * getTrustedTicketRequest throw UserIdentityVerifyAndDecodeException. identity() signs a token
 * dated a chosen number of seconds in the past, and ticketRequest() puts it beside a report name
 * in the context of another user.
 */
package com.ixrovo.bizsys.sparkler.utils;

import static com.ixrovo.bizsys.sparkler.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixrovo.bizsys.sparkler.TestSupport;
import com.ixrovo.bizsys.sparkler.domain.DefaultEmbedSettings;
import com.ixrovo.bizsys.sparkler.domain.EmbedRequest;
import com.ixrovo.bizsys.sparkler.domain.TrustedTicketRequest;
import com.ixrovo.bizsys.sparkler.exception.UserIdentityVerifyAndDecodeException;

import org.joda.time.format.ISODateTimeFormat;
import org.junit.Before;
import org.junit.Test;

/**
 * A signedIdentity page parameter, signed with the consumer secret, replaces the Canvas user and
 * site of the ticket request.
 */
public class SignedIdentityTest {

    private static final String SECRET = "consumer-secret-1";

    @Before
    public void settings() throws Exception {
        // The 60-second skew is what divides the cases below: an identity 30 seconds old passes
        // and one 120 seconds old fails. finance is the site used when the identity has none.
        TestSupport.useSettings("sparkler.sfdc.consumersecret", SECRET, "sparkler.tableau.usetrustedtickets", true,
            "sparkler.tableau.host", "tickets", "sparkler.tableau.trustedticketsiteid", "finance",
            "sparkler.sfdc.signedidentityskewseconds", 60);
    }

    private static String identity(String siteId, int ageSeconds, String secret) throws Exception {
        // Backdating the UTC timestamp by ageSeconds lets each test choose the identity's age.
        String timestamp = SparklerUtils.getCurrentUTCDateTime().minusSeconds(ageSeconds)
            .toString(ISODateTimeFormat.dateTimeNoMillis());
        return SparklerUtils.generateSignedIdentity("ann@example.com", siteId, timestamp, secret);
    }

    private static TrustedTicketRequest ticketRequest(String signedIdentity) throws Exception {
        return new EmbedRequest(new DefaultEmbedSettings(),
            context("jsmith@example.com", "{\"name\":\"a\",\"signedIdentity\":\"" + signedIdentity + "\"}"))
            .getTrustedTicketRequest();
    }

    @Test
    public void aFreshIdentityReplacesTheUserAndTheSiteWhenItHasOne() throws Exception {
        TrustedTicketRequest request = ticketRequest(identity("hr", 30, SECRET));
        assertEquals("ann@example.com", request.getUsername());
        assertEquals("hr", request.getSiteId());
        assertEquals("finance", ticketRequest(identity(null, 0, SECRET)).getSiteId());
    }

    @Test
    public void anExpiredTamperedOrForeignIdentityIsRefused() throws Exception {
        String fresh = identity("hr", 0, SECRET);
        // Changes exactly one character of the token, picking B when it is already A, so the
        // length stays the same but the token no longer matches what was signed.
        String tampered = fresh.substring(0, 10) + (fresh.charAt(10) == 'A' ? 'B' : 'A') + fresh.substring(11);
        // Refused in turn: an identity older than the 60-second skew, an altered one, and one
        // signed with a secret other than the configured one.
        for (String signedIdentity : new String[] { identity("hr", 120, SECRET), tampered, identity("hr", 0, "other") }) {
            try {
                ticketRequest(signedIdentity);
                fail("accepted " + signedIdentity);
            } catch (UserIdentityVerifyAndDecodeException expected) {
                // refused
            }
        }
    }
}
