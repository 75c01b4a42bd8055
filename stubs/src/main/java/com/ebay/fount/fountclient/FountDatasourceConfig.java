// Stand-in for a Fount datasource (com.ebay.fount.fountclient.FountDatasourceConfig): its URL list and
// other-props.
package com.ebay.fount.fountclient;

import java.util.Objects;

public final class FountDatasourceConfig {
    private final String url;
    private final String otherProps;

    public FountDatasourceConfig(String url, String otherProps) {
        this.url = url;
        this.otherProps = otherProps;
    }

    public String getUrl() {
        return url;
    }

    public String getOtherProps() {
        return otherProps;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FountDatasourceConfig && Objects.equals(url, ((FountDatasourceConfig) o).url)
                && Objects.equals(otherProps, ((FountDatasourceConfig) o).otherProps);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, otherProps);
    }
}
