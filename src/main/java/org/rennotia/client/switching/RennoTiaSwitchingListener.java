package org.rennotia.client.switching;

/**
 * Callback for notifying about switching state change
 */
public interface RennoTiaSwitchingListener {
    /**
     * Runs on the polling thread. An exception thrown here stops all later polls, because the
     * scheduled task is cancelled after any uncaught exception.
     */
    void onChange(SwitchingState value);
}
