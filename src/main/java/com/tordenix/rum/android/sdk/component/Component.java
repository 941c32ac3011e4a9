package com.tordenix.rum.android.sdk.component;

/**
 * Marks a part of the SDK that capture services are built from.
 */
public interface Component {
}
