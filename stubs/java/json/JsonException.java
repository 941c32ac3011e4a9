/*
 * Stand-in for the JSON toolkit the SDK is written against: the unchecked error of a
 * failed parse or write.
 */
package json;

public class JsonException extends RuntimeException {
    public JsonException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
