// Stand-in for Fount's datasource change event (com.ebay.fount.managedfountclient.event): names the
// datasource that changed.
package com.ebay.fount.managedfountclient.event;

public final class FountDatasourceChangeEvent {
    private final String datasourceName;

    public FountDatasourceChangeEvent(String datasourceName) {
        this.datasourceName = datasourceName;
    }

    public String getDatasourceName() {
        return datasourceName;
    }
}
