/*
 * Builds loggers that send formatted messages to android.util.Log under a tag taken from a class.
 * getLogger fixes the tag once per logger. Each log call maps the level letter through toPriority
 * and formats the message through format. For level 's', log first checks that DEBUG is loggable
 * for that tag.
 */
package com.soltefen.mobile.logging;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Hands out loggers that write through android.util.Log, tagged with the class's simple name.
 */
public final class LogFactory {

    private static final int MAX_TAG_LENGTH = 23;

    private LogFactory() {
    }

    public static Logger getLogger(Class<?> aClass) {
        String tag = aClass == null ? "Glassbox" : aClass.getSimpleName();
        // Anonymous classes have an empty simple name, so their full binary name is used instead.
        if (tag.isEmpty()) {
            tag = aClass.getName();
        }
        // Tags longer than 23 characters keep only their first 23.
        return new AndroidLogger(tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag);
    }

    static int toPriority(char level) {
        switch (Character.toLowerCase(level)) {
            case 'v':
            // Sensitive messages go out at verbose priority; any unlisted letter, such as 'x',
            // falls through to INFO.
            case 's':
                return Log.VERBOSE;
            case 'd':
                return Log.DEBUG;
            case 'w':
                return Log.WARN;
            case 'e':
                return Log.ERROR;
            case 'a':
                return Log.ASSERT;
            case 'i':
            default:
                return Log.INFO;
        }
    }

    static String format(String fmt, Object... args) {
        if (fmt == null) {
            return args == null || args.length == 0 ? "null" : Arrays.toString(args);
        }
        if (args == null || args.length == 0) {
            return fmt;
        }
        try {
            return String.format(Locale.US, fmt, args);
        } catch (IllegalFormatException e) {
            // A format that does not fit its args, such as "%d" with "x", gives "%d [x]" instead
            // of throwing.
            return fmt + " " + Arrays.toString(args);
        }
    }

    private static final class AndroidLogger implements Logger {
        private final String tag;

        AndroidLogger(String tag) {
            this.tag = tag;
        }

        @Override
        public void log(char level, String fmt, Object... args) {
            if (Character.toLowerCase(level) == 's' && !isDebugEnabled()) {
                return;
            }
            String message = format(fmt, args);
            // The Throwable was also an ordinary format argument; its stack trace is added on a
            // new line after the formatted text.
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                message = message + '\n' + Log.getStackTraceString((Throwable) args[args.length - 1]);
            }
            Log.println(toPriority(level), tag, message);
        }

        @Override
        public boolean isDebugEnabled() {
            return Log.isLoggable(tag, Log.DEBUG);
        }
    }
}
