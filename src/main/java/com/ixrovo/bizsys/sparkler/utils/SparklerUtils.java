package com.ixrovo.bizsys.sparkler.utils;

import com.ixrovo.bizsys.sparkler.config.SparklerEnv;
import com.ixrovo.bizsys.sparkler.domain.UserIdentity;
import com.ixrovo.bizsys.sparkler.exception.UserIdentityVerifyAndDecodeException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.collections4.map.UnmodifiableMap;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Utilities class for Sparkler.
 *
 *
 */
public class SparklerUtils {

    private static final Logger logger = Logger.getLogger(SparklerUtils.class);

    /**
     * Shared codec using UTF-8 form encoding, where a space becomes '+'.
     */
    private static final URLCodec CODEC = new URLCodec("UTF-8");

    private static final String SLASH = "/";

    /**
     * Numeric HTML entity for '/'.
     */
    private static final String SLASH_ENCODED = "&#47;";

    /**
     * Mask value with '*' if the length of value is bigger than 4. If the length
     * is less than or equal to 4, then return null.
     *
     * @param value the string to be masked
     * @return masked string value
     */
    public static String getMaskedValue(String value) {

        // Example: "abcdef12" gives "****ef12". Null or 4 characters or fewer returns null and
        // logs the length (0 for null) at warn.
        if (StringUtils.length(value) > 4) {
            return StringUtils.leftPad(StringUtils.right(value, 4), value.length(), "*");
        }

        logger.warn("value length=" + StringUtils.length(value));

        return null;
    }

    public static String urlEncode(String value) throws EncoderException {
        return CODEC.encode(value);
    }

    public static String escapeHtml4(String value) {
        // Slashes are replaced after escaping. Replacing first would turn the entity's '&' into
        // "&amp;". Example: "a/b<c" gives "a&#47;b&lt;c". Null gives null.
        String escaped = StringEscapeUtils.escapeHtml4(value);

        if (StringUtils.contains(escaped, SLASH)) {
            return StringUtils.replace(escaped, SLASH, SLASH_ENCODED);
        }

        return escaped;
    }

    /**
     * Parse org mappings from the Sparkler configuration.
     *
     * Every key starting with the prefix "sparkler.sfdc.org." is mapped from the
     * lower-cased remainder of the key (the org) to its trimmed value.
     *
     * @return Unmodifiable map of org mappings
     */
    public static Map<String, String> createOrgMappings() {

        // Example: " sparkler.sfdc.org.Org1 " maps "org1" to the trimmed value. A blank value maps
        // to null. Keys that differ only in case or surrounding spaces collapse, and the last one
        // iterated wins. The bare prefix maps the empty org name.
        Map<String, String> orgMappings = new HashMap<String, String>();

        String prefix = "sparkler.sfdc.org.";
        int startIndex = prefix.length();

        for (String key : SparklerEnv.keySet()) {
            String trimKey = StringUtils.trimToNull(key);
            if (StringUtils.startsWith(trimKey, prefix)) {
                String orgName = StringUtils.lowerCase(StringUtils.substring(trimKey, startIndex));
                // The value is looked up with the original, untrimmed key.
                orgMappings.put(orgName, StringUtils.trimToNull(SparklerEnv.getString(key)));
            }
        }

        // Callers get a read-only view; put or remove on it throws.
        return UnmodifiableMap.unmodifiableMap(orgMappings);
    }

    /**
     * Return scheme based on the secure flag.
     *
     * @param isSecure http mode
     * @return http/https
     */
    public static String getScheme(boolean isSecure) {
        return isSecure ? "https" : "http";
    }

