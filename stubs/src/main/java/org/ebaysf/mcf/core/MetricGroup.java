// Stand-in for an mcf metric group (org.ebaysf.mcf.core.MetricGroup): a domain, a group name and sorted
// dimensions; subclasses expose @Metric methods and may prepare and release them around each report.
package org.ebaysf.mcf.core;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class MetricGroup {
    private final String domain;
    private final String groupName;
    private final SortedMap<String, String> dimensions;

    protected MetricGroup(String domain, String groupName, SortedMap<String, String> dimensions) {
        this.domain = domain;
        this.groupName = groupName;
        this.dimensions = Collections.unmodifiableSortedMap(new TreeMap<>(dimensions));
    }

    public String getDomain() {
        return domain;
    }

    public String getGroupName() {
        return groupName;
    }

    public SortedMap<String, String> getDimensions() {
        return dimensions;
    }

    public Resolution getResolution() {
        return Resolution.ONE_MINUTE;
    }

    public boolean preReport() {
        return true;
    }

    public void postReport() {
    }
}
