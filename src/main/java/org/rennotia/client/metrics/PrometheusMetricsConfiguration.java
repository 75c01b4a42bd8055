/*
 * Spring configuration that wires the shared PrometheusMetricGroup into the application. The
 * constructor receives the Micrometer registry named prometheusMeterRegistry. The bean method
 * registers the group's metrics into the Prometheus registry behind it and returns the singleton.
 */
package org.rennotia.client.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;

import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration()
public class PrometheusMetricsConfiguration {

    private static final Logger log = LoggerFactory.getLogger(PrometheusMetricsConfiguration.class);
    final MeterRegistry metricRegistry;

    private PrometheusMetricGroup metrics;

    public PrometheusMetricsConfiguration(@Autowired @Qualifier("prometheusMeterRegistry") MeterRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    @Bean
    public PrometheusMetricGroup init() {
        log.info("Initializing PrometheusMetricGroup bean.");
        this.metrics = PrometheusMetricGroup.getInstance();
        // The cast requires the injected registry to be a PrometheusMeterRegistry; otherwise it
        // throws ClassCastException and the bean is not created.
        metrics.init(((PrometheusMeterRegistry)this.metricRegistry).getPrometheusRegistry());
        return metrics;
    }

    /**
     * Returns Prometheus Registry metrics
     * @return metric family samples of the default registry
     */
    public static Enumeration<Collector.MetricFamilySamples> getSamples() {
        // Reads the Prometheus library's default registry, so the group's metrics appear here only
        // when the Micrometer registry is built on that same registry.
        return CollectorRegistry.defaultRegistry.metricFamilySamples();
    }
}
