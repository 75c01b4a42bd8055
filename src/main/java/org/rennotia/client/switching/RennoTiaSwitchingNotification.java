/*
 * Polls a REST endpoint on one scheduled thread every 20 seconds for the data center switching
 * mode and tells registered listeners when the mode changes. Each poll asks the main host first,
 * and the failover host only if the main host gives no state, with up to three attempts per host.
 * A status of MultiDC or SingleDC becomes a SwitchingState. The latest state sits in a volatile
 * field that any thread can read, and after a change polling pauses for
 * minTimeToCheckAfterStateChangedInMs. start begins polling and stop shuts the executor down.
 */
package org.rennotia.client.switching;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.rennotia.client.config.RennoTiaConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notify registered listeners about switching state change
 */
public class RennoTiaSwitchingNotification {
    private static final Logger log = LoggerFactory.getLogger(RennoTiaSwitchingNotification.class);

    /**
     * Copy-on-write, so register and unregister can run on any thread while the polling thread
     * iterates the list without locking.
     */
    private final List<RennoTiaSwitchingListener> listeners;
    /**
     * A single thread means poll runs never overlap, and lastUpdateTime is written only on that
     * thread.
     */
    private final ScheduledExecutorService executorService;
    private final RennoTiaConfig config;
    private final int MAX_RETRY = 3;

    /**
     * Min time between fetching svc_switching after a state change
     * This allows to limit the number of calls during switching process
     */
    private long minTimeToCheckAfterStateChangedInMs = 300000;
    private final long checkStateFrequencyInMs = 20000;
    /**
     * Starts as Unknown, which turns off the post-change pause, so polls keep fetching until a
     * state is first obtained.
     */
    private volatile SwitchingState currSwitchingState;
    /**
     * Epoch milliseconds of the last mode change; stays 0 until the first change.
     */
    private long lastUpdateTime;

    public RennoTiaSwitchingNotification(RennoTiaConfig config) {
        listeners = new CopyOnWriteArrayList<>();
        executorService = Executors.newScheduledThreadPool(1);
        this.config = config;
        currSwitchingState = SwitchingState.builder().mode(SwitchingState.Mode.Unknown).build();
    }

    public void register(RennoTiaSwitchingListener listener) {
        listeners.add(listener);
    }

    public void unregister(RennoTiaSwitchingListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        log.info("RennoTiaSwitchingNotification started");
        // The first run starts at once and later runs are scheduled every checkStateFrequencyInMs.
        // A run that overruns delays the next run rather than running alongside it.
        executorService.scheduleAtFixedRate(() -> {

            // Example with the defaults: after a change at t=0, the polls at 20 s through 280 s
            // return here, and the poll at about 300 s fetches again.
            if (currSwitchingState.getMode() != SwitchingState.Mode.Unknown
                    && (System.currentTimeMillis() - lastUpdateTime) < minTimeToCheckAfterStateChangedInMs) {
                if (log.isDebugEnabled()) {
                    log.debug("State was recently changed. Skip fetching new state. Current state {}", currSwitchingState.getMode());
                }
                return;
            }

            // Null here covers all attempts failing, a missing status and an unrecognised status.
            SwitchingState state = getSwitchingState(config.getServiceHost());
            if (state == null) {
                // Try failover host
                if (log.isDebugEnabled()) {
                    log.debug("Cannot fetch new state from the main service host. Going to try fetching it from the failover host.");
                }
                state = getSwitchingState(config.getFailoverServiceHost());
            }
            // With no state from either host, the current state and lastUpdateTime stay as they
            // were.
            if (state == null) {
                log.warn("Cannot fetch the switching state from both service endpoints.");
                return;
            }
            // SwitchingState equality compares only the mode, so listeners are told of mode
            // changes, not of every poll.
            if (!currSwitchingState.equals(state)) {
                if (log.isDebugEnabled()) {
                    log.debug("Switching state changed.");
                }
                // State and time are set before listeners run, so a listener calling
                // getCurrSwitchingState already sees the new value.
                currSwitchingState = state;
                lastUpdateTime = System.currentTimeMillis();
                // Effectively final copy so the lambda can capture it. A listener that throws is
                // logged, so the others are still told and polling goes on.
                SwitchingState switchingState = state;
                listeners.forEach(listener -> {
                    try {
                        listener.onChange(switchingState);
                    } catch (RuntimeException e) {
                        log.error("Switching listener failed", e);
                    }
                });
            }
        }, 0, checkStateFrequencyInMs, TimeUnit.MILLISECONDS);
    }

