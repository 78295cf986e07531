/*
 * Holds one stateless helper that turns a string into standard, padded Base64 over its UTF-8
 * bytes.
 */
package ke.skyworld.mpesa_umbrella.utils.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HashUtils {

    /**
     * Base64 of the string's UTF-8 bytes, as the Basic Authorization header needs it.
     */
    public static String base64Encode(String theValue) {
        return Base64.getEncoder().encodeToString(theValue.getBytes(StandardCharsets.UTF_8));
    }
}
