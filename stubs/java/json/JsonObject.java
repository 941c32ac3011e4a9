/*
 * Stand-in for the JSON toolkit the SDK is written against (its maker's, not used here):
 * a JSON object that behaves as a Map. Parsing and writing are handed to Jackson in JsonUtils.
 */
package json;

import java.util.LinkedHashMap;

public class JsonObject extends LinkedHashMap<String, Object> {

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value instanceof String ? (String) value : JsonUtils.toJson(value);
    }
}
