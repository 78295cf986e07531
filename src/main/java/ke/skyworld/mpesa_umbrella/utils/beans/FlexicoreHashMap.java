/*
 * A String-keyed HashMap with one helper that reads any stored value back as text.
 */
package ke.skyworld.mpesa_umbrella.utils.beans;

import java.util.HashMap;

/**
 * A map of names to values, such as a JSON object read by Gson.
 */
public class FlexicoreHashMap extends HashMap<String, Object> {

    /**
     * The value under the key as a String, or null when the key is absent or holds null.
     */
    public String getStringValue(String theKey) {
        Object objValue = get(theKey);
        // Non-string values go through String.valueOf, so a stored Integer 5 comes back as "5".
        return objValue == null ? null : String.valueOf(objValue);
    }
}
