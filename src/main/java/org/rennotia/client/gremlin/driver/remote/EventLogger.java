/*
 * Builds a single buffered UMP event dispatcher from EventsConfig and uses it to send client
 * events. The dispatcher is tagged with host, deployment and keyspace dimensions. Static factories
 * create Event objects that already carry category attributes. Callers chain attr calls and then
 * call send, which checks the enable flag and retries the dispatcher build if an earlier build
 * left it null. rebuildDispatcher builds a fresh dispatcher under a lock and shuts down the old
 * one, so dimensions computed at build time, such as the keyspace list, are refreshed only by a
 * rebuild.
 */
package org.rennotia.client.gremlin.driver.remote;

import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.context.ServerContext;
import com.ebay.monstor.ump.BufferedUMPEventDispatcher;
import com.ebay.monstor.ump.UMPEvent;
import com.ebay.monstor.ump.UMPEventDispatcher;

import io.prometheus.client.Collector;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.rennotia.client.config.EventsConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds client events and sends them through a UMP event dispatcher.
 */
final class EventLogger {

  private static final Logger log = LoggerFactory.getLogger(EventLogger.class);

  /**
   * Loaded from UMPEventsConfigBean on the first initDispatcher call and reused afterwards. send
   * reads it without a null check; that relies on the constructor having run initDispatcher, which
   * assigns it before any validation can throw.
   */
  private static volatile EventsConfig config;

  /**
   * Created during class initialization, so the constructor runs once; a failed build is only
   * logged and leaves ed null.
   */
  private static EventLogger LOGGER_INSTANCE = new EventLogger();

  /**
   * Serializes initDispatcher so that concurrent rebuilds cannot both build dispatchers and shut
   * down the same replaced one.
   */
  private final Object eventLoggerLock = new Object();

  /**
   * Null until a build succeeds; written only under eventLoggerLock but read without it by send,
   * getMetricsCollector and shutdown.
   */
  private UMPEventDispatcher ed;

  /**
   * Wraps a UMP event builder; attributes accumulate on it, and send creates the final event from
   * whatever the builder holds at that moment.
   */
  static class Event {

    /**
     * Messaging requires an incident category
     */
    enum IncidentType {
      error,
      latency,
      throughput,
      capacity,
      health,
      state
    }

    private UMPEvent.Builder eb;

    private Event(String name) {
      eb = new UMPEvent.Builder();
      // The timestamp is taken when the Event is constructed, not when it is sent.
      eb.name(name).timestamp(System.currentTimeMillis());

    }

    /**
     * A null value is logged and stored as an empty string, so the builder never receives null;
     * for example attr("keyspaceAdded", null) records keyspaceAdded as "".
     */
    Event attr(String name, String value) {
      String val = value;
      if (val == null) {
        if (log.isWarnEnabled()) {
          log.warn("Event attribute " + name + " has null value");

        }
        val = "";
      }
      eb.value(name, val);
      return this;
    }

    Event attr(String name, long value) {
      eb.value(name, value);
      return this;
    }

    Event attr(String name, double value) {
      eb.value(name, value);
      return this;
    }

    Event attr(String name, boolean value) {
      eb.value(name, value);
      return this;
    }

    void send() {

      // The enable check comes first, so a disabled config never triggers a rebuild attempt.
      if (!config.isEnable()) {
        log.warn("Event not sent as UMP events are disabled");
        return;
      }

      // Each send that finds no dispatcher runs a full init again, including config validation and
      // its logging, until one build succeeds.
      if (LOGGER_INSTANCE.getEventDispatcher() == null) {
        //the dispatcher was lazily initialized.
        //If it failed when LOGGER_INSTANCE was initialized,
        //try to re-init it before sending the event
        rebuildDispatcher();
      }

      if (LOGGER_INSTANCE.getEventDispatcher() == null) {
        log.warn("EventDispatcher could not be built");
        return;
      }

      LOGGER_INSTANCE.ed.sendEvent(eb.create());

    }

    /**
     * Gives callers the underlying builder for values the attr overloads do not cover; anything
     * set here is included when send creates the event.
     */
    public UMPEvent.Builder eventBuilder() {
      return eb;
    }

