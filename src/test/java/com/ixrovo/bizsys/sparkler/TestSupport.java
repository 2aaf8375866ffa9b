package com.ixrovo.bizsys.sparkler;

import canvas.CanvasContext;
import canvas.SignedRequest;

import com.ixrovo.bizsys.sparkler.config.SparklerEnv;
import com.ixrovo.bizsys.sparkler.config.TomcatMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.InitialContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * Settings as JNDI environment entries (the Tomcat route), a ticket server on loopback, and
 * Canvas signing, for the tests.
 */
public class TestSupport {

    /** The form bodies the ticket server received, decoded. */
    public static final List<String> TICKET_REQUESTS = new CopyOnWriteArrayList<String>();

    /** Binds the key/value pairs under java:comp/env and reads them into SparklerEnv. */
    public static void useSettings(Object... keyValues) throws Exception {
        // This replaces any earlier JNDI context with an empty, activated one, so each call sees
        // only the pairs given to it.
        SimpleNamingContextBuilder builder = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
        // The arguments alternate key and value. An odd count fails on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            builder.bind("java:comp/env/" + keyValues[i], keyValues[i + 1]);
        }
        // The new InitialContext picks up the context the builder activated.
        SparklerEnv.init(new TomcatMapper(new InitialContext()));
    }

    /** Answers POST /trusted with a ticket for the given users and -1 for others. */
    public static HttpServer ticketServer(String... users) throws IOException {
        final List<String> known = Arrays.asList(users);
        // Port 0 lets the system pick a free port. The tests read it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/trusted", exchange -> {
            // The whole body is decoded before it is matched, so an "@" in a user name arrives as
            // written.
            String form = URLDecoder.decode(IOUtils.toString(exchange.getRequestBody(), "UTF-8"), "UTF-8");
            TICKET_REQUESTS.add(form);
            // This takes the username up to the next "&". Without a username field the whole form
            // is left, which matches no known user and gets "-1".
            String user = form.replaceAll(".*username=([^&]*).*", "$1");
            // The ticket includes the running count of requests. TICKET_REQUESTS is static, so
            // that count grows across every test in the run.
            byte[] body = (known.contains(user) ? "ticket-" + TICKET_REQUESTS.size() + "-" + user : "-1")
                .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** A Canvas signed request: base64(HMAC-SHA256(payload)) + "." + payload. */
    public static String sign(String envelopeJson, String secret) throws Exception {
        // The signature covers the base64 payload text, not the raw JSON.
        String payload = Base64.encodeBase64String(envelopeJson.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.encodeBase64String(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8))) + "." + payload;
    }

    /** A Canvas envelope; parametersJson is the JSON object of the page's parameters. */
    public static String envelope(String userName, String locationUrl, String parametersJson) {
        // The values are concatenated without escaping, so they must not contain quotes or
        // backslashes.
        return "{\"algorithm\":\"HMACSHA256\",\"context\":{\"user\":{\"userName\":\"" + userName
            + "\",\"fullName\":\"Jane Smith\"},\"environment\":{\"locationUrl\":\"" + locationUrl
            + "\",\"parameters\":" + parametersJson + "}}}";
    }

    /** The context of a Canvas request from userName on a page with these parameters. */
    public static CanvasContext context(String userName, String parametersJson) throws Exception {
        // The request is signed and verified with the same secret "s". That secret is unrelated to
        // sparkler.sfdc.consumersecret.
        return SignedRequest.verifyAndDecode(sign(envelope(userName, "https://sf/apex/x", parametersJson), "s"), "s")
            .getContext();
    }
}