    /**
     * Generate signed user identity.
     *
     * @param userName username
     * @param siteId site id
     * @param timestamp ISO timestamp
     * @param secret shared secret
     * @return signed user identity
     * @throws IOException thrown if the user identity cannot be serialized to JSON
     * @throws UserIdentityVerifyAndDecodeException thrown if HMAC SHA256 signing fails
     */
    protected static String generateSignedIdentity(String userName, String siteId, String timestamp, String secret)
        throws IOException, UserIdentityVerifyAndDecodeException {

        // siteId may be null or empty; the other three are required.
        if (StringUtils.isEmpty(userName)) {
            throw new IllegalArgumentException("userName is either null or empty.");
        }
        if (StringUtils.isEmpty(timestamp)) {
            throw new IllegalArgumentException("timestamp is either null or empty.");
        }
        if (StringUtils.isEmpty(secret)) {
            throw new IllegalArgumentException("secret is either null or empty.");
        }

        UserIdentity userIdentity = new UserIdentity(userName, siteId, timestamp);
        ObjectMapper mapper = new ObjectMapper();

        String jsonUserIdentity = mapper.writeValueAsString(userIdentity);
        // getBytes() here and in hmacSHA256Encode uses the platform default charset, so signing
        // and verifying must run with the same one.
        String base64UserIdentity = Base64.encodeBase64String(jsonUserIdentity.getBytes());
        String base64Signature = hmacSHA256Encode(base64UserIdentity, secret);

        // Result is "X.Y": X is Base64 of the JSON and Y is the Base64 HMAC of X itself, not of
        // the raw JSON. Base64 never contains '.', so the split in verifyAndDecodeUserIdentity
        // yields exactly two parts.
        return base64UserIdentity + "." + base64Signature;
    }

    /**
     * Verify and decode a signed user identity using shared secret key.
     *
     * @param signedUserIdentity signed user identity
     * @param secret shared secret key
     * @param signedIdentitySkewSeconds seconds which defines signed identity life time
     * @return the decoded user identity
     * @throws IllegalArgumentException thrown if any argument is not in the right format
     * @throws UserIdentityVerifyAndDecodeException thrown if verifying or decoding the signed identity fails
     */
    public static UserIdentity verifyAndDecodeUserIdentity(String signedUserIdentity, String secret,
        int signedIdentitySkewSeconds) throws IllegalArgumentException,
    UserIdentityVerifyAndDecodeException {

        if (StringUtils.isEmpty(signedUserIdentity)) {
            throw new IllegalArgumentException("signedUserIdentity is either null or empty.");
        }
        if (StringUtils.isEmpty(secret)) {
            throw new IllegalArgumentException("secret is either null or empty.");
        }
        // Zero still accepts a skew under one second, because the difference is truncated to whole
        // seconds below.
        if (signedIdentitySkewSeconds < 0) {
            throw new IllegalArgumentException("signedIdentitySkewSeconds cannot be negative integer.");
        }

        // Rejects a missing dot, extra dots or an empty part.
        if (!isSignedUserIdentityInRightFormat(signedUserIdentity)) {
            throw new IllegalArgumentException(String.format(
                "signedUserIdentity has invalid format. The expected format is X.Y where both X and Y are non-empty strings, but actual format is %s",
                signedUserIdentity));
        }

        String[] parts = signedUserIdentity.split("\\.");
        String base64Message = parts[0];

        // The real signature comes from the 2nd part
        String expectedSignature = parts[1];
        // The signature is recomputed over the Base64 text as received.
        String actualSignature = hmacSHA256Encode(base64Message, secret);

        // Compares every byte of equal-length signatures, so the time taken does not depend on
        // where they first differ.
        if (!isEqual(expectedSignature.getBytes(), actualSignature.getBytes())) {
            throw new UserIdentityVerifyAndDecodeException(
                "signedUserIdentity integrity verification failed.");
        }

        UserIdentity userIdentity = null;
        try {
            // JSON is decoded only after the signature matches.
            String jsonMessage = new String(Base64.decodeBase64(base64Message));

            ObjectMapper mapper = new ObjectMapper();
            userIdentity = mapper.readValue(jsonMessage, UserIdentity.class);

        } catch (IOException e) {
            throw new UserIdentityVerifyAndDecodeException("Deserialize user identity JSON string failed - "
                + e.getMessage());
        }

        // The timestamp must be ISO without millis and with an offset. Malformed text makes
        // Joda-Time throw IllegalArgumentException, not the checked exception.
        DateTime signTimestamp = parseDateTimeFromISOFormat(userIdentity.getTimestamp());
        DateTime currTimestamp = getCurrentUTCDateTime();

        // Absolute value, so future timestamps count too. Integer division truncates: 90.9 s apart
        // gives 90, which a limit of 90 accepts. toIntExact throws ArithmeticException if the gap
        // exceeds int seconds.
        int timeSkewInSeconds = Math.toIntExact(Math.abs(
            (signTimestamp.getMillis() - currTimestamp.getMillis()) / 1000));

        // A skew equal to the limit is accepted.
        if (timeSkewInSeconds > signedIdentitySkewSeconds) {
            throw new UserIdentityVerifyAndDecodeException(String.format("The signed user identity has expired. "
                + "Sign timestamp is %s, current timestamp is %s", signTimestamp.toString(),
                currTimestamp.toString()));
        }

        return userIdentity;
    }

