// Stand-in for the host's CAL (central application logging) transport: each sent event and each
// completed transaction becomes one line on the slf4j logger named CAL.
package com.ebay.kernel.calwrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CalLog {
    private static final Logger CAL = LoggerFactory.getLogger("CAL");

    private CalLog() {
    }

    static void write(String kind, String type, String name, String status, String data, String duration) {
        CAL.info("{} type={} name={} status={}{} data={}", kind, type, name, status,
                duration == null ? "" : " duration=" + duration, data);
    }
}
