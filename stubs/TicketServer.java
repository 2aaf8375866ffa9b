/*
 * Stand-in for the ticket server (the code's "Tableau Server"), for trying Sparkler on this
 * machine. Answers POST /trusted (form fields username, target_site) with a new random ticket for
 * a user it was given, and -1 for any other user, as the real server does.
 *
 *   java stubs/TicketServer.java PORT USER...
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TicketServer {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/TicketServer.java PORT USER...");
            System.exit(2);
        }
        Set<String> users = new HashSet<>(Arrays.asList(args).subList(1, args.length));
        SecureRandom random = new SecureRandom();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/trusted", exchange -> {
            String answer = "-1";
            int status = 200;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                Map<String, String> form = parseForm(exchange.getRequestBody());
                String username = form.get("username");
                // Only the username decides the answer, and target_site is read just for the log
                // line. Any caller is served, whereas the real trusted-ticket server also answers
                // -1 for a user who is not on the named site or a caller it does not trust.
                if (users.contains(username)) {
                    byte[] bytes = new byte[18];
                    random.nextBytes(bytes);
                    answer = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                }
                System.out.println("trusted: username=" + username + " target_site=" + form.get("target_site")
                    + " -> " + answer);
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Ticket server stand-in on http://localhost:" + args[0] + " for " + users);
    }

    private static Map<String, String> parseForm(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        Map<String, String> form = new HashMap<>();
        for (String pair : buffer.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
