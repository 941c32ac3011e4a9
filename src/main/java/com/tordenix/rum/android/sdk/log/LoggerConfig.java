/*
 * Holds fixed build constants for the logger package: a disabled flag, a package name and a
 * flavor.
 */
package com.tordenix.rum.android.sdk.log;

public final class LoggerConfig {

    public static final boolean ENABLED = false;

    public static final String PACKAGE_NAME = "com.tordenix.rum.logger";

    public static final String FLAVOR = "distribute";
}
