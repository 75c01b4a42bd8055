package org.rennotia.client.switching;

/**
 * Callback for notifying about switching state change
 */
public interface RennoTiaSwitchingListener {
    /**
     * Runs on the polling thread. An exception thrown here is logged; the other listeners are
     * still told and polling goes on.
     */
    void onChange(SwitchingState value);
}
