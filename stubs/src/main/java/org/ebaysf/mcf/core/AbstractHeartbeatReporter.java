// Stand-in for the mcf heartbeat reporter (org.ebaysf.mcf.core.AbstractHeartbeatReporter): once per
// resolution period (the system property mcf.report.interval.ms overrides it), for each added group it runs
// preReport, reads every @Metric method and runs postReport, then logs one line per metric with the group's
// dimensions. A COUNTER_CREATE_GAUGE metric reports its change since the last report.
package org.ebaysf.mcf.core;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.ebaysf.mcf.annotation.Metric;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHeartbeatReporter<T extends AbstractHeartbeatReporter<T>> {
    private static final Logger log = LoggerFactory.getLogger("MCF");

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "mcf-reporter");
        t.setDaemon(true);
        return t;
    });

    public void add(MetricGroup group) {
        long period = Long.getLong("mcf.report.interval.ms", group.getResolution().getMillis());
        Map<String, Double> last = new HashMap<>();
        scheduler.scheduleAtFixedRate(() -> report(group, last), period, period, TimeUnit.MILLISECONDS);
    }

    private void report(MetricGroup group, Map<String, Double> last) {
        try {
            if (!group.preReport()) return;
            Map<String, Double> values = new HashMap<>();
            try {
                for (Method method : group.getClass().getDeclaredMethods()) {
                    Metric metric = method.getAnnotation(Metric.class);
                    if (metric == null) continue;
                    method.setAccessible(true);
                    double value = ((Number) method.invoke(group)).doubleValue();
                    if (metric.type() == MetricType.COUNTER_CREATE_GAUGE) {
                        Double before = last.put(metric.name(), value);
                        value -= before == null ? 0 : before;
                    }
                    values.put(metric.name(), value);
                }
            } finally {
                group.postReport();
            }
            values.forEach((name, value) -> log.info("{} {} {} {}={}", group.getDomain(), group.getGroupName(),
                    group.getDimensions(), name, value));
        } catch (Exception e) {
            log.warn("Report of {} failed", group.getGroupName(), e);
        }
    }
}
