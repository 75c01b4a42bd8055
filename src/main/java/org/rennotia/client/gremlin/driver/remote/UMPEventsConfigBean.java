/*
 * Exposes the events settings as a runtime-adjustable config bean. A single instance, built when
 * the class loads, copies every value from RennoTiaConfigManager's events config, registers itself
 * under its category and then listens for property changes. Every change logs the property name
 * and rebuilds the EventLogger dispatcher. If the events config throws IllegalStateException,
 * events are turned off instead of failing, and any other setup error is rethrown as
 * InitializationException.
 */
package org.rennotia.client.gremlin.driver.remote;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.initialization.InitializationException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.rennotia.client.config.EventsConfig;
import org.rennotia.client.config.RennoTiaConfigManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UMP Event config Bean for runtime modification; rebuilds the event dispatcher on property changes
 */

public class UMPEventsConfigBean
        extends BaseConfigBean
        implements EventsConfig {
    private static final Logger log = LoggerFactory.getLogger(UMPEventsConfigBean.class);

    /**
     * Each first argument repeats the text of a field declared below, and the compiler does not
     * check that the two stay in step on a rename.
     */
    public static final BeanPropertyInfo ENABLE = createBeanPropertyInfo("m_enable", "ENABLE", true);
    public static final BeanPropertyInfo NAMESPACE = createBeanPropertyInfo("m_umpNamespace", "NAMESPACE", true);
    public static final BeanPropertyInfo TRACE_INTERVAL = createBeanPropertyInfo("m_traceInterval", "TRACE_INTERVAL", true);
    public static final BeanPropertyInfo URL = createBeanPropertyInfo("m_umpUrl", "URL", true);
    public static final BeanPropertyInfo CONSUMER_ID = createBeanPropertyInfo("m_umpConsumerId", "CONSUMER_ID", true);
    public static final BeanPropertyInfo WORKER_THREAD_COUNT = createBeanPropertyInfo("m_workerThreadCount", "WORKER_THREAD_COUNT", true);
    public static final BeanPropertyInfo EVENT_QUEUE_SIZE = createBeanPropertyInfo("m_eventQueueSize", "EVENT_QUEUE_SIZE", true);
    public static final BeanPropertyInfo BATCH_INTERVAL = createBeanPropertyInfo("m_batchInterval", "BATCH_INTERVAL", true);
    public static final BeanPropertyInfo CONNECT_TIMEOUT = createBeanPropertyInfo("m_connectTimeout", "CONNECT_TIMEOUT", true);
    public static final BeanPropertyInfo READ_TIMEOUT = createBeanPropertyInfo("m_readTimeout", "READ_TIMEOUT", true);
    public static final BeanPropertyInfo RETRIES = createBeanPropertyInfo("m_retries", "RETRIES", true);
    public static final BeanPropertyInfo APP_NAME = createBeanPropertyInfo("m_appName", "APP_NAME", true);

    /**
     * Id and alias share one value; with the group and description they are passed to
     * createBeanConfigCategoryInfo in the constructor.
     */
    private static final String CATEGORY_ID = "com.ebay.integ.RennoTiaClient.UMPEvent";
    private static final String CATEGORY_ALIAS = "com.ebay.integ.RennoTiaClient.UMPEvent";
    private static final String CATEGORY_GROUP = "ebay.initialization.integration";
    private static final String CATEGORY_DESCRIPTION = "Config commands for the UMP Event in RennoTia client";
    private static final long serialVersionUID = 2553928910711441585L;
    private boolean m_enable;
    private String m_umpNamespace;
    private int m_traceInterval;
    private String m_umpUrl;
    private String m_umpConsumerId;
    private int m_workerThreadCount;
    private int m_eventQueueSize;
    private long m_batchInterval;
    private long m_connectTimeout;
    private long m_readTimeout;
    private int m_retries;
    private String m_appName;
    private String m_target ;



    /**
     * Shared by the one instance. Each change triggers a full dispatcher rebuild, whatever
     * property changed.
     */
    private static final PropertyChangeListener LISTENER = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            log.info("PropertyChangeEvent detected for " + evt.getPropertyName());
            EventLogger.rebuildDispatcher();
        }
    };


    public static UMPEventsConfigBean getInstance() {
        return INSTANCE;
    }

    /**
     * Must stay below LISTENER, log and the property infos, because static fields initialize in
     * textual order and moving it up would run the constructor while they are still null. A
     * constructor failure surfaces as ExceptionInInitializerError when the class loads.
     */
    private static final UMPEventsConfigBean INSTANCE = new UMPEventsConfigBean();

    private UMPEventsConfigBean() {
        try {
            BeanConfigCategoryInfo beanInfo = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(CATEGORY_ID, CATEGORY_ALIAS, CATEGORY_GROUP, false, true, null, CATEGORY_DESCRIPTION, true);
            // Fields are copied one by one. If a getter throws IllegalStateException, those
            // already copied keep their values, the rest stay at Java defaults (null, 0, false),
            // and m_enable is then forced to false.
            try {
                final EventsConfig config = RennoTiaConfigManager.getEventsConfig();
                this.m_enable = config.isEnable();
                this.m_umpNamespace = config.getUmpNamespace();
                this.m_traceInterval = config.getTraceInterval();
                this.m_umpUrl = config.getUmpUrl();
                this.m_umpConsumerId = config.getUmpConsumerId();
                this.m_workerThreadCount = config.getWorkerThreadCount();
                this.m_eventQueueSize = config.getEventQueueSize();
                this.m_batchInterval = config.getBatchInterval();
                this.m_connectTimeout = config.getConnectTimeout();
                this.m_readTimeout = config.getReadTimeout();
                this.m_retries = config.getRetries();
                this.m_appName = config.getAppName();
                this.m_target = config.getTarget();
            } catch (IllegalStateException e) {
                log.warn("No valid event configuraton detected. UMP events will be disabled.", e);
                m_enable = false;
            }

            // init runs after the copy and its fallback, so the fields already hold their starting
            // values when the bean is registered.
            init(beanInfo, false);
            this.addPropertyChangeListener(LISTENER);
        } catch (Exception e) {
            // Covers failures from createBeanConfigCategoryInfo, init and the listener step, as
            // well as any other runtime exception from the config reads.
            log.warn("Unexpected error when initializing UMPEventsConfigBean", e);
            throw new InitializationException(e);
        }
    }

    /**
     * Getters return the bean's fields, not the events config, so they report what was copied at
     * construction unless those fields are later changed.
     */
    @Override
    public String getUmpNamespace() {
        return m_umpNamespace;
    }

    @Override
    public int getTraceInterval() {
        return m_traceInterval;
    }

    @Override
    public boolean isEnable() {
        return m_enable;
    }

    @Override
    public String getUmpUrl() {
        return m_umpUrl;
    }

    @Override
    public String getUmpConsumerId() {
        return m_umpConsumerId;
    }

    @Override
    public int getWorkerThreadCount() {
        return m_workerThreadCount;
    }

    @Override
    public int getEventQueueSize() {
        return m_eventQueueSize;
    }

    @Override
    public long getBatchInterval() {
        return m_batchInterval;
    }

    @Override
    public long getConnectTimeout() {
        return m_connectTimeout;
    }

    @Override
    public long getReadTimeout() {
        return m_readTimeout;
    }

    @Override
    public int getRetries() {
        return m_retries;
    }

    @Override
    public String getAppName() {
        return m_appName;
    }

    @Override
    public String getTarget() {
        return m_target;
    }


}
