/*
 * Mutable bean for event-emitting settings. Each field starts from the matching EventsConfig
 * default, and each setter overwrites it without any check. The app name is the only value changed
 * on the way in: its setter turns dashes into underscores.
 */
package org.rennotia.client.config;

import com.ebay.monstor.ump.UMPEventDispatcher;

/**
 * Class for RennoTia ump configuration.
 *
 */
public class EventsConfigBean implements EventsConfig {
    /**
     * Emission is off until setEnable(true) is called.
     */
    private boolean enable = false;
    private String umpNamespace = DEFAULT_NAMESPACE;
    private int traceInterval = DEFAULT_TRACE_INTERVAL;
    /**
     * The URL and consumer id default to empty strings rather than null.
     */
    private String umpUrl = "";
    private String umpConsumerId = "";
    private int workerThreadCount = DEFAULT_WORKER_THREAD_COUNT;
    private int eventQueueSize = DEFAULT_EVENT_QUEUE_SIZE;
    private long batchInterval = DEFAULT_BATCH_INTERVAL;
    private long connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private long readTimeout = DEFAULT_READ_TIMEOUT;
    private int retries = DEFAULT_RETRIES;
    /**
     * Stays null until setAppName is called, since it has no default.
     */
    private String appName;
    /**
     * Holds the name of the UMPEventDispatcher.Target.UMP constant; setTarget accepts any string
     * without checking it against that enum.
     */
    private String target = UMPEventDispatcher.Target.UMP.name();

    /**
     * method for ump appName, dashes in the appName are replaced with underscores
     */
    public void setAppName(String strAppName) {
        // "my-app-name" becomes "my_app_name"; a null name stays null instead of throwing.
        appName = strAppName != null ? strAppName.replaceAll("-", "_") : null;
    }

    @Override
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(final boolean enable) {
        this.enable = enable;
    }

    @Override
    public String getUmpNamespace() {
        return umpNamespace;
    }

    public void setUmpNamespace(final String umpNamespace) {
        this.umpNamespace = umpNamespace;
    }

    @Override
    public int getTraceInterval() {
        return traceInterval;
    }

    public void setTraceInterval(final int traceInterval) {
        this.traceInterval = traceInterval;
    }

    @Override
    public String getUmpUrl() {
        return umpUrl;
    }

    public void setUmpUrl(final String umpUrl) {
        this.umpUrl = umpUrl;
    }

    @Override
    public String getUmpConsumerId() {
        return umpConsumerId;
    }

    public void setUmpConsumerId(final String umpConsumerId) {
        this.umpConsumerId = umpConsumerId;
    }

    @Override
    public int getWorkerThreadCount() {
        return workerThreadCount;
    }

    public void setWorkerThreadCount(final int workerThreadCount) {
        this.workerThreadCount = workerThreadCount;
    }

    @Override
    public int getEventQueueSize() {
        return eventQueueSize;
    }

    public void setEventQueueSize(final int eventQueueSize) {
        this.eventQueueSize = eventQueueSize;
    }

    @Override
    public long getBatchInterval() {
        return batchInterval;
    }

    public void setBatchInterval(final long batchInterval) {
        this.batchInterval = batchInterval;
    }

    @Override
    public long getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(final long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    @Override
    public long getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(final long readTimeout) {
        this.readTimeout = readTimeout;
    }

    @Override
    public int getRetries() {
        return retries;
    }

    public void setRetries(final int retries) {
        this.retries = retries;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public String getTarget() {
        return target;
    }

    public void setTarget(final String target) {
        this.target = target;
    }
}
