// Stand-in for the buffered UMP event dispatcher (com.ebay.monstor.ump.BufferedUMPEventDispatcher): it
// queues up to eventQueueSize events, and its worker threads POST them as JSON batches, with namespace,
// consumer id, app name and dimensions, to the URL every batchInterval, with the given timeouts and
// retries. shutdownNow stops the workers and makes one last attempt to post what is still queued.
package com.ebay.monstor.ump;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.prometheus.client.Collector;
import io.prometheus.client.CounterMetricFamily;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BufferedUMPEventDispatcher implements UMPEventDispatcher {
    private static final Logger log = LoggerFactory.getLogger(BufferedUMPEventDispatcher.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final int MAX_BATCH = 100;

    private final Builder config;
    private final BlockingQueue<UMPEvent> queue;
    private final ScheduledExecutorService workers;
    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();

    private BufferedUMPEventDispatcher(Builder builder) {
        this.config = builder;
        this.queue = new ArrayBlockingQueue<>(Math.max(builder.eventQueueSize, 1));
        this.workers = Executors.newScheduledThreadPool(Math.max(builder.workerThreadCount, 1), r -> {
            Thread t = new Thread(r, "ump-dispatcher");
            t.setDaemon(true);
            return t;
        });
        long interval = Math.max(builder.batchIntervalMillis, 1);
        for (int i = 0; i < Math.max(builder.workerThreadCount, 1); i++) {
            workers.scheduleWithFixedDelay(this::postQueued, interval, interval, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void sendEvent(UMPEvent event) {
        if (!queue.offer(event)) {
            dropped.incrementAndGet();
        }
    }

    @Override
    public Collector getMetricsCollector() {
        return new Collector() {
            @Override
            public List<MetricFamilySamples> collect() {
                List<MetricFamilySamples> samples = new ArrayList<>();
                samples.add(new CounterMetricFamily("ump_events_sent", "UMP events posted", sent.get()));
                samples.add(new CounterMetricFamily("ump_events_dropped", "UMP events dropped on a full queue", dropped.get()));
                samples.add(new CounterMetricFamily("ump_events_failed", "UMP events whose post failed", failed.get()));
                return samples;
            }
        };
    }

    public void shutdownNow() {
        workers.shutdownNow();
        postQueued();
    }

    private void postQueued() {
        List<UMPEvent> batch = new ArrayList<>();
        while (queue.drainTo(batch, MAX_BATCH) > 0) {
            post(batch);
            batch = new ArrayList<>();
        }
    }

    private void post(List<UMPEvent> batch) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("namespace", config.namespace);
        body.put("target", config.target.name());
        body.put("consumerId", config.consumerId);
        body.put("appName", config.appName);
        body.put("source", config.source);
        body.put("dimensions", config.dimensions);
        List<Map<String, Object>> events = new ArrayList<>();
        for (UMPEvent event : batch) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("name", event.getName());
            e.put("timestamp", event.getTimestamp());
            e.put("values", event.getValues());
            events.add(e);
        }
        body.put("events", events);
        for (int attempt = 0; attempt <= config.retries; attempt++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(config.url).openConnection();
                connection.setConnectTimeout((int) config.connectTimeoutMillis);
                connection.setReadTimeout((int) config.readTimeoutMillis);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    JSON.writeValue(out, body);
                }
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code / 100 == 2) {
                    sent.addAndGet(batch.size());
                    return;
                }
                log.warn("UMP post to {} answered {}", config.url, code);
            } catch (IOException e) {
                log.warn("UMP post to {} failed: {}", config.url, e.toString());
            }
        }
        failed.addAndGet(batch.size());
    }

    public static final class Builder {
        private final String namespace;
        private final Target target;
        private final String url;
        private final String consumerId;
        private final String appName;
        private final String source;
        private final Map<String, String> dimensions = new LinkedHashMap<>();
        private int workerThreadCount = 1;
        private int eventQueueSize = 500;
        private long batchIntervalMillis = 10000;
        private long connectTimeoutMillis = 20000;
        private long readTimeoutMillis = 20000;
        private int retries;

        public Builder(String namespace, Target target, String url, String consumerId, String appName, String source) {
            this.namespace = namespace;
            this.target = target;
            this.url = url;
            this.consumerId = consumerId;
            this.appName = appName;
            this.source = source;
        }

        public Builder dimension(String name, String value) {
            dimensions.put(name, value);
            return this;
        }

        public Builder workerThreadCount(int count) {
            this.workerThreadCount = count;
            return this;
        }

        public Builder eventQueueSize(int size) {
            this.eventQueueSize = size;
            return this;
        }

        public Builder batchInterval(long interval, TimeUnit unit) {
            this.batchIntervalMillis = unit.toMillis(interval);
            return this;
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            this.connectTimeoutMillis = unit.toMillis(timeout);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            this.readTimeoutMillis = unit.toMillis(timeout);
            return this;
        }

        public Builder retries(int retries) {
            this.retries = retries;
            return this;
        }

        public BufferedUMPEventDispatcher build() {
            return new BufferedUMPEventDispatcher(this);
        }
    }
}
