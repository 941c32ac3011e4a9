/*
 * Stand-in for the JSON toolkit the SDK is written against: a JSON array that behaves
 * as a List.
 */
package json;

import java.util.ArrayList;

public class JsonArray extends ArrayList<Object> {
}
