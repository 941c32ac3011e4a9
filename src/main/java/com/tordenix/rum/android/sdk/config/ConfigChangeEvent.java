package com.tordenix.rum.android.sdk.config;

/**
 * One switch of the remote config: a capture feature by name and its value (0 turns it off).
 */
public class ConfigChangeEvent {
    public String name;
    public int value;

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }
}
