/*
 * Stand-in for the JSON toolkit the SDK is written against: writes and parses JSON
 * text through Jackson.
 */
package json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public final class JsonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private JsonUtils() {
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            throw new JsonException(e);
        }
    }

    public static String toJsonString(Object value) {
        return toJson(value);
    }

    /** Returns null for the text "null"; throws JsonException for text that is not JSON. */
    public static <T> T parseObject(String text, Class<T> type) {
        try {
            return MAPPER.readValue(text, type);
        } catch (Exception e) {
            throw new JsonException(e);
        }
    }

    public static JsonObject parseJsonObject(String text) {
        return parseObject(text, JsonObject.class);
    }
}
