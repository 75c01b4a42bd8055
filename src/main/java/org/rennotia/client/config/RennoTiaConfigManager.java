/*
 * Holds the process-wide client config and events config in static fields and starts the service
 * factory once. A caller passes an application name and a RennoTiaConfig to the public
 * setDefaultConfigAndInit, which derives an events config from the properties, stores both
 * configs, tells the service factory of the new config, then runs the guarded init. Both getters
 * throw IllegalStateException until that call has stored the configs, so it must come first.
 * shutdownService stops the service factory and FountConfig.
 */
package org.rennotia.client.config;

import com.ebay.monstor.ump.UMPEventDispatcher;

import java.util.concurrent.atomic.AtomicBoolean;

import org.rennotia.client.gremlin.driver.remote.RennoTiaClientConfigBean;
import org.rennotia.client.gremlin.driver.remote.RennoTiaClientException;
import org.rennotia.client.gremlin.driver.remote.RennoTiaServiceFactory;
import org.rennotia.client.gremlin.driver.remote.UMPEventsConfigBean;
import org.rennotia.client.metrics.PrometheusMetricGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RennoTiaConfigManager {
    private static final Logger log = LoggerFactory.getLogger(RennoTiaConfigManager.class);
    /**
     * Set only by setDefaultConfigAndInit; while it is null, getClientConfig throws.
     */
    private static RennoTiaConfig m_default;
    private static EventsConfig m_event;
    /**
     * Guards init so its body runs once per successful factory start.
     */
    private static final AtomicBoolean m_initted = new AtomicBoolean();


    private RennoTiaConfigManager() {}

    /**
     * Access to config data.
     * @return config set for default cluster name
     */
    public static RennoTiaConfig getClientConfig() {
        if (m_default == null)
            throw new IllegalStateException("RennoTiaClientConfigManager was not initialized with a valid config");
        return m_default;
    }

    /**
     * Access to event config data.
     * @return config set for default event
     */
    public static EventsConfig getEventsConfig() {
        if (m_event == null)
            throw new IllegalStateException("RennoTiaConfigManager was not initialized with a valid event config");
        return m_event;
    }

    private static void init() throws RennoTiaClientException {
        // Only the first caller runs this block. The flag is set before the factory starts and is
        // cleared if that start throws, so a later call runs it again.
        if (m_initted.compareAndSet(false, true)) {
            final RennoTiaClientConfigBean configBean = RennoTiaClientConfigBean.getInstance();
            // The returned instance is unused; the call only makes sure the singleton is obtained
            // before the factory starts.
            UMPEventsConfigBean.getInstance();
            PrometheusMetricGroup.setPrometheusEnabled(configBean.isPublishToSherlock());

            try {
                RennoTiaServiceFactory.init();
            } catch (Exception e) {
                m_initted.set(false);
                log.warn("Unexpected exception when initializing RennoTiaServiceFactory", e);
                // The original exception travels as the cause, so callers see why the factory
                // failed.
                throw new RennoTiaClientException("Exception when initializing RennoTiaServiceFactory", e, null);
            }
        }
    }

    /**
     * The stored configs and the init flag stay as they are, so a later setDefaultConfigAndInit
     * call refreshes the configs but does not rerun the init block.
     */
    public static void shutdownService() {
        RennoTiaServiceFactory.shutdown();
        FountConfig.shutdown();
    }

    /**
     * Builds the events config from properties, filling gaps with defaults. A missing namespace
     * becomes "nudata" in preprod and "rennotia" otherwise.
     */
    public static void setDefaultConfigAndInit(final String applicationName, final RennoTiaConfig rennoTiaConfig) throws RennoTiaClientException {
        final EventsConfigBean eventBean = new EventsConfigBean();

        String strNamespace = rennoTiaConfig.getProperty(RennoTiaConfig.PropertyName.UMP_NAMESPACE);

        if (strNamespace == null) {
            if (RennoTiaConfig.IS_PREPROD) {
                strNamespace = "nudata";
            } else
                strNamespace = EventsConfig.DEFAULT_NAMESPACE;
        }

        eventBean.setUmpNamespace(strNamespace);

        // An absent consumer id falls back to a placeholder URN.
        String strConsumerId = rennoTiaConfig.getProperty(RennoTiaConfig.PropertyName.UMP_CONSUMERID);

        if (strConsumerId == null) {
            strConsumerId = "urn:marketplace-consumerid:CONSUMER_ID_PLACEHOLDER";
        }
        eventBean.setUmpConsumerId(strConsumerId);

        // METRICSBEAT is used only when the environment is prod or preprod and SSL is on; prod
        // without SSL, or any other environment with SSL, goes to UMP.
        if ((RennoTiaConfig.IS_PROD || RennoTiaConfig.IS_PREPROD) && rennoTiaConfig.isSSLEnabled()) {
            eventBean.setTarget(UMPEventDispatcher.Target.METRICSBEAT.name());
        } else
            eventBean.setTarget(UMPEventDispatcher.Target.UMP.name());

        String strUmpUrl = rennoTiaConfig.getProperty(RennoTiaConfig.PropertyName.UMP_URL);

        log.warn("ump url from config: {}", strUmpUrl);

        // With no configured URL, prod and preprod share one ingress URL and every other
        // environment uses the QA ingress.
        if (strUmpUrl == null) {
            if (RennoTiaConfig.IS_PROD || RennoTiaConfig.IS_PREPROD) {
                strUmpUrl = "http://ingress.metrics-service.example/api/signals/v1/events";
            } else {
                strUmpUrl = "http://ingress.metrics-service-qa.example/api/signals/v1/events";
            }
        }

        log.warn("Final ump url: {}, is_prod: {}, is_preprod: {}, is_ssl: {}", strUmpUrl, RennoTiaConfig.IS_PROD, RennoTiaConfig.IS_PREPROD, rennoTiaConfig.isSSLEnabled());

        eventBean.setUmpUrl(strUmpUrl);
        eventBean.setAppName(applicationName);

        // Events stay enabled unless the property is exactly "false"; absent, "FALSE" or "no" all
        // enable them, since equals is case-sensitive.
        final boolean bEnabled = !"false".equals(rennoTiaConfig.getProperty(RennoTiaConfig.PropertyName.UMP_EVENTS_ENABLED));
        eventBean.setEnable(bEnabled);
        setDefaultConfigAndInit(eventBean, rennoTiaConfig);
    }

    /**
     * Runs on every call: the configs are replaced and the factory is notified even when init has
     * already run and its body is skipped.
     */
    private static void setDefaultConfigAndInit(EventsConfig eventsConfig, RennoTiaConfig rennoTiaConfig) throws RennoTiaClientException {
        m_event = eventsConfig;
        m_default = rennoTiaConfig;
        RennoTiaServiceFactory.onConfigChange(rennoTiaConfig);
        init();
    }
}