    private SwitchingState getSwitchingState(final String host) {
        int retry = 0;
        // The post-increment allows three attempts: retry is 0, 1 and 2 when checked, and the
        // check fails at 3. A recognised or unrecognised status returns at once. Failures and a
        // missing status sleep 50 ms and loop again, including after the third attempt.
        while (retry++ < MAX_RETRY) {
            try {
                // Execute a GET REST call to service
                // example for a service running on http at localhost:8080: http://localhost:8080/svc_switching

                String strProtocol = "http" + (config.isSSLEnabled() ? "s" : "");
                // The scheme is https when SSL is enabled, otherwise http, with the configured
                // port and the fixed path.
                URL url = new URL(strProtocol, host, config.getServicePort(), "/svc_switching");
                if (log.isDebugEnabled()) {
                    log.debug("Attempting connect to {}", url);
                }
                URLConnection connection = url.openConnection();
                // These timeouts bound each attempt, so one host can hold the polling thread for
                // about three times their sum plus the sleeps.
                connection.setConnectTimeout(config.getRestConnectTimeout());
                connection.setReadTimeout(config.getRestReadTimeout());

                // Read the output from the server
                BufferedReader reader = null;
                StringBuilder response = new StringBuilder(150);
                try {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"), 4096);
                    String strLine;
    
                    // Lines are joined without separators. JSON treats newlines as whitespace, so
                    // parsing is unaffected.
                    while((strLine = reader.readLine()) != null) {
                        response.append(strLine);
                    }
    
                } finally {
                    // The finally block runs even when reading throws. The IOException then
                    // reaches the outer catch and the loop tries again. The disconnect cast below
                    // follows the same SSL flag as the chosen scheme.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ex) {
                            log.debug("Reader close failed", ex);
                        }
                    }
                    // Disconnect the connection to the server
                    if (config.isSSLEnabled()) {
                        ((HttpsURLConnection) connection).disconnect();
                    } else {
                        ((HttpURLConnection) connection).disconnect();
                    }
                }
    
                String responseStr = response.toString();
                if (log.isDebugEnabled()) {
                    log.debug("Response from {} : {}", url, responseStr);
                }
    
                // parse state
                try {
                    // Expects an object under SwitchingNotification. A missing key or a body that
                    // is not JSON throws JSONException, which is logged before the next attempt.
                    JSONObject obj = new JSONObject(responseStr).getJSONObject("SwitchingNotification");
                    // Without a status field, the attempt counts as failed and the loop retries.
                    if (obj.has("status")) {
                        String status = obj.getString("status");
                        switch (status) {
                            case "MultiDC":
                                return SwitchingState.builder().mode(SwitchingState.Mode.MultiDC).build();
                            case "SingleDC":
                                return SwitchingState.builder().mode(SwitchingState.Mode.SingleDC).build();
                            default:
                                // An unrecognised status returns null without further attempts, so
                                // start() moves on to the failover host.
                                return null; // unknown state
                        }
                    }
                } catch (JSONException e) {
                    log.error("Cannot convert response to JSON object", e);
                }

            } catch (IOException e) {
                log.error("Failed to execute http request to /svc_switching", e);
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void stop() {
        // Prevents further runs while a run in progress finishes, then waits up to 10 s for it.
        executorService.shutdown();
        boolean success = false;

        try {
            success = executorService.awaitTermination(10000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log.warn("RennoTiaSwitchingNotification await termination interrupted.");
        }

        // success is false after a timeout or an interrupt.
        if (!success) {
            log.warn("RennoTiaSwitchingNotification did not stop gracefully.");
        }
    }

    public void setMinTimeToCheckAfterStateChangedInMs(final long minTimeToCheckAfterStateChangedInMs) {
        this.minTimeToCheckAfterStateChangedInMs = minTimeToCheckAfterStateChangedInMs;
    }

    public SwitchingState getCurrSwitchingState() {
        return currSwitchingState;
    }
}
