/*
 * Runs EmbedServiceImpl with the Velocity engine from SparklerConfig and a lambda ticket client
 * that throws a set number of times before answering, then checks the rendered page. The calls
 * counter belongs to the test instance and counts ticket requests across embed calls within one
 * test, so it is reset between them.
 */
package com.ixrovo.bizsys.sparkler.services;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.ixrovo.bizsys.sparkler.TestSupport;
import com.ixrovo.bizsys.sparkler.config.SparklerConfig;
import com.ixrovo.bizsys.sparkler.domain.DefaultEmbedSettings;
import com.ixrovo.bizsys.sparkler.domain.EmbedRequest;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class EmbedServiceImplTest {

    private final AtomicInteger calls = new AtomicInteger();

    private String embed(String parametersJson, final int failures) throws Exception {
        SparklerConfig config = new SparklerConfig();
        EmbedService service = new EmbedServiceImpl(config.velocityEngine(), request -> {
            // Throws for the first failures calls, each message numbered by the call count.
            if (calls.incrementAndGet() <= failures) {
                throw new IOException("refused " + calls.get());
            }
            return "ticket-for-" + request.getUsername();
        });
        return service.process(new EmbedRequest(new DefaultEmbedSettings(),
            TestSupport.context("jsmith@example.com", parametersJson))).getView();
    }

    @Test
    public void ticketFailuresAreRetriedThreeTimesThenTheLastMessageIsShown() throws Exception {
        TestSupport.useSettings("sparkler.tableau.usetrustedtickets", true, "sparkler.tableau.host", "localhost");
        // Two failures then success: the third attempt supplies the ticket shown in the page.
        assertThat(embed("{\"name\":\"a\"}", 2), containsString("value=\"ticket-for-jsmith@example.com\""));
        calls.set(0);
        // Three failures exhaust the attempts; the page shows the last message and no fourth call
        // is made.
        String page = embed("{\"name\":\"a\"}", 3);
        assertThat(page, containsString("<p>refused 3</p>"));
        assertEquals(3, calls.get());
    }

    @Test
    public void withoutTrustedTicketsTheHostUrlIsNeeded() throws Exception {
        TestSupport.useSettings("sparkler.tableau.usetrustedtickets", false);
        String page = embed("{\"name\":\"a\",\"hostUrl\":\"https://views.example.com\"}", 0);
        assertThat(page, containsString("src=\"https://views.example.com/javascripts/api/viz_v1.js\""));
        assertThat(page, not(containsString("ticket")));
        // Without trusted tickets or a hostUrl the page reports the missing setting instead of
        // embedding the view.
        assertThat(embed("{\"name\":\"a\"}", 0), containsString("hostURL is not set in the Sparkler configuration"));
        // The ticket client is never called while trusted tickets are off.
        assertEquals(0, calls.get());
    }
}
