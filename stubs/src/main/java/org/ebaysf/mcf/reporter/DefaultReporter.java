// Stand-in for the mcf default reporter (org.ebaysf.mcf.reporter.DefaultReporter): one heartbeat reporter
// per domain.
package org.ebaysf.mcf.reporter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ebaysf.mcf.core.AbstractHeartbeatReporter;

public final class DefaultReporter extends AbstractHeartbeatReporter<DefaultReporter> {
    private static final Map<String, DefaultReporter> REPORTERS = new ConcurrentHashMap<>();

    private DefaultReporter() {
    }

    public static DefaultReporter getReporter(String domain) {
        return REPORTERS.computeIfAbsent(domain, d -> new DefaultReporter());
    }
}
