// Stand-in for the mcf metric types (org.ebaysf.mcf.core.MetricType): a GAUGE reports its value, a
// COUNTER_CREATE_GAUGE reports its change since the last report.
package org.ebaysf.mcf.core;

public enum MetricType {
    COUNTER_CREATE_GAUGE, GAUGE
}
