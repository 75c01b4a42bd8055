// Stand-in for the managed Fount client (com.ebay.fount.managedfountclient.ManagedFountClient): the
// datasources it was built for come from the properties file named by the system property
// fount.datasources.file (keys <name>.url and <name>.otherProps). A client built with immutable(false)
// watches the file and calls its listeners when one of those datasources changes; shutdown stops the
// watching.
package com.ebay.fount.managedfountclient;

import com.ebay.fount.fountclient.FountDatasourceConfig;
import com.ebay.fount.managedfountclient.event.FountDatasourceChangeEvent;
import com.ebay.fount.managedfountclient.event.FountDatasourceChangeListener;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ManagedFountClient {
    private static final Logger log = LoggerFactory.getLogger(ManagedFountClient.class);
    public static final String FILE_PROPERTY = "fount.datasources.file";
    private static final long WATCH_INTERVAL_MILLIS = Long.getLong("fount.watch.interval.ms", 500);

    private final List<FountDatasourceChangeListener> listeners;
    private final List<String> names;
    private final Map<String, FountDatasourceConfig> seen = new HashMap<>();
    private ScheduledExecutorService watcher;

    ManagedFountClient(ManagedFountClientBuilder builder) {
        this.listeners = List.copyOf(builder.listeners);
        this.names = List.copyOf(builder.logicalDsNames);
        if (!builder.immutable) {
            names.forEach(name -> seen.put(name, getDatasourceConfig(name)));
            watcher = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "fount-watcher");
                t.setDaemon(true);
                return t;
            });
            watcher.scheduleWithFixedDelay(this::checkForChanges, WATCH_INTERVAL_MILLIS, WATCH_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The datasource as the file holds it now, or null when the file does not name it or this client was
     * not built for it.
     */
    public FountDatasourceConfig getDatasourceConfig(String name) {
        if (!names.contains(name)) {
            return null;
        }
        Properties props = load();
        String url = props.getProperty(name + ".url");
        return url == null ? null : new FountDatasourceConfig(url, props.getProperty(name + ".otherProps"));
    }

    public void shutdown() {
        if (watcher != null) {
            watcher.shutdownNow();
        }
    }

    private void checkForChanges() {
        for (String name : names) {
            FountDatasourceConfig now = getDatasourceConfig(name);
            if (!Objects.equals(seen.put(name, now), now)) {
                for (FountDatasourceChangeListener listener : listeners) {
                    try {
                        listener.datasourceChanged(new FountDatasourceChangeEvent(name));
                    } catch (RuntimeException e) {
                        log.warn("Fount listener failed", e);
                    }
                }
            }
        }
    }

    private static Properties load() {
        Properties props = new Properties();
        String file = System.getProperty(FILE_PROPERTY);
        if (file != null) {
            try (Reader reader = Files.newBufferedReader(Paths.get(file))) {
                props.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read Fount datasources from " + file, e);
            }
        }
        return props;
    }
}
