package org.rennotia.client.metrics;

/**
 * Definitions shared by the Prometheus metrics.
 */
final class RennoTiaClientMetricsDefs {

    /**
     * Response-time buckets, in milliseconds, of both response-time histograms.
     */
    static final double[] buckets = {1, 2, 5, 10, 25, 50, 100, 250, 500, 1000, 2500, 5000, 10000, 30000};

    private RennoTiaClientMetricsDefs() {
    }
}
