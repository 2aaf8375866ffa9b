/*
 * Stand-in for the Salesforce Canvas Java SDK, which no package registry serves: only the members
 * that Sparkler calls. A signed request is base64(HMAC-SHA256(payload, secret)) + "." + payload,
 * where the payload is the base64 of the JSON envelope.
 */
package canvas;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class SignedRequest {

    /**
     * Checks the signature of a signed request with the consumer secret and decodes its envelope.
     *
     * @throws IllegalArgumentException thrown if the secret is blank
     * @throws SecurityException thrown if the request is malformed or its signature does not match
     */
    public static CanvasRequest verifyAndDecode(String signedRequest, String secret) throws SecurityException {
        if (StringUtils.isBlank(secret)) {
            throw new IllegalArgumentException("The consumer secret is not set.");
        }
        String[] parts = StringUtils.split(signedRequest, '.');
        if (parts == null || parts.length != 2) {
            throw new SecurityException("The signed request is not of the form signature.payload.");
        }
        byte[] signature;
        try {
            // This stub always uses HmacSHA256, while the SDK uses the algorithm that the envelope
            // names.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            signature = mac.doFinal(parts[1].getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
        if (!MessageDigest.isEqual(signature, Base64.decodeBase64(parts[0]))) {
            throw new SecurityException("The signature of the signed request does not match.");
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.readValue(Base64.decodeBase64(parts[1]), CanvasRequest.class);
        } catch (IOException e) {
            throw new SecurityException("Unable to decode the signed request: " + e.getMessage());
        }
    }
}
