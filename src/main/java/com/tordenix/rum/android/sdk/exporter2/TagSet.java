/*
 * Holds a string-to-string map of tags, with no logic of its own.
 */
package com.tordenix.rum.android.sdk.exporter2;

import java.util.Map;

public class TagSet {

    public Map<String, String> tags;

}
