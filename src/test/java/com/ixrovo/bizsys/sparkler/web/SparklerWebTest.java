/*
 * Boots the Spring configuration in SparklerConfig under the sparkler profile in a mock servlet
 * context and drives it through MockMvc, with a loopback ticket server from TestSupport that knows
 * two users. The server, settings and context are made once for the class and torn down after it,
 * so every test sees the same settings and the same ticket server. canvas() signs an envelope with
 * a chosen secret, posts it as signed_request, checks the body and returns it.
 */
package com.ixrovo.bizsys.sparkler.web;

import static com.ixrovo.bizsys.sparkler.TestSupport.envelope;
import static com.ixrovo.bizsys.sparkler.TestSupport.sign;
import static org.hamcrest.CoreMatchers.allOf;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.ixrovo.bizsys.sparkler.TestSupport;
import com.ixrovo.bizsys.sparkler.config.SparklerConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * The web app as web.xml starts it, with its settings as JNDI entries (the Tomcat route) and a
 * ticket server on loopback.
 */
public class SparklerWebTest {

    private static final String SECRET = "consumer-secret-1";
    private static final String NAME = "{\"name\":\"Sales/Overview\"}";

    private static HttpServer ticketServer;
    private static AnnotationConfigWebApplicationContext context;
    private static MockMvc mvc;

    @BeforeClass
    public static void start() throws Exception {
        ticketServer = TestSupport.ticketServer("jsmith@example.com", "ann@example.com");
        // Settings are installed before the context is refreshed. The org secret serves
        // /sfdc/canvas/acme, the ticket port is whatever port the loopback server got, and the
        // proxy port is not a number, which the status test expects to see flagged.
        TestSupport.useSettings("sparkler.sfdc.consumersecret", SECRET,
            "sparkler.sfdc.org.acme", "acme-secret-1",
            "sparkler.tableau.usetrustedtickets", true,
            "sparkler.tableau.host", "localhost",
            "sparkler.tableau.port", ticketServer.getAddress().getPort(),
            "sparkler.tableau.test.username", "jsmith@example.com",
            "sparkler.proxy.port", "abc",
            "sparkler.app.statuspage", "true");
        context = new AnnotationConfigWebApplicationContext();
        context.setServletContext(new MockServletContext());
        // Profiles are read when refresh() runs, so the profile is set first.
        context.getEnvironment().setActiveProfiles("sparkler");
        context.register(SparklerConfig.class);
        context.refresh();
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    @AfterClass
    public static void stop() {
        context.close();
        // stop(0) ends the server without waiting for open exchanges.
        ticketServer.stop(0);
    }

    private static String canvas(String path, String secret, String envelope, ResultMatcher matcher) throws Exception {
        // The secret passed in can differ from the configured one to provoke a mismatch, and
        // andExpect fails the test if the matcher does not hold.
        return mvc.perform(post(path).param("signed_request", sign(envelope, secret)))
            .andExpect(matcher).andReturn().getResponse().getContentAsString();
    }

    @Test
    public void signedRequestAnswersTheEmbedPageWithATicketForTheUser() throws Exception {
        // The page escapes the slash in the name as &#47; and URL-encodes host_url. Each ticket
        // from the test server has the form ticket-N-user and ends with the user it was asked for.
        String page = canvas("/sfdc/canvas", SECRET, envelope("jsmith@example.com", "https://sf/apex/x", NAME),
            content().string(allOf(containsString("<param name=\"name\" value=\"Sales&#47;Overview\" />"),
                containsString("<param name=\"host_url\" value=\"http%3A%2F%2Flocalhost%3A"),
                containsString("<param name=\"ticket\" value=\"ticket-"),
                containsString("-jsmith@example.com\" />"))));
        String other = canvas("/sfdc/canvas", SECRET, envelope("ann@example.com", "https://sf/apex/x", NAME),
            content().string(containsString("-ann@example.com\" />")));
        // With (?s), the greedy .* spans line breaks, so each page collapses to the digits after
        // its last ticket- that is followed by digits; for example ticket-7-… gives 7. The two
        // tickets must differ.
        assertNotEquals(page.replaceAll("(?s).*ticket-(\\d+).*", "$1"), other.replaceAll("(?s).*ticket-(\\d+).*", "$1"));
    }

    @Test
    public void canvasErrorsAnswerTheErrorPage() throws Exception {
        // Signed with a secret other than the configured one.
        canvas("/sfdc/canvas", "another-secret", envelope("jsmith@example.com", "https://sf/apex/x", NAME),
            content().string(containsString("Salesforce.com consumer secrets did not match.")));
        // Parameters without a name give the generic error page.
        canvas("/sfdc/canvas", SECRET, envelope("jsmith@example.com", "https://sf/apex/x", "{}"),
            content().string(containsString("Unable to process request.  Check parameters/environment variables are set correctly.")));
        // From a location URL containing the Canvas previewer path, an envelope without a name
        // gets a greeting naming the user instead of the error.
        canvas("/sfdc/canvas", SECRET, envelope("jsmith@example.com", "https://sf/_ui/CanvasPreviewerUi/x", "{}"),
            content().string(containsString("Hello Jane Smith (jsmith@example.com)")));
    }

    @Test
    public void orgRequestsUseTheOrgsSecret() throws Exception {
        // Under /sfdc/canvas/acme only the org's own secret verifies. The default secret fails
        // there, and an org with no setting is named in the error.
        canvas("/sfdc/canvas/acme", "acme-secret-1", envelope("jsmith@example.com", "https://sf/apex/x", NAME),
            content().string(containsString("<param name=\"ticket\"")));
        canvas("/sfdc/canvas/acme", SECRET, envelope("jsmith@example.com", "https://sf/apex/x", NAME),
            content().string(containsString("Salesforce.com consumer secrets did not match.")));
        canvas("/sfdc/canvas/nobody", "x", envelope("jsmith@example.com", "https://sf/apex/x", NAME),
            content().string(containsString("Invalid org = nobody")));
    }

    @Test
    public void statusListsTheSettingsAndChecksTheTicketServer() throws Exception {
        // Masking keeps the last four characters: the 13-character org secret shows 9 stars and
        // then its last four, and the full secret must appear nowhere. The green ok is the result
        // of the ticket server check.
        mvc.perform(get("/status")).andExpect(content().string(allOf(
            containsString("Container: Tomcat"),
            containsString("<td>sparkler.sfdc.consumersecret</td><td>*************et-1</td>"),
            containsString("<td>sparkler.sfdc.org.acme</td><td>*********et-1</td>"),
            not(containsString("acme-secret-1")),
            containsString("<tr style=\"color:red\"><td>sparkler.proxy.port</td><td>[invalid value - check startup logs]</td>"),
            containsString("Server: http://localhost:" + ticketServer.getAddress().getPort() + "</p>"),
            containsString("Test user: jsmith@example.com"),
            containsString("Proxy: none"),
            containsString("<span style=\"color:green\">ok</span>"))));
        // The newest request the loopback server recorded must be the status page's check, made
        // for the configured test user. The greedy strip keeps only what follows the last
        // username=, so that name must be the final field.
        assertEquals("jsmith@example.com", TestSupport.TICKET_REQUESTS.get(TestSupport.TICKET_REQUESTS.size() - 1)
            .replaceAll(".*username=", ""));
    }

    @Test
    public void keepAliveAnswers() throws Exception {
        mvc.perform(get("/keepAlive")).andExpect(content().string("I'm alive."));
    }
}