    private void addDBInfoAttributes(String name, String value) {
      // Names are trimmed and lower-cased before matching, so " ShardId " is stored as "shardid";
      // any name outside the four listed ones is dropped without a log.
      final String attrName = name.trim().toLowerCase();
      if (("zone".equals(attrName)) || ("shardid".equals(attrName)) || ("replicasetid".equals(attrName))
          || ("replicaid".equals(attrName))) {

        attr(attrName, value);
      }
    }

  }

  private UMPEventDispatcher getEventDispatcher() {
    return ed;
  }

  /**
   * Catching here keeps a build failure from failing class initialization; send retries the build
   * later.
   */
  private EventLogger() {
    try {
      initDispatcher();
    } catch (Exception e) {
      log.warn("Error when building event Dispatcher", e);
    }

    log.info("Instantiated EventLogger");

  }

  /**
   * If validation throws, ed is not reassigned, so an existing dispatcher keeps working.
   */
  static void rebuildDispatcher() {
    try {
      LOGGER_INSTANCE.initDispatcher();
    } catch (Exception e) {
      log.warn("Error when rebuilding event Dispatcher", e);
    }
  }

  private void initDispatcher() {
    synchronized (eventLoggerLock) {
      log.info("initDispatcher start");

      if (config == null) {
        config = UMPEventsConfigBean.getInstance();
      }

      // When disabled, the method returns without building, and any previously built dispatcher
      // stays in ed.
      if (!config.isEnable()) {
        return;
      }

      if (null == config.getTarget() || config.getTarget().isEmpty()) {
        throw new IllegalStateException("UMP target is required");
      }

      // A null URL is always rejected, but an empty one only when the target is UMP; target "X"
      // with URL "" passes this check.
      if (null == config.getUmpUrl() || (config.getTarget().equals(UMPEventDispatcher.Target.UMP.name())
          && config.getUmpUrl().isEmpty())) {
        throw new IllegalStateException("UMP url is required");
      }

      if (null == config.getUmpNamespace() || config.getUmpNamespace().isEmpty()) {
        throw new IllegalStateException("UMP namespace is required");
      }

      if (null == config.getUmpConsumerId() || config.getUmpConsumerId().isEmpty()) {
        throw new IllegalStateException("UMP consumer ID is required");
      }

      if (null == config.getAppName() || config.getAppName().isEmpty()) {
        throw new IllegalStateException("application name should be provided to identify UMP event source");
      }

      // The hostname comes from HOSTNAME, then WRAPPER_HOST_NAME, then the local host lookup; if
      // all three fail, host stays null and the host dimension is "".
      String host = System.getenv("HOSTNAME");

      if (null == host) {
        host = System.getenv("WRAPPER_HOST_NAME");
      }

      try {
        if (null == host) {
          host = InetAddress.getLocalHost().getHostName();
        }
      } catch (UnknownHostException e) {
        log.info("Hostname not available for event dispatcher init", e);
      }

      UMPEventDispatcher.Target target = UMPEventDispatcher.Target.UMP;

      // target is verified beforehand for non null and non empty string value
      try {
        // valueOf is case-sensitive and must match a constant name exactly; any mismatch keeps the
        // UMP default set above.
        target = UMPEventDispatcher.Target.valueOf(config.getTarget());
      } catch (Exception e) {
        log.warn("Event target {} could not be found, has been set to UMP", config.getTarget());
      }

      BufferedUMPEventDispatcher.Builder builder =
          new BufferedUMPEventDispatcher.Builder(config.getUmpNamespace(), target,
              config.getUmpUrl(), config.getUmpConsumerId(), config.getAppName(),
              "rennotia_client_app").dimension("rennotia", "true")
              .dimension("env", AppBuildConfig.getInstance().getPoolType())
              .dimension("colo", ServerContext.getDnsRegion())
              .dimension("pool", AppBuildConfig.getInstance().getCalPoolName())
              .dimension("host", null == host ? "" : host)
              .dimension("version", RennoTiaClientCompStatus.getClientVersion());


      // The keyspace names are sorted and comma-joined, so {"b","a"} becomes "a,b". The value is a
      // snapshot taken at build time, and the dimension is omitted entirely when no statistics
      // exist.
      if (!RennoTiaClientStatistics.INSTANCE.getAllStatistics().isEmpty()) {
        final List<String> keyspaces =
            new ArrayList<>(RennoTiaClientStatistics.INSTANCE.getAllStatistics().keySet());
        Collections.sort(keyspaces);

        final String keyspaceDimensionValue = StringUtils.join(keyspaces, ',');
        log.info("Dimension keyspace={}", keyspaceDimensionValue);

        builder.dimension("keyspace", keyspaceDimensionValue);
      } else {
        log.info("No keyspace to report about");
      }

      // Interval and timeout values from the config are taken as milliseconds. The replaced
      // dispatcher is shut down, which posts what it still holds.
      UMPEventDispatcher replaced = ed;
      // The new dispatcher is assigned before the old one is shut down, so a concurrent send finds
      // a non-null dispatcher throughout the swap.
      ed = builder.workerThreadCount(config.getWorkerThreadCount())
          .eventQueueSize(config.getEventQueueSize())
          .batchInterval(config.getBatchInterval(), TimeUnit.MILLISECONDS)
          .connectTimeout(config.getConnectTimeout(), TimeUnit.MILLISECONDS)
          .readTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS).retries(config.getRetries())
          .build();
      // The cast holds because this method only ever builds BufferedUMPEventDispatcher instances.
      if (null != replaced) {
        ((BufferedUMPEventDispatcher) replaced).shutdownNow();
      }

      log.info("initDispatcher end");
    }
  }

  /**
   * Creates {@link Event} for error.
   **/
  static Event errorEvent() {
    return createEvent("RennoTiaClientError", Event.IncidentType.error);
  }

  /**
   * Create {@link Event} for flush all.
   */
  static Event flushAllEvent() {
    return createEvent("FlushAllConnections", Event.IncidentType.state);
  }

  /**
   * Create {@link Event} for flush.
   */
  static Event flushConnectionEvent() {
    return createEvent("FlushConnection", Event.IncidentType.state);
  }

  /**
   * Create {@link Event} for create connection.
   */
  static Event createConnectionEvent() {
    return createEvent("CreateConnection", Event.IncidentType.state);
  }

  /**
   * Creates {@link Event} for health check failed.
   */
  static Event healthCheckFailedEvent() {
    return createEvent("HealthCheckFailed",
        Event.IncidentType.health);
  }

  /**
   * Creates {@link Event} for handshake failed.
   */
  static Event handshakeFailedEvent() {
    return createEvent("HandshakeFailed", Event.IncidentType.health);
  }

  /**
   * Creates {@link Event} for keyspace added.
   */
  static Event keyspaceAddedEvent(String keyspace) {
    Event event = createEvent("KeyspaceAdded", Event.IncidentType.state);
    // A null keyspace is stored as "" by attr.
    event.attr("keyspaceAdded", keyspace);
    return event;
  }

  /**
   * Creates {@link Event} for Failover.
   */
  static Event failoverEvent() {
    return createEvent("FailoverDC", Event.IncidentType.health);

  }

  /**
   * Creates {@link Event} for service connections unavailable.
   */
  static Event serviceConnectionsUnavailableEvent() {
    return createEvent("ServiceConnectionsUnavailable", Event.IncidentType.health);
  }

  /**
   * Create {@link Event} for Service is blacklisted.
   */
  static Event addServiceToBlacklist() {
    return createEvent("AddServiceToBlacklist", Event.IncidentType.state);
  }

  /**
   * Create {@link Event} for remove Service from blacklist.
   */
  static Event removeServiceFromBlacklist() {
    return createEvent("RemoveServiceFromBlacklist", Event.IncidentType.state);
  }

  private static Event createEvent(String name, Event.IncidentType type) {
    // Every factory event carries the same three category attributes; for example,
    // healthCheckFailedEvent yields incident_category "health" and failoverEvent also yields
    // "health".
    Event event = new Event(name);
    event.attr("event_category", "app_event");
    event.attr("incident_category", type.name());
    event.attr("component_category", "rennotia_client");
    return event;
  }

  static Collector getMetricsCollector() {
    // Returns null while no dispatcher has been built, so callers must handle a missing collector.
    if (LOGGER_INSTANCE.ed == null) {
      return null;
    }
    return LOGGER_INSTANCE.ed.getMetricsCollector();
  }

  static void shutdown() {
    // Does nothing if no dispatcher was ever built.
    if (null != LOGGER_INSTANCE.ed) {
      ((BufferedUMPEventDispatcher) LOGGER_INSTANCE.ed).shutdownNow();
    }
  }
}
