package com.tordenix.rum.android.sdk.injection;

import android.content.Context;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts the SDK script into an HTML page. The script ships with the library as the classpath
 * resource rum-bridge.js next to this class.
 */
public final class ScriptInjector {
    public static final String TAG = "ScriptInjector";
    public static final String SCRIPT_RESOURCE = "rum-bridge.js";

    private static final Pattern HEAD_TAG = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML_TAG = Pattern.compile("<html(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOCTYPE = Pattern.compile("<!doctype[^>]*>", Pattern.CASE_INSENSITIVE);

    private static String sdkScript;

    private ScriptInjector() {
    }

    /**
     * Returns html with a script element holding script right after the opening head tag, else
     * right after the opening html tag, else after the doctype (before it, a page would render in
     * quirks mode), else at the start.
     */
    public static String buildScript(String html, String script) {
        String element = "<script>" + script + "</script>";
        for (Pattern tag : new Pattern[] {HEAD_TAG, HTML_TAG, DOCTYPE}) {
            Matcher matcher = tag.matcher(html);
            if (matcher.find()) {
                return html.substring(0, matcher.end()) + element + html.substring(matcher.end());
            }
        }
        return element + html;
    }

    /**
     * Returns html with the SDK script put in by buildScript. The context is not used.
     */
    public static String injectScript(Context context, String html) {
        return buildScript(html, getSdkScript());
    }

    /**
     * Reads the script resource once; an empty script when it cannot be read.
     */
    public static synchronized String getSdkScript() {
        if (sdkScript == null) {
            ByteArrayOutputStream bytes = AppUtils.readAll(ScriptInjector.class.getResourceAsStream(SCRIPT_RESOURCE));
            if (bytes == null) {
                Logger.warning(TAG, "script resource %s not found", SCRIPT_RESOURCE);
                return "";
            }
            sdkScript = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
        return sdkScript;
    }
}
