/*
 * Starts one graph service on a free port, points the client at it, and builds a Spring context
 * whose Prometheus registry is bound to the JVM-wide default collector registry, so that
 * PrometheusMetricsConfiguration.getSamples can read the client's series. One test runs a
 * successful and a failing traversal on one keyspace and checks the per-keyspace counters and
 * timers. The other captures standard error and checks the periodic mcf report line for another
 * keyspace. The report interval is shortened through a system property before any client code
 * starts.
 */
package org.rennotia.client.gremlin.driver.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.rennotia.client.gremlin.driver.remote.TestSupport.g;

import io.micrometer.core.instrument.Clock;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.graphstore.service.v1.standin.StandInGraphService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.rennotia.client.metrics.PrometheusMetricsConfiguration;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** The Prometheus series through Spring, and the mcf report of each keyspace. */
class MetricsTest {

    private static StandInGraphService service;
    private static AnnotationConfigApplicationContext spring;

    @BeforeAll
    static void start() throws Exception {
        // Set before the service and the client start, so that any read of the property during
        // start-up sees 200 ms; the mcf test waits 500 ms, which spans more than two such
        // intervals.
        System.setProperty("mcf.report.interval.ms", "200");
        int port = TestSupport.freePort();
        service = TestSupport.startService(port);
        TestSupport.init(new TestSupport.Config("localhost", port, null));
        spring = new AnnotationConfigApplicationContext();
        // Registered by name before refresh, so the configuration class finds a registry bean of
        // this type when the context starts.
        spring.registerBean("prometheusMeterRegistry", PrometheusMeterRegistry.class,
                () -> new PrometheusMeterRegistry(PrometheusConfig.DEFAULT, CollectorRegistry.defaultRegistry, Clock.SYSTEM));
        spring.register(PrometheusMetricsConfiguration.class);
        spring.refresh();
    }

    @AfterAll
    static void stop() {
        spring.close();
        service.stop();
    }

    /**
     * Keeps only samples whose keyspace label equals the given keyspace and sums their values by
     * sample name, so one series split over other labels, such as several error codes, adds up to
     * a single entry; samples with no keyspace label are skipped.
     */
    private static Map<String, Double> samples(String keyspace) {
        Map<String, Double> values = new HashMap<>();
        for (Collector.MetricFamilySamples family : Collections.list(PrometheusMetricsConfiguration.getSamples())) {
            for (Collector.MetricFamilySamples.Sample sample : family.samples) {
                int index = sample.labelNames.indexOf("keyspace");
                if (index >= 0 && keyspace.equals(sample.labelValues.get(index))) {
                    values.merge(sample.name, sample.value, Double::sum);
                    int code = sample.labelNames.indexOf("server_error_code");
                    // Counter samples that carry a server_error_code label are also stored under a
                    // "server_error_code=<value>" key; put rather than merge is used, so when
                    // several _total series carry the same code, the value read last is kept.
                    if (code >= 0 && sample.name.endsWith("_total")) values.put(sample.labelNames.get(code) + "=" + sample.labelValues.get(code), sample.value);
                }
            }
        }
        return values;
    }

    @Test
    void requestsAndFailuresAreCountedPerKeyspace() {
        g("prom", 5000).V().count().next();
        try {
            // fail() makes the service return an error, so this second request counts as
            // requested, failed and errored, but not as a success.
            g("prom", 5000).inject(1).fail("counted").iterate();
        } catch (Exception expected) {
            // the failure is what is counted
        }
        Map<String, Double> values = samples("prom");
        // Two requests in all, one success and one failure, and each of them adds one timing
        // sample to its own response-time histogram.
        assertEquals(2.0, values.get("rennotia_client_txn_requests_total"), values.toString());
        assertEquals(1.0, values.get("rennotia_client_txn_success_total"), values.toString());
        assertEquals(1.0, values.get("rennotia_client_txn_fail_total"), values.toString());
        assertEquals(1.0, values.get("rennotia_client_txn_error_total"), values.toString());
        // The failure is also counted under the service's error code, read back through the key
        // that samples() builds.
        assertEquals(1.0, values.get("server_error_code=597"), values.toString());
        assertEquals(1.0, values.get("rennotia_client_txn_response_time_count"), values.toString());
        assertEquals(1.0, values.get("rennotia_client_failed_txn_response_time_count"), values.toString());
    }

    @Test
    void eachKeyspaceIsReportedToMcf() throws Exception {
        // The sleep runs inside the capture, so the reports emitted while it lasts land in the
        // captured log.
        String log = TestSupport.captureErr(() -> {
            g("mcf", 5000).V().count().next();
            Thread.sleep(500);
        });
        // The count traversal is the only request on this keyspace, so the request counter and the
        // count of response-time samples both read 1.0.
        assertTrue(log.contains("RennoTiaClient RennoTiaClient {keyspace=mcf} trReqs=1.0"), log);
        assertTrue(log.contains("RennoTiaClient RennoTiaClient {keyspace=mcf} trHCnt=1.0"), log);
    }
}