    /**
     * Encode a message using HMAC SHA 256 cryptographic function.
     *
     * @param message message to encode
     * @param secret shared secret
     * @return encoded message
     * @throws UserIdentityVerifyAndDecodeException thrown if HMAC SHA256 fails
     */
    protected static String hmacSHA256Encode(String message, String secret) throws UserIdentityVerifyAndDecodeException {

        if (StringUtils.isEmpty(message)) {
            throw new IllegalArgumentException("message is either null or empty.");
        }
        if (StringUtils.isEmpty(secret)) {
            throw new IllegalArgumentException("secret is either null or empty.");
        }

        String encodedMessage = null;

        try {
            // A new Mac per call avoids sharing one stateful Mac between concurrent callers of
            // this static method.
            Mac sha256HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
            sha256HMAC.init(secretKey);

            // A 32-byte HMAC becomes 44 Base64 characters, ending in one '='.
            encodedMessage = Base64.encodeBase64String(sha256HMAC.doFinal(message.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new UserIdentityVerifyAndDecodeException("HMAC SHA256 encoding failed");
        } catch (InvalidKeyException e) {
            throw new UserIdentityVerifyAndDecodeException("HMAC SHA256 encoding failed");
        }

        return encodedMessage;
    }

    /**
     * Parse a ISO format timestamp to UTC Date-Time format.
     *
     * @param isoTimestamp ISO format timestamp string
     * @return Date-Time value
     */
    protected static DateTime parseDateTimeFromISOFormat(String isoTimestamp) {

        // The parsed instant is converted to UTC whatever offset the text carries.
        return ISODateTimeFormat.dateTimeNoMillis().withZoneUTC().parseDateTime(isoTimestamp);
    }

    /**
     * Return an Date-Time with current UTC date time.
     *
     * @return current UTC Date-Time
     */
    protected static DateTime getCurrentUTCDateTime() {

        return DateTime.now(DateTimeZone.UTC);
    }

    /**
     * Check if a signed user identity is in right format which is
     * [part-1] . [part-2] where part-1 is {@code String} that represents
     * a user identity JSON string, and part-2 is {@code String} that
     * represents the signature of part-1.
     *
     * @param signedUserIdentity signed user identity
     * @return true if signed user identity is in right format; false otherwise
     */
    protected static boolean isSignedUserIdentityInRightFormat(String signedUserIdentity) {

        if (StringUtils.isEmpty(signedUserIdentity)) {
            return false;
        }

        // split drops trailing empty strings, so "X." yields one part and "X..Y" three; both fail.
        String[] parts = signedUserIdentity.split("\\.");

        return (parts.length == 2) && !StringUtils.isEmpty(parts[0]) && !StringUtils.isEmpty(parts[1]);
    }

    /**
     * Check is Email address is valid.
     *
     * @param email Email address
     * @return true if email is valid; false otherwise
     */
    public static boolean isValidEmailAddress(String email) {

        if (StringUtils.isEmpty(email)) {
            return false;
        }

        // Only the ASCII space is rejected; tabs pass.
        if (email.indexOf(" ") != -1) {
            return false;
        }

        String[] parts = email.split("@");

        // Examples: "a@b" passes; "a@b@c", "@b" and "a@" fail. "a@" splits into one part. No dot
        // is required in the domain.
        return (parts.length == 2) && StringUtils.isNotBlank(parts[0])
            && StringUtils.isNotBlank(parts[1]);
    }

    /**
     * Compare two byte arrays and return true if they are the same; false otherwise.
     * The comparison of equal-length arrays runs in constant time.
     *
     * @param first first byte array
     * @param second second byte array
     * @return true if they are the same; false otherwise
     */
    public static boolean isEqual(byte[] first, byte[] second) {

        // Two nulls are equal; exactly one null is not.
        if ((first == null) && (second == null)) {
            return true;
        } else if (first == null && second != null) {
            return false;
        } else if (first != null && second == null) {
            return false;
        } else if (first.length != second.length) {
            // Different lengths return at once; constant time holds only for equal lengths.
            return false;
        } else {
            int result = 0;

            for (int i = 0; i < first.length; i++) {
                // XOR is zero only for equal bytes. OR keeps any difference without branching, so
                // every byte is always visited.
                result |= first[i] ^ second[i];
            }
            return (result == 0);
        }
    }
}
