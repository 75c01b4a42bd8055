/*
 * Declares the event-emitting settings, including endpoint, consumer id, worker and queue sizing,
 * batch and trace intervals, timeouts, retries, app name and target, with default values for
 * implementations to start from.
 */
package org.rennotia.client.config;

/**
 * Configure UMP event emitting
 *
 */
public interface EventsConfig {

    int DEFAULT_CONNECT_TIMEOUT = 20000;
    int DEFAULT_READ_TIMEOUT = 20000;
    int DEFAULT_WORKER_THREAD_COUNT = 2;
    int DEFAULT_EVENT_QUEUE_SIZE = 500;
    /**
     * The batch interval of 10000 ms is 10 s.
     */
    int DEFAULT_BATCH_INTERVAL = 10000;  //in millisecond
    /**
     * Read as milliseconds, as getTraceInterval states, so 30000 is 30 s.
     */
    int DEFAULT_TRACE_INTERVAL = 30000;
    int DEFAULT_RETRIES = 3;
    String DEFAULT_NAMESPACE = "rennotia";

    String getUmpNamespace();

    /**
     *
     * Interval for trace, in millisecond
     * @return
     */
    int getTraceInterval();

    boolean isEnable();

    String getUmpUrl();

    String getUmpConsumerId();

    int getWorkerThreadCount();

    int getEventQueueSize();

    long getBatchInterval();

    long getConnectTimeout();

    long getReadTimeout();

    int getRetries();

    String getAppName();

    /**
     *
     * @return the target of EventsConfig.
     */
    String getTarget();
}
