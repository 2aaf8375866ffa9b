/*
 * Example that does Salesforce's part of a Canvas app: signs a Canvas envelope (a JSON file) with
 * the consumer secret and POSTs it to Sparkler as signed_request, printing the page it answers.
 *
 *   java stubs/CanvasPost.java URL SECRET ENVELOPE.json
 *   java stubs/CanvasPost.java http://localhost:8080/sparkler/sfdc/canvas change-me-consumer-secret stubs/envelope.json
 */
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CanvasPost {

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java stubs/CanvasPost.java URL SECRET ENVELOPE.json");
            System.exit(2);
        }
        String payload = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(args[2])));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(args[1].getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));

        HttpRequest request = HttpRequest.newBuilder(URI.create(args[0]))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(
                "signed_request=" + URLEncoder.encode(signature + "." + payload, StandardCharsets.UTF_8)))
            .build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        System.out.println("HTTP " + response.statusCode());
        System.out.println(response.body());
    }
}
