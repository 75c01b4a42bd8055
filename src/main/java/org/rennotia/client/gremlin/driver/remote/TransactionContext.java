/*
 * Per-session state: a random UUID fixed at construction, a configuration that null cannot
 * overwrite, and a host handle where the first non-null value passed stays.
 */
package org.rennotia.client.gremlin.driver.remote;

import java.util.UUID;

import org.apache.commons.configuration.Configuration;

class TransactionContext {
    private final UUID sessionId;

    private Configuration clientConfiguration;
    private String hostHandle;

    TransactionContext() {
        sessionId = UUID.randomUUID();
    }

    void setConfiguration(final Configuration configuration) {
        if (configuration == null) {
            return;
        }
        clientConfiguration = configuration;
    }

    /**
     * Once a handle is stored, later calls, even with a different handle, are ignored.
     */
    void setHostHandle(String handle) {
        if (hostHandle != null) {
            return;
        }
        hostHandle = handle;
    }

    UUID getSessionId() {
        return this.sessionId;
    }

    Configuration getClientConfiguration() {
        return this.clientConfiguration;
    }

}
