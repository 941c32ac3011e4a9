package com.tordenix.rum.android.sdk.utils;

/**
 * Argument checks that fail fast.
 */
public final class Preconditions {
    private Preconditions() {
    }

    /**
     * Returns the reference when it is not null.
     *
     * @throws NullPointerException with the given message when the reference is null
     */
    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }
}
