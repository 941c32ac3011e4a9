/*
 * Wraps one StringBuilder so pieces of a log message can be chained: start with begin, add with
 * append, then finish with toString.
 */
package com.tordenix.rum.android.sdk.util;

/**
 * Builds a log message piece by piece.
 */
public class MessageBuilder {
    private final StringBuilder builder;

    private MessageBuilder(String start) {
        // String.valueOf turns a null start into the text "null" instead of throwing.
        builder = new StringBuilder(String.valueOf(start));
    }

    public static MessageBuilder begin(String start) {
        return new MessageBuilder(start);
    }

    public MessageBuilder append(Object value) {
        builder.append(value);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
