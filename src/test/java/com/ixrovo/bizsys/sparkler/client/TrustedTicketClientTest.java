/*
 * Exercises both trusted ticket clients against local HttpServer instances: the direct client
 * against TestSupport's ticket server and the proxy client against a stub that plays the proxy.
 * Each call goes through ticket, which runs init, one request and destroy, so no client is reused
 * across requests. Refusals are checked through fragments of the IOException message.
 */
package com.ixrovo.bizsys.sparkler.client;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import com.ixrovo.bizsys.sparkler.TestSupport;
import com.ixrovo.bizsys.sparkler.domain.ProxyConfig;
import com.ixrovo.bizsys.sparkler.domain.TrustedTicketRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class TrustedTicketClientTest {

    /**
     * destroy runs in finally, so a client is torn down even when its request throws.
     */
    private static String ticket(AbstractTrustedTicketClient client, String host, int port, String siteId, String user)
        throws IOException {
        client.init();
        try {
            return client.getTrustedTicket(new TrustedTicketRequest(host, false, port, siteId, user));
        } finally {
            client.destroy();
        }
    }

    private static void assertRefused(AbstractTrustedTicketClient client, int port, String user, String message) {
        try {
            // Host is localhost and site id null, so only port and user vary between refusal
            // cases.
            ticket(client, "localhost", port, null, user);
            fail("no IOException");
        } catch (IOException e) {
            assertThat(e.getMessage(), containsString(message));
        }
    }

    @Test
    public void theDirectClientSendsUserAndSiteAndRefusesInvalidTickets() throws Exception {
        HttpServer server = TestSupport.ticketServer("jsmith@example.com");
        int port = server.getAddress().getPort();
        try {
            String ticket = ticket(new TrustedTicketClientImpl(), "localhost", port, "finance", "jsmith@example.com");
            // The ticket server numbers tickets by the size of a list shared across tests, so the
            // expected text is built from the current size, not a fixed count.
            assertEquals("ticket-" + TestSupport.TICKET_REQUESTS.size() + "-jsmith@example.com", ticket);
            // Shows the decoded form the client posts: username first, then target_site.
            assertEquals("username=jsmith@example.com&target_site=finance",
                TestSupport.TICKET_REQUESTS.get(TestSupport.TICKET_REQUESTS.size() - 1));
            // A blank site id leaves target_site out of the form.
            ticket(new TrustedTicketClientImpl(), "localhost", port, " ", "jsmith@example.com");
            assertEquals("username=jsmith@example.com", TestSupport.TICKET_REQUESTS.get(TestSupport.TICKET_REQUESTS.size() - 1));
            // The server answers -1 for an unknown user; the client turns that into an IOException
            // instead of returning it.
            assertRefused(new TrustedTicketClientImpl(), port, "ann@example.com", "Invalid trusted ticket.  ticket=-1");
        } finally {
            server.stop(0);
        }
        // The server is stopped, so the connection fails and the IOException names host and port.
        assertRefused(new TrustedTicketClientImpl(), port, "jsmith@example.com", "Connect to localhost:" + port);
    }

    @Test
    public void theProxyClientAuthenticatesWithTheProxyOnly() throws Exception {
        List<String> targetAuthorizations = new CopyOnWriteArrayList<String>();
        // Basic credentials for proxyuser:right, the only Proxy-Authorization value the stub
        // accepts.
        String credentials = "Basic " + Base64.getEncoder().encodeToString("proxyuser:right".getBytes(StandardCharsets.UTF_8));
        HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        proxy.createContext("/", exchange -> {
            // The stub answers every path: the expected header gives 200, anything else 407 with a
            // Proxy-Authenticate challenge.
            int status = credentials.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization")) ? 200 : 407;
            byte[] body = ("ticket-via-" + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
            // Requests for target port 8001 are answered with 401 after recording the
            // Authorization header, to show whether the client sends credentials to the target.
            if (status == 200 && exchange.getRequestURI().getPort() == 8001) {
                // This target asks for authentication itself.
                targetAuthorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"target\"");
                status = 401;
            }
            // -1 tells HttpServer to send no body with error responses.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(status == 200 ? body : new byte[0]);
            }
        });
        proxy.start();
        int port = proxy.getAddress().getPort();
        try {
            // The body echoes the absolute URI the client asked the proxy for, showing the request
            // for tickets.test:8000/trusted went through the proxy.
            assertEquals("ticket-via-http://tickets.test:8000/trusted", ticket(new HttpProxyTrustedTicketClientImpl(
                new ProxyConfig("localhost", false, port, "proxyuser", "right")), "tickets.test", 8000, null, "jsmith"));
            assertRefused(new HttpProxyTrustedTicketClientImpl(new ProxyConfig("localhost", false, port, "proxyuser", "wrong")),
                8000, "jsmith", "HTTP response: 407");
            assertRefused(new HttpProxyTrustedTicketClientImpl(new ProxyConfig("localhost", false, port, "proxyuser", "right")),
                8001, "jsmith", "HTTP response: 401");
            // Exactly one request reached the 8001 branch and it had no Authorization header,
            // recorded as the string null, so the proxy credentials were not sent to the target.
            assertEquals(Arrays.asList("null"), targetAuthorizations);
        } finally {
            proxy.stop(0);
        }
    }
}
