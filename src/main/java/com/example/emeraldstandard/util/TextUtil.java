/*
 * Wraps a message in an Adventure text component coloured gray, green or red, so that every
 * message of one kind looks the same.
 */
package com.example.emeraldstandard.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * Chat messages in a neutral, a success and a warning colour.
 */
public final class TextUtil {
    private TextUtil() {}

    public static Component info(String message) {
        return Component.text(message, NamedTextColor.GRAY);
    }

    public static Component ok(String message) {
        return Component.text(message, NamedTextColor.GREEN);
    }

    public static Component warn(String message) {
        return Component.text(message, NamedTextColor.RED);
    }
}
