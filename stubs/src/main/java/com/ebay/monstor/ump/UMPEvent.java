// Stand-in for a UMP monitoring event (com.ebay.monstor.ump.UMPEvent): a name, a timestamp and named values.
package com.ebay.monstor.ump;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class UMPEvent {
    private final String name;
    private final long timestamp;
    private final Map<String, Object> values;

    private UMPEvent(Builder builder) {
        this.name = builder.name;
        this.timestamp = builder.timestamp;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(builder.values));
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public static final class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();
        private String name;
        private long timestamp;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder value(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public UMPEvent create() {
            return new UMPEvent(this);
        }
    }
}
