/*
 * Hands out one lazily built RennoTiaService, guarded by double-checked locking on LOCK, unless
 * caching is switched off, in which case each call gets a new instance. shutdown and flush reach
 * only the cached instance, and shutdown also stops EventLogger first.
 */
package org.rennotia.client.gremlin.driver.remote;

import org.rennotia.client.config.RennoTiaConfig;

/**
 * Factory class to obtain a shared instance of the RennoTiaService object. Internal use only !
 *
 */
public final class RennoTiaServiceFactory {
    /**
     * volatile so a thread that skips the lock still sees a fully built service.
     */
    private static volatile RennoTiaService m_service = null;
    private static final Object LOCK = new Object();

    /**
     * Read once at class load. An absent property counts as true and case is ignored, so only some
     * other value turns caching off.
     */
    private static final boolean CACHE_SERVICE =
            "true".equalsIgnoreCase(System.getProperty("cache.grpc.channel", "true"));

    private RennoTiaServiceFactory() {
    }

    static RennoTiaService getServiceInstance() {
        if (!CACHE_SERVICE) {
            return new RennoTiaService();
        } else {
            if (m_service == null) {
                synchronized (LOCK) {
                    if (m_service == null) {
                        m_service = new RennoTiaService();
                    }
                }
            }
            return m_service;
        }
    }

    /**
     * Builds the cached service even when caching is off, after first loading
     * RennoTiaClientCompStatus.
     */
    public static void init() {
        // ensures RennoTiaClientCompStatus is loaded
        RennoTiaClientCompStatus.getInstance();
        if (m_service == null) {
            synchronized (LOCK) {
                if (m_service == null) {
                    m_service = new RennoTiaService();
                }
            }
        }
    }

    public static void shutdown() {
        // Shutdown EventLogger
        EventLogger.shutdown();

        // Shutdown connection(s)
        synchronized (LOCK) {
            try {
                if (m_service != null) {
                    m_service.shutdown();
                }
            } catch (InterruptedException ie) {
                // Restores the interrupt flag so callers can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    static void flush() {
        if (m_service != null) {
            m_service.flush();
        }
    }

    /**
     * Any config change flushes the cached service; before one exists, nothing happens.
     */
    public static void onConfigChange(final RennoTiaConfig config) {
        // Just use this as a trigger to flush the connections
        flush();
    }

}
