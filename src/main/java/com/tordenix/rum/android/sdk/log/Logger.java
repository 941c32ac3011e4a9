/*
 * Filters SDK log messages and writes them to Android logcat. Each level method compares the
 * shared static threshold with its own level by enum position and passes the verdict to log. log
 * maps the level to a logcat priority and puts the caller's tag in front of the message. The
 * format overloads run String.format only when arguments are given; otherwise they fall back to
 * the plain overloads, so the text is written unchanged. setLevel changes the threshold for every
 * caller at once.
 */
package com.tordenix.rum.android.sdk.log;

import android.util.Log;

import com.tordenix.rum.logger.LoggerLevelEnum;

public class Logger {

    /**
     * Every line goes to logcat under this single tag. The caller's tag appears only inside the
     * message text, so tag "Net" with message "timeout" gives "[Net] timeout".
     */
    public static final String TAG = "AlibabaCloudRUM";

    /**
     * Threshold shared by all callers. A message passes when this value's enum position is at or
     * before the message level's position, so a message at exactly this level always passes.
     */
    public static LoggerLevelEnum currentLevel = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO;

    /**
     * A null level makes every later level method throw NullPointerException, because each one
     * calls ordinal() on the threshold.
     */
    public static void setLevel(LoggerLevelEnum level) {
        currentLevel = level;
    }

    public static void error(String tag, String message) {
        LoggerLevelEnum level = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR;
        // The threshold check happens here, so log only prints; calling log directly with true
        // skips the threshold.
        log(tag, message, level, currentLevel.ordinal() <= level.ordinal());
    }

    public static void warning(String tag, String message) {
        LoggerLevelEnum level = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING;
        log(tag, message, level, currentLevel.ordinal() <= level.ordinal());
    }

    public static void verbose(String tag, String message) {
        LoggerLevelEnum level = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE;
        log(tag, message, level, currentLevel.ordinal() <= level.ordinal());
    }

    public static void debug(String tag, String message) {
        LoggerLevelEnum level = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG;
        log(tag, message, level, currentLevel.ordinal() <= level.ordinal());
    }

    public static void info(String tag, String message) {
        LoggerLevelEnum level = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO;
        log(tag, message, level, currentLevel.ordinal() <= level.ordinal());
    }

    public static void error(String tag, String format, Object... args) {
        // Formatting runs before the level check, so it costs time even when the message is
        // dropped, and a pattern that does not match its arguments throws from String.format. With
        // null or no arguments the pattern is logged as is, so a lone percent sign does not throw.
        if (args != null && args.length != 0) {
            String message = String.format(format, args);
            LoggerLevelEnum level = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR;
            log(tag, message, level, currentLevel.ordinal() <= level.ordinal());
            return;
        }
        error(tag, format);
    }

    public static void warning(String tag, String format, Object... args) {
        if (args != null && args.length != 0) {
            String message = String.format(format, args);
            LoggerLevelEnum level = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING;
            log(tag, message, level, currentLevel.ordinal() <= level.ordinal());
            return;
        }
        warning(tag, format);
    }

    public static void verbose(String tag, String format, Object... args) {
        if (args != null && args.length != 0) {
            String message = String.format(format, args);
            LoggerLevelEnum level = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE;
            log(tag, message, level, currentLevel.ordinal() <= level.ordinal());
            return;
        }
        verbose(tag, format);
    }

    public static void debug(String tag, String format, Object... args) {
        if (args != null && args.length != 0) {
            String message = String.format(format, args);
            LoggerLevelEnum level = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG;
            log(tag, message, level, currentLevel.ordinal() <= level.ordinal());
            return;
        }
        debug(tag, format);
    }

    public static void info(String tag, String format, Object... args) {
        if (args != null && args.length != 0) {
            String message = String.format(format, args);
            LoggerLevelEnum level = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO;
            log(tag, message, level, currentLevel.ordinal() <= level.ordinal());
            return;
        }
        info(tag, format);
    }

    // Writes the message to logcat with the priority matching the given level.
    public static void log(String tag, String message, LoggerLevelEnum level, boolean canLog) {
        // With canLog false nothing is written, whatever the level.
        if (canLog) {
            // Any level not listed here writes a fixed notice at error priority and drops the
            // message. A null level throws NullPointerException from the switch.
            switch (level) {
                case ALIBABACLOUD_RUM_LEVEL_VERBOSE:
                    Log.println(Log.VERBOSE, TAG, String.format("[%s] %s", tag, message));
                    return;
                case ALIBABACLOUD_RUM_LEVEL_DEBUG:
                    Log.println(Log.DEBUG, TAG, String.format("[%s] %s", tag, message));
                    return;
                case ALIBABACLOUD_RUM_LEVEL_INFO:
                    Log.println(Log.INFO, TAG, String.format("[%s] %s", tag, message));
                    return;
                case ALIBABACLOUD_RUM_LEVEL_WARNING:
                    Log.println(Log.WARN, TAG, String.format("[%s] %s", tag, message));
                    return;
                case ALIBABACLOUD_RUM_LEVEL_ERROR:
                    Log.println(Log.ERROR, TAG, String.format("[%s] %s", tag, message));
                    return;
                case ALIBABACLOUD_RUM_LEVEL_ASSERT:
                    Log.println(Log.ASSERT, TAG, String.format("[%s] %s", tag, message));
                    return;
                default:
                    Log.println(Log.ERROR, TAG, "Log level not support!");
                    return;
            }
        }
    }
}
