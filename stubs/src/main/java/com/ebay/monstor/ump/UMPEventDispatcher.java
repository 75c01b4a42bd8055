// Stand-in for the UMP event dispatcher interface (com.ebay.monstor.ump.UMPEventDispatcher).
package com.ebay.monstor.ump;

import io.prometheus.client.Collector;

public interface UMPEventDispatcher {
    enum Target {
        UMP, METRICSBEAT
    }

    void sendEvent(UMPEvent event);

    Collector getMetricsCollector();
}
