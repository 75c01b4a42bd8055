// Stand-in for Fount's datasource change listener (com.ebay.fount.managedfountclient.event).
package com.ebay.fount.managedfountclient.event;

public interface FountDatasourceChangeListener {
    void datasourceChanged(FountDatasourceChangeEvent event);
}
