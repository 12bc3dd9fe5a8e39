package com.soltefen.mobile;

import java.util.Map;

/**
 * Receives the life cycle of a recording session. Calls may come from the recorder's worker
 * thread.
 */
public interface SessionCallback {

    /**
     * No session is recorded, for example because the user opted out.
     */
    void onSessionExcluded(String reason, Map<String, Object> config);

    void onSessionStarted(Map<String, Object> params);

    void onConfigurationUpdated(Map<String, Object> params);

    /**
     * No session could be started, for example because the report server was not reachable.
     */
    void onSessionFailed(Throwable throwable);

    void onSessionInitialized();

    void onSessionStopped();

    void onSessionWarning(String msg);
}
