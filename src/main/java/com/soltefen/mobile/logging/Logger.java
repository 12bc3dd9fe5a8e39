package com.soltefen.mobile.logging;

/**
 * Logger of the recorder. Levels: 'v' verbose, 'd' debug, 'i' info, 'w' warning, 'e' error and
 * 's' sensitive (details such as view texts, written only while debug logging is on).
 */
public interface Logger {

    /**
     * Formats fmt with args (String.format rules; extra args are ignored). A trailing Throwable is
     * the cause and its stack trace is written too. A null fmt writes the args alone.
     */
    void log(char level, String fmt, Object... args);

    boolean isDebugEnabled();
}
