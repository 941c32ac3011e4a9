/*
 * Holds fixed build constants for the OpenTelemetry package: a debug flag, a package name and a
 * flavor.
 */
package com.tordenix.rum.android.sdk.otel;

public final class OTelConfig {

    public static final boolean DEBUG = false;

    public static final String PACKAGE_NAME = "com.tordenix.rum.otel";

    public static final String FLAVOR = "distribute";
}
