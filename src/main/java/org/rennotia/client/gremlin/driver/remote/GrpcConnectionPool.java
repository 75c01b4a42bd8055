/*
 * Keeps a round-robin pool of gRPC channels to graph service hosts. The hosts come from an HTTP
 * handshake that also returns flush, TTL, error-window, blacklist and timeout settings. A static
 * holder owns the current pool, and a global flush swaps in a new pool before shutting the old one
 * down. Request paths call getConnectionStub, which lazily fills the pool through connect, hands
 * out a READY stub by rotation or by affinity handle, and queues health checks and flushes for
 * stubs that are not ready or have crossed their limits. Health checks, flushes and background
 * fills run on three small daemon thread pools, and m_StubLock guards the stub list, stub map and
 * in-flight flush markers they share. A flush either connects to another host and removes the old
 * stub, or resets the old stub in place when TTL was its only cause and no new connection was
 * made.
 */
package org.rennotia.client.gremlin.driver.remote;

import com.ebay.kernel.context.AppBuildConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.SettableFuture;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ConnectivityState;
import io.grpc.Deadline;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.StreamObserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;

import org.graphstore.service.v1.graphservice.HealthCheckRequestP;
import org.graphstore.service.v1.graphservice.HealthCheckResponseP;
import org.graphstore.service.v1.graphservice.RennoTiaServiceGrpc;
import org.rennotia.client.config.RennoTiaConfig;
import org.rennotia.client.config.RennoTiaConfigManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pool of connections established over GRPC.  Instances of this class provide methods as follows:
 * <ul>
 *     <li>Rapid access to connection stubs that can be used in gremlin requests.</li>
 *     <li>Initiation of pool warming with configured endpoints/port and connection properties.</li>
 *     <li>Marks stubs unavailable when health calls fail, and tracks transport errors and general errors per stub.</li>
 *     <li>Manages the handshake with endpoints for each stub establishment, to determine the service properties</li>
 *     <li>Flushes and reconnects stubs that are marked unavailable, that exceed their error limits or TTL, or that the service asks to flush</li>
 *
 * </ul>
 */
final class GrpcConnectionPool
{
    /**
     * Holds the live pool in a static field, so the pool is built when this holder class is first
     * used. Callers reach it through getPool, so after a flush they pick up the replacement rather
     * than a stale reference.
     */
    private static class GrpcConnectionManager
    {
        /**
         * Marked volatile so a thread calling getPool after a flush sees the replacement pool. The
         * constructor connects at once, so creating a pool can block on the handshake and on
         * health checks.
         */
        private volatile static GrpcConnectionPool m_pool = new GrpcConnectionPool();
        
        /**
         * Publishes the new pool before shutting down the old one, so requests that arrive during
         * shutdown get fresh stubs. The old pool's graceful shutdown pauses 500 ms per stub, and
         * any failure there is logged rather than thrown.
         */
        static void flush()
        {
            RennoTiaClientStatistics.INSTANCE.countFlush();
            EventLogger.flushAllEvent().send();
            GrpcConnectionPool old = m_pool;
            m_pool = new GrpcConnectionPool();
            try
            {
                old.shutdown();
            }
            catch (Exception e)
            {
                log.error("Error when flushing client", e);
            }
        }
    }

    private static final Logger log = LoggerFactory.getLogger(GrpcConnectionPool.class);
    /**
     * Response header that, when its value is "true" in any letter case, makes the interceptor
     * built in createNewConnection flush the stub whose channel received it.
     */
    private static final Metadata.Key<String> flushKey = Metadata.Key.of("rennotia-flush-connection", Metadata.ASCII_STRING_MARSHALLER);

    // cache the version
    private static final String CLIENT_VERSION = RennoTiaClientCompStatus.getClientVersion();

    /**
     * Sent as the environment query parameter of the handshake. Production is checked first, then
     * pre-production, and anything else reports NonProd.
     */
    private static final String ENVIRONMENT;
    static 
    {
        String strEnv = "NonProd";
        if (AppBuildConfig.getInstance().isProduction())
        {
            strEnv = "Production";
        }
        else if (AppBuildConfig.getInstance().isPreProd())
        {
            strEnv = "Pre-Production";
        }
        
        ENVIRONMENT = strEnv;
    }

    /**
     * Used both to issue health checks and, compared by full method name, to keep health-check
     * responses out of flush-header handling.
     */
    private static final MethodDescriptor<HealthCheckRequestP, HealthCheckResponseP> HEALTH_CHECK_METHOD = RennoTiaServiceGrpc.getHealthCheckMethod();
    /**
     * Fallback in milliseconds for how long a stub may stay unavailable before shouldFlush flushes
     * it. It applies when the handshake sends no positive timetoflush.
     */
    private static final long DEFAULT_TIME_TO_FLUSH = 15000;
    /**
     * Flush cause for an expired TTL. flush compares the trimmed cause string against it exactly,
     * so it only changes the outcome when TTL is the sole cause.
     */
    private static final String TTL_EXPIRY = "ttlExpiry";
    /**
     * Cause passed along when the service asks for a flush through the response header.
     */
    private static final String FORCED_FLUSH = "flush_header_recd";
    /**
     * Capacity of each executor's work queue. Under the default rejection policy, submitting to a
     * full queue while all threads are busy throws RejectedExecutionException.
     */
    private static final int MAX_QUEUE_SIZE = 100;

    /**
     * Per-request-class timeouts filled from the handshake's timeouts node. getTimeoutForRequest
     * turns a missing entry into 0.
     */
    private static final ConcurrentHashMap<Class<?>, Long> TIMEOUTS = new ConcurrentHashMap<>();

    /**
     * Hosts, without port, that shouldFlush flagged for transport or disproportionate errors.
     * createNewConnection refuses to connect to them. The field is static and shared by all pools,
     * so the blacklist survives a global flush.
     */
    private static final ConnectionCache CONNECTION_BLACK_LIST = new ConnectionCache();

    /**
     * Share of the expected pool size that may sit on the blacklist. For example, 0.4 with 10
     * hosts allows 4 entries.
     */
    private static final double DEFAULT_BLACKLIST_PERCENT = 0.4;

    /**
     * Runs stub flushes. A ThreadPoolExecutor adds threads beyond its core of one only once the
     * 100-slot queue is full, so flushes normally run one at a time. The threads are daemons, so
     * they do not keep the JVM alive.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(1, 3, 20, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(MAX_QUEUE_SIZE), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r)
        {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Runs the health checks that markIfUnavailable queues. It has the same single-core,
     * queue-first growth and daemon threads as the flush executor.
     */
    private static final ThreadPoolExecutor HBCHECK_EXECUTOR = new ThreadPoolExecutor(1, 3, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(MAX_QUEUE_SIZE), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r)
        {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Runs the background pool fills that connect starts. It uses up to two threads, and each fill
     * is serialised on the pool monitor inside createNewConnections.
     */
    private static final ThreadPoolExecutor CONNCREATE_EXECUTOR = new ThreadPoolExecutor(1, 2, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(MAX_QUEUE_SIZE), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r)
        {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Sliding window of general errors across every stub, sized by ConnectInfo to host count times
     * the general error window. shouldFlush divides its count by the expected pool size to get a
     * per-stub average. It is volatile because ConnectInfo may replace it while stubs are reading
     * it.
     */
    private static volatile CountWindow TOTAL_ERROR_COUNT = new CountWindow(0);

    /**
     * Maps a stub handle such as "h1:9000 (3)" to its stub, for affinity lookups and for flush. It
     * is kept in step with m_stubs under m_StubLock.
     */
    private Map<String, Stub> m_stubmap = new HashMap<>();
    /**
     * Rotation order used by getConnectionStub. It is read and changed only under m_StubLock.
     */
    private List<Stub> m_stubs = new ArrayList<>();
    /**
     * Number of live stubs per "host:port". createNewConnection refuses another connection to an
     * address whose count is at least 1, and removeStub drops the key when the last stub for that
     * address goes.
     */
    private Map<String, AtomicInteger> m_mapConnections = new ConcurrentHashMap<>();
    /**
     * Next rotation index, guarded by m_StubLock. After removals it can exceed the list size, and
     * getConnectionStub detects and corrects that.
     */
    private int m_nStubIdx;

    /**
     * Guards m_stubs, m_stubmap, m_nStubIdx and m_flushing. It is a separate monitor from the pool
     * instance that createNewConnections synchronises on.
     */
    private final Object m_StubLock = new Object();
    /**
     * Shared counter appended to each handle. Two connections to the same host:port therefore get
     * distinct handles, and a flush targets just one of them.
     */
    private static final AtomicInteger m_label = new AtomicInteger();
    /**
     * Cleared by shutdown, so that connect stops adding stubs to a retired pool.
     */
    private volatile boolean m_bIsActive = true;
    /**
     * Set while createNewConnections runs. connect reads it to choose between a blocking fill, a
     * background fill, or doing nothing.
     */
    private volatile boolean m_bIsConnecting;
    /**
     * Health-check timeout in milliseconds. It is static, so a handshake made by any pool updates
     * it, and ConnectInfo replaces it only with a positive value.
     */
    private static volatile long m_lHealthCheckTimeout = 1000;
    /**
     * Host count from the last handshake. connect and the fill loops stop once the pool holds this
     * many stubs. It stays 1 until the first handshake.
     */
    private static volatile int m_nExpectedPoolSize = 1;
    /**
     * Stub handles with a flush in progress. flush ignores repeat requests for a handle until its
     * worker removes the entry in its finally block.
     */
    private final Map<String, AtomicBoolean> m_flushing = new HashMap<>();

    /**
     * Static, and rewritten by each handshake that carries it. Values of zero or less fall back to
     * the default.
     */
    private static double BLACKLIST_PERCENT = DEFAULT_BLACKLIST_PERCENT;
    /**
     * Host:port entries that have a health check queued or running. It has its own monitor, and it
     * is keyed by host:port rather than by handle.
     */
    private final Map<String, AtomicBoolean> m_hbChecking = new HashMap<>();
    /**
     * Foreground time budget in milliseconds for fillConnectionPool, counted from before the
     * handshake. Background fills ignore it.
     */
    private static final int connectTimeoutInMilliseconds = 5000;
    /**
     * Keyspace reported with the forced-flush statistics.
     */
    private volatile static String keyspace = null;
    
    /**
     * Stores the keyspace once. After a non-null value is stored, later calls are ignored. A null
     * argument leaves the field open for the next call.
     */
    public static void setKeyspace(String keyspaceName)
    {
    	if (keyspace == null) keyspace = keyspaceName;
    }

    /**
     * Clears host-connection statistics before connecting, because the new pool replaces any
     * earlier one. A failed connect is logged and swallowed, so the pool is still built, possibly
     * empty, and getConnectionStub retries connect on each request.
     */
    private GrpcConnectionPool()
    {
        try
        {
            RennoTiaClientStatistics.INSTANCE.removeAllHostConnections();
            connect();
        }
        catch (Throwable e)
        {
            log.error("Error connecting to RennoTiaServiceFactory REST API", e);
        }
    }

    /**
     * Shuts each stub down gracefully while holding m_StubLock, pausing 500 ms per stub before
     * closing its channel, so pool lookups wait meanwhile. m_bIsActive is cleared afterwards, so
     * connect adds nothing more. The stubs stay in the list and the map.
     */
    void shutdown() throws InterruptedException
    {
        log.debug("Starting shutdown for RennoTiaClient channels");
        synchronized (m_StubLock)
        {
            for (Stub stub : m_stubs)
            {
                stub.shutdown(false);
            }
        }
        m_bIsActive = false;
        log.debug("Shutdown complete");
    }

    /**
     * Returns the timeout the last handshake stored for this request class, or 0 when none was
     * stored.
     */
    long getTimeoutForRequest(Class<?> clazz)
    {
        Long timeout = TIMEOUTS.get(clazz);
        return timeout != null ? timeout : 0;
    }

    /**
     * Counts the stubs in rotation, whether or not their channels are READY.
     */
    int getConnectionCount()
    {
        synchronized (m_StubLock)
        {
            return m_stubs.size();
        }
    }

    static GrpcConnectionPool getPool()
    {
        return GrpcConnectionManager.m_pool;
    }

    /**
     * Replaces the pool for the whole process. The next getPool returns a new pool, which
     * reconnects through a fresh handshake. The static blacklist and settings carry over.
     */
    static void flush()
    {
        GrpcConnectionManager.flush();
    }

    /**
     * Affinity lookup that falls back to round-robin selection when the handle is unknown, for
     * example after its stub was flushed.
     */
    Stub getConnectionStub(String strAffinityHandle) throws RennoTiaClientException
    {
        return getConnectionStub(strAffinityHandle, true);
    }

    /**
     * With bGetNextOnMiss false, a miss returns null instead of another stub. A hit is returned
     * without checking its channel state or its availability.
     */
    Stub getConnectionStub(String strAffinityHandle, boolean bGetNextOnMiss) throws RennoTiaClientException
    {
        Stub stub;
        synchronized (m_StubLock)
        {
            stub = m_stubmap.get(strAffinityHandle);
        }
        if (stub == null && bGetNextOnMiss)
        {
            return getConnectionStub();
        }
        return stub;
    }

    /**
     * Queues a background health check for the stub behind a handle, and marks the stub
     * unavailable if the check fails. shouldFlush can then flush it once it has been unavailable
     * longer than its time-to-flush. The method returns quietly when the handle is unknown, the
     * stub is already unavailable, a flush is in progress, or a check is already queued for its
     * host:port.
     */
    void markIfUnavailable(final String strAffinityHandle)
    {
        Stub stub;
        synchronized (m_StubLock)
        {
            stub = m_stubmap.get(strAffinityHandle);
        }
        if (stub == null)
        {
            return;
        }

        final String strHostEntry = stub.getHostEntry();
        if (stub.isUnavailable())
        {
            if (log.isDebugEnabled())
            {
                log.debug("Health check abandoned for {} as it is already marked unavailable", strHostEntry);
            }
            return;
        }

        // A non-null entry means flush has accepted this handle and its worker has not finished
        // yet.
        AtomicBoolean isBeingFlushed;
        synchronized (m_StubLock)
        {
            isBeingFlushed = m_flushing.get(strAffinityHandle);
        }
        if (null != isBeingFlushed)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Health check abandoned for {} as it is already being flushed", strHostEntry);
            }
            return;
        }

        // The marker is put when the check is queued, so requests that see the same stub before
        // it runs queue no second check.
        final AtomicBoolean isHbBeingChecked = new AtomicBoolean();
        AtomicBoolean isHbQueued;
        synchronized (m_hbChecking)
        {
            // putIfAbsent returns the existing marker when another check holds the slot, so one
            // caller per host:port wins.
            isHbQueued = m_hbChecking.putIfAbsent(strHostEntry, isHbBeingChecked);
        }
        if (null != isHbQueued)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Health check abandoned for {} as it is already being checked", strHostEntry);
            }
            return;
        }

        if (log.isDebugEnabled())
        {
            log.debug("Health check queued for {}", strHostEntry);
        }

        try
        {
            // execute can throw when the queue is full. The catch below then frees the marker, so
            // a later call can try again.
            HBCHECK_EXECUTOR.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("Health check initiated for {}", strHostEntry);
                        }

                        // A false result and a thrown exception both end the check. Only a false
                        // result marks the stub; an exception, such as the marked-down error, is
                        // just logged.
                        if (!isAvailable(stub))
                        {
                            if (log.isWarnEnabled())
                            {
                                log.warn("Marking unavailable {} as health check failed", strAffinityHandle);
                            }
                            // The time is stamped only on the first change to unavailable, which
                            // starts the time-to-flush clock.
                            stub.markUnavailable();
                        }
                    }
                    catch (Exception e)
                    {
                        log.warn("Error when verifying health of connection", e);
                    }
                    finally
                    {
                        // The marker is removed even on failure, so a later call can check this
                        // host:port again. Only this check's own marker is removed.
                        synchronized (m_hbChecking)
                        {
                            m_hbChecking.remove(strHostEntry, isHbBeingChecked);
                        }
                    }
                }
            });
        }
        catch (Exception e)
        {
            synchronized (m_hbChecking)
            {
                m_hbChecking.remove(strHostEntry, isHbBeingChecked);
            }
            log.warn("Error when executing HBCHECK_EXECUTOR", e);
        }
    }

    /**
     * Takes a stub out of rotation, updates the per-address connection counts and statistics,
     * emits a flush event, then shuts the channel down gracefully. If the handle was already gone,
     * the event is still sent, without a cause attribute.
     */
    private void removeStub(String strAffinityHandle, String flushCause)
    {
        Stub stub;
        synchronized (m_StubLock)
        {
            stub = m_stubmap.remove(strAffinityHandle);
            if (stub != null)
            {
                m_stubs.remove(stub);
            }
        }
        // Handle "h1:9000 (7)" gives the host entry "h1:9000". The host used below is the text
        // before the first colon, here "h1".
        String hostEntry = Stub.getHostEntry(strAffinityHandle);
        if (m_mapConnections.containsKey(hostEntry))
        {
            // A count of 2 or more is decremented. A count of 1 removes the key, so
            // createNewConnection may connect to this address again.
            if (m_mapConnections.get(hostEntry).get() >= 2)
            {
                m_mapConnections.get(hostEntry).decrementAndGet();
            }
            else
            {
                m_mapConnections.remove(hostEntry);
                RennoTiaClientStatistics.INSTANCE.removeHostConnection(hostEntry.substring(0, hostEntry.indexOf(':')));
            }
        }

        EventLogger.Event flushEvent = EventLogger.flushConnectionEvent().attr("service", hostEntry.substring(0, hostEntry.indexOf(':')));
        if (stub != null)
        {
            flushEvent.attr("cause", flushCause);
        }
        flushEvent.send();
        
        if (stub != null)
        {
            // Runs outside m_StubLock, because graceful shutdown sleeps 500 ms.
            stub.shutdown(false);
        }
    }

    /**
     * Schedules replacement of one stub. Under m_StubLock it returns if the handle is not in the
     * pool or is already being flushed; otherwise it records a fresh marker. The executor task
     * then tries to connect to another host, first from the primary endpoint and then from the
     * failover endpoint. Finally it removes the old stub or resets it in place.
     */
    void flush(final String strAffinityHandle, final String flushCause)
    {
        synchronized (m_StubLock)
        {
            if(!m_stubmap.containsKey(strAffinityHandle))
            {
                return;
            }
            AtomicBoolean boolFlushing = m_flushing.get(strAffinityHandle);
            if (boolFlushing != null)
            {
                return;
            }
            m_flushing.put(strAffinityHandle,new AtomicBoolean());
        }

        // Runs off the request thread, since the handshake and the health checks of new channels
        // can take seconds.
        EXECUTOR.execute(() -> {

            if (log.isDebugEnabled())
            {
                log.debug("Initiating flush procedure for stub handle {}", strAffinityHandle);
            }

            AtomicBoolean boolFlushing;
            synchronized (m_StubLock)
            {
                boolFlushing = m_flushing.get(strAffinityHandle);
            }
            if(boolFlushing == null)
            {
                if(log.isWarnEnabled())
                {
                    log.warn("Got a null value of boolFlushing for {}", strAffinityHandle);
                }
                return;
            }

            // compareAndSet lets one task act on this marker. The entry is removed in the finally
            // block, so later flushes of the same handle can run.
            if (boolFlushing.compareAndSet(false, true))
            {
                // newConnectionCreated decides between removing and resetting the old stub.
                // reuseOldConnection is set when a TTL-only flush finds the old address still
                // offered.
                boolean newConnectionCreated = false;
                boolean reuseOldConnection = false;
                try
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Attempt to create a new stub to replace {}", strAffinityHandle);
                    }

                    String oldHostEntry = Stub.getHostEntry(strAffinityHandle);
                    RennoTiaClientConfigBean bean = RennoTiaClientConfigBean.getInstance();
                    // Primary endpoint first, then failover. Either may be null, and a null
                    // endpoint is skipped.
                    String[] aEndpoints = new String[] {
                        bean.getServiceHost(),
                        bean.getFailoverServiceHost()
                    };

                    if (log.isDebugEnabled())
                    {
                        log.debug("Got endpoints: {}", Arrays.toString(aEndpoints));
                    }

                    // True while trying the first non-null endpoint. It tags events as local and
                    // allows handshake retries. If the primary host is null, it is still true for
                    // the failover host.
                    boolean isLocal = true;
                    for(String strHost: aEndpoints)
                    {
                        log.info("getConnectInfo to {}", strHost);
                        if (strHost != null)
                        {
                            ConnectInfo info = null;
                            // On the local endpoint, a failed handshake is retried for up to three
                            // attempts in all. On a non-local endpoint the loop breaks after one
                            // attempt, whether it succeeded or not.
                            for(int j = 0; j < 3; j++)
                            {
                                try
                                {
                                    info = getConnectInfo(strHost);
                                    RennoTiaClientStatistics.INSTANCE.newConnectEndpoint(strHost);

                                    // A successful handshake with a non-local endpoint is reported
                                    // as a failover.
                                    if (!isLocal)
                                    {
                                        sendFailoverEvent(strHost);
                                    }
                                    break;
                                }
                                catch (RennoTiaClientException e)
                                {
                                    log.warn("Error on getConnectInfo to {} on flush for stub {}",strHost,strAffinityHandle,e);
                                    EventLogger.handshakeFailedEvent().attr("host", strHost).attr("error_description", e.getError().getDescription()).send();
                                    RennoTiaClientStatistics.INSTANCE.removeConnectEndpoint();
                                }
                                if(isLocal)
                                {
                                    continue;
                                }
                                break;
                            }
                            // No handshake succeeded, so the next endpoint is tried as non-local.
                            if(null == info)
                            {
                                isLocal = false;
                                continue;
                            }
                            if(info.m_entries.isEmpty())
                            {
                                if(log.isWarnEnabled())
                                {
                                    log.warn("No service host entries found on getConnectInfo to {} on flush for stub {}",strHost,strAffinityHandle);
                                }
                                isLocal = false;
                                continue;
                            }
                            // A random order spreads replacements from many flushes across hosts,
                            // instead of each flush trying the first listed host.
                            if(info.m_entries.size() > 1)
                            {
                                Collections.shuffle(info.m_entries);
                            }

                            // Tries hosts until one connection succeeds. createNewConnection skips
                            // addresses that already have a stub and hosts on the blacklist, so
                            // the old stub's own address is refused here.
                            for(HostEntry entry : info.m_entries)
                            {
                                if(null == entry)
                                {
                                    log.warn("host entry is null!");
                                    continue;
                                }
                                try
                                {
                                    if(createNewConnection(entry))
                                    {
                                        log.info("Connection created to "+entry.getHost());
                                        RennoTiaClientStatistics.INSTANCE.addHostConnection(entry.getHost(), strHost);
                                        EventLogger.createConnectionEvent().attr("service", entry.getHost()).attr("isLocal", isLocal).send();
                                        newConnectionCreated = true;
                                    }
                                    else
                                    {
                                        if(log.isWarnEnabled())
                                        {
                                            log.warn("Connection is not created to {}",entry.getHost());
                                        }
                                    }
                                }
                                catch (RennoTiaClientException e)
                                {
                                    if(log.isWarnEnabled())
                                    {
                                        log.warn("Error on create new connection to {} on flush for stub {}",entry.getHost(),strAffinityHandle,e);
                                    }
                                }
                                if(newConnectionCreated)
                                {
                                    break;
                                }
                            }
                            if(newConnectionCreated)
                            {
                                break;
                            }
                            // No host took a new connection. On the local endpoint, a flush whose
                            // trimmed cause is exactly "ttlExpiry" checks whether the handshake
                            // still lists the old host:port. If it does, the old stub is kept with
                            // a restarted TTL instead of trying the failover endpoint. A combined
                            // cause such as "transportErrors ttlExpiry " does not match.
                            if(isLocal)
                            {
                                for(HostEntry entry : info.m_entries)
                                {
                                    if (null == entry)
                                    {
                                        log.warn("host entry is null!");
                                        continue;
                                    }
                                    String newHostEntry = entry.getHost() + ":" + entry.getRpcPort();
                                    if(flushCause.trim().equals(TTL_EXPIRY) && oldHostEntry.equals(newHostEntry))
                                    {
                                        reuseOldConnection = true;
                                        break;
                                    }
                                }
                            }
                            if(reuseOldConnection)
                            {
                                break;
                            }
                            // Any further endpoint counts as the failover one.
                            isLocal = false;
                        }
                    }
                }
                catch(Throwable e)
                {
                    log.error("Got exception during flushing {}",strAffinityHandle,e);
                }
                finally
                {
                    // The stub is reset in place when no new connection was made and TTL was the
                    // only cause, or when the old address may be reused. Otherwise it is removed,
                    // including when no replacement could be made for other causes; that leaves
                    // the pool one short until connect refills it.
                    boolean resetStub = false;

                    if (!newConnectionCreated && flushCause.trim().equals(TTL_EXPIRY))
                    {
                        if (log.isWarnEnabled())
                        {
                            log.warn("Could not create new connection on flush hence resetting stub {}", strAffinityHandle);
                        }
                        resetStub = true;
                    }

                    if(reuseOldConnection)
                    {
                        if(log.isWarnEnabled())
                        {
                            log.warn("Found old host entry from getConnectInfo. Re-use it because the flush cause is TTL expired");
                        }
                        resetStub = true;
                    }
                    
                    if (resetStub)
                    {
                        Stub stub;
                        synchronized (m_StubLock)
                        {
                            stub = m_stubmap.get(strAffinityHandle);
                        }
                        if(stub != null)
                        {
                            // reset clears the unavailable flag and the stub's own flushing flag,
                            // restarts an expired TTL, and empties the transport window.
                            stub.reset();
                        }
                        else if(log.isWarnEnabled())
                        {
                            log.warn("Got null stub for {}", strAffinityHandle);
                        }
                    }
                    else
                    {
                        if(log.isWarnEnabled())
                        {
                            log.warn("Created new connection on flush, removing stub {}", strAffinityHandle);
                        }
                        removeStub(strAffinityHandle, flushCause);
                    }

                    // Removed last, so further flush requests for this handle stay ignored until
                    // the outcome above is applied.
                    synchronized (m_StubLock)
                    {
                        m_flushing.remove(strAffinityHandle);
                    }
                }
            }
        });
    }

    /**
     * Round-robin selection. connect may first fill the pool, blocking, and it throws when no stub
     * can be made. Under m_StubLock the method tries at most one full turn starting at m_nStubIdx
     * and takes the first channel in the READY state. Each skipped candidate gets a health check
     * queued and, if its limits are crossed, a flush. When none is READY, a transport error is
     * thrown.
     */
    Stub getConnectionStub() throws RennoTiaClientException
    {
        connect();

        Stub stub = null;
        StringBuilder flushCause = new StringBuilder();

        int counter = 0;
        // If it is already locked, this thread should wait.
        synchronized (m_StubLock)
        {
            // getConnectionCount re-enters m_StubLock, which Java monitors allow on the same
            // thread.
            int nSize = this.getConnectionCount();
            while (counter++ < nSize)
            {
                // With 3 stubs and index 2, candidate 2 is tried and the index wraps to 0. If the
                // list shrank to 3 while the index was 4, the index becomes 5 and exceeds the
                // size, so both reset and candidate 0 is tried.
                int nIdx = m_nStubIdx++;
                if (m_nStubIdx == nSize)
                {
                    m_nStubIdx = 0;
                }
                if (m_nStubIdx > nSize)
                {
                    m_nStubIdx = 0;//m_stubs may have shrunk so we are out of index range, hence restart from the first stub
                    nIdx  = 0;
                }

                Stub stubCandidate = m_stubs.get(nIdx);
                // getState(true) also asks an idle channel to start connecting. An idle candidate
                // is skipped now but may be READY on a later request.
                ConnectivityState state = ((ManagedChannel)stubCandidate.getStub().getChannel()).getState(true);
                if(ConnectivityState.READY == state)
                {
                    stub = stubCandidate;
                    break;
                }
                // markIfUnavailable and flush only queue work on executors. Both re-enter
                // m_StubLock on this thread.
                markIfUnavailable(m_stubs.get(nIdx).handle);
                log.warn("{} state : {}", m_stubs.get(nIdx).getHandle(), state);

                // Each candidate's flush carries its own causes only.
                flushCause.setLength(0);
                if(stubCandidate.shouldFlush(flushCause))
                {
                    flush(stubCandidate.handle, flushCause.toString());
                }
            }
        }
        // A fresh builder keeps causes collected from skipped candidates out of the chosen stub's
        // flush.
        flushCause = new StringBuilder();
        
        // The chosen stub is returned even when it is due for a flush; its replacement happens in
        // the background.
        if (stub != null && stub.shouldFlush(flushCause))
        {
            flush(stub.getHandle(), flushCause.toString());
        }

        if (stub == null)
        {
            throw new RennoTiaClientException(RennoTiaError.ErrorKind.TRANSPORT, "No service connections available to service this request", "");
        }
        log.debug("Stub {} is picked", stub.getHostIp());
        return stub;
    }
    /**
     * Handshakes with one endpoint, then connects to its hosts in the listed order until the pool
     * reaches the expected size. In the foreground, hosts are tried only while under 5000 ms from
     * the start, a budget that includes the handshake time; background fills try every host. A
     * handshake failure is logged and ends the call with no change to the pool.
     */
    private void fillConnectionPool(String strHost, boolean isLocal, boolean isBackground)
    {
        long startTime = System.currentTimeMillis();
        ConnectInfo info;
        try
        {
            info = getConnectInfo(strHost);

            if (!isLocal)
            {
                sendFailoverEvent(strHost);
            }

            RennoTiaClientStatistics.INSTANCE.newConnectEndpoint(strHost);

        }
        catch (RennoTiaClientException ne)
        {
            if (log.isWarnEnabled())
            {
                log.warn("Error encountered on getConnectInfo to {} in fillConnectionPool", strHost, ne);
            }
            RennoTiaClientStatistics.INSTANCE.removeConnectEndpoint();
            EventLogger.handshakeFailedEvent().attr("host", strHost).attr("error_description", ne.getMessage()).send();
            return;
        }

        for(HostEntry entry : info.m_entries)
        {
            try
            {
                //do we have any connect timeout in background mode?
                if(isBackground
                        ||(System.currentTimeMillis() - startTime < connectTimeoutInMilliseconds))
                {
                    if(createNewConnection(entry))
                    {
                        RennoTiaClientStatistics.INSTANCE.addHostConnection(entry.getHost(), strHost);
                        EventLogger.createConnectionEvent().attr("service", entry.getHost()).attr("is_local", isLocal).send();
                        log.info("Connection created to {}", entry.getHost());
                    }
                    // The expected size compared here comes from the handshake just made, since
                    // ConnectInfo updates it while parsing.
                    int currentPoolSize = getConnectionCount();
                    log.debug("Expected pool size: "+ m_nExpectedPoolSize);
                    log.debug("Current pool size: "+currentPoolSize);
                    if (currentPoolSize >= m_nExpectedPoolSize)
                    {
                        break;
                    }
                }
                else
                {
                    if(log.isWarnEnabled())
                    {
                        log.warn("Timing out in fillConnectionPool");
                        log.warn("Expected pool size: {}", m_nExpectedPoolSize);
                        log.warn("Current pool size: {}", getConnectionCount());
                    }
                    break;
                }
            }
            catch (RennoTiaClientException ne)
            {
                if (log.isWarnEnabled())
                {
                    log.warn("Error encountered on createNewConnection to {} in fillConnectionPool ", entry.getHost(), ne);
                }
            }
        }
    }
    /**
     * Fills the pool on CONNCREATE_EXECUTOR, without the foreground time budget.
     */
    private void createNewConnectionsBg()
    {
        CONNCREATE_EXECUTOR.execute(new Runnable()
        {
            @Override
            public void run()
            {
                createNewConnections(true);
            }
        });

    }
    private void sendFailoverEvent(String strHost)
    {
        log.warn("Failed over successfully to {}", strHost);
        EventLogger.Event failover = EventLogger.failoverEvent();
        failover.attr("toHost", strHost);
        failover.send();

    }
    /**
     * Synchronised on the pool instance, so concurrent fills do not both connect, and it returns
     * early if the pool is already full. It tries the primary endpoint up to three times, then the
     * failover endpoint once if the pool is still short. m_bIsConnecting is set before waiting for
     * the monitor, so connect sees a fill as running even while it is queued behind another one.
     */
    private void createNewConnections(boolean isBackground)
    {

        try
        {
            RennoTiaClientConfigBean bean = RennoTiaClientConfigBean.getInstance();
            m_bIsConnecting = true;

            log.info("Creating/Backfilling connection pool ");

            synchronized(this)
            {
                // Before the first handshake m_nExpectedPoolSize is 1, so a single stub counts as
                // full.
                if (m_nExpectedPoolSize > 0 && this.getConnectionCount() >= m_nExpectedPoolSize)
                {
                    m_bIsConnecting = false;
                    return;
                }

                String strHost = bean.getServiceHost();
                for(int tries = 0; tries < 3; tries++)
                {
                    fillConnectionPool(strHost, true, isBackground);
                    if(this.getConnectionCount() >= m_nExpectedPoolSize)
                        break;
                }
                strHost = bean.getFailoverServiceHost();
                if(getConnectionCount() < m_nExpectedPoolSize)
                {
                    if (strHost != null)
                    {
                        fillConnectionPool(strHost, false, isBackground);
                    }
                }
            }
        }
        finally
        {
            m_bIsConnecting = false;
        }
    }

    private void connect() throws RennoTiaClientException
    {
        int currentPoolSize = this.getConnectionCount();
        log.debug("getConnectionCount() is {}", currentPoolSize);
        log.debug("m_bIsConnecting is {}", m_bIsConnecting);
        log.debug("m_bIsActive is {}", m_bIsActive);

        // Nothing to do for a shut-down pool or for a full one.
        if (!m_bIsActive || (m_nExpectedPoolSize > 0 && currentPoolSize >= m_nExpectedPoolSize))
        {
            return;
        }

        // An empty pool with no fill running fills in the foreground, so the caller can get a
        // stub. A partly filled pool with no fill running tops up in the background. An empty pool
        // with a fill running starts a background fill and then throws below if it is still empty.
        // A partly filled pool with a fill running just returns.
        if (currentPoolSize == 0 || !m_bIsConnecting)
        {
            if (currentPoolSize == 0 && !m_bIsConnecting)
            {
                createNewConnections(false);
            }
            else
            {
                createNewConnectionsBg();
            }
        }
        else
        {
            return;
        }

        // Reached after a fill attempt. An empty pool here raises a transport error, which the
        // constructor swallows and getConnectionStub passes on.
        if(getConnectionCount() == 0)
        {
            RennoTiaClientConfigBean bean = RennoTiaClientConfigBean.getInstance();
            EventLogger.serviceConnectionsUnavailableEvent().attr("vip", bean.getServiceHost()).attr("failover_vip", bean.getFailoverServiceHost()).send();

            throw new RennoTiaClientException(RennoTiaError.ErrorKind.TRANSPORT,
                    "Unable to connect to RennoTia Service: Connection to all endpoints failed",
                    bean.getServiceHost());
        }
        log.info("Initial pool of connections created, size: {}" , this.getConnectionCount());
    }

    /**
     * Opens one gRPC channel to a handshake host, health-checks it, and publishes it as a stub. It
     * returns false for a null entry, an address that already has a stub, a blacklisted host, a
     * channel that could not be built, or a failed check. It throws when the check itself throws,
     * for example when the service is marked down.
     */
    private boolean createNewConnection(HostEntry entry) throws RennoTiaClientException
    {
        boolean bSuccess = false;
        if(entry != null)
        {
            String hostEntry = entry.getHost() + ":" +entry.getRpcPort();
            if (m_mapConnections.containsKey(hostEntry) && m_mapConnections.get(hostEntry).get() >= 1)
            {
                log.debug("Not attempting creating new connection to {} as it is already present", hostEntry);
                return false;
            }

            //lets cleanup blacklist of entries older than 15 minutes.
            CONNECTION_BLACK_LIST.cleanupAndResize((int)(BLACKLIST_PERCENT * m_nExpectedPoolSize));

            // The blacklist is keyed by host without port. Just before this check it is trimmed to
            // BLACKLIST_PERCENT of the expected size, dropping the oldest entries: 0.4 with 10
            // hosts keeps 4, while 0.4 with 2 hosts gives 0 and empties it.
            if(CONNECTION_BLACK_LIST.hasConnection(entry.getHost()))
            {
                log.info("Not attempting creating new connection to {} as it is blacklisted for high transport errors", hostEntry);
                return false;

            }

            log.debug("Attempting connection for {}:{}", entry.getHost(), entry.getRpcPort());
            ManagedChannel channel = null;
            String strEndpoint = null;
            try
            {
                // The handle, "host:port (n)" with the process-wide counter, is captured by the
                // interceptor. A flush header on this channel therefore names exactly this stub.
                String strFlushLabel = entry.getHost() + ":" + entry.getRpcPort() + " (" + m_label.getAndIncrement() + ")";
                strEndpoint = strFlushLabel;
                // Wraps each call's response listener to inspect the response headers.
                // Health-check responses are excluded from the flush handling.
                ClientInterceptor clientInterceptor = new ClientInterceptor() {
                    @Override
                    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(final MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
                        return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
                            @Override
                            public void start(Listener<RespT> responseListener, Metadata headers) {
                                super.start(new ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT>(responseListener) {

                                    @Override   
                                    public void onHeaders(Metadata headers)
                                    {
                                        if(method.getFullMethodName().equals(HEALTH_CHECK_METHOD.getFullMethodName()))
                                        {
                                            return;
                                        }
                                        String strFlushHeader = headers.get(flushKey);
                                        if("true".equalsIgnoreCase(strFlushHeader))
                                        {
                                            // The flush request goes through the service instance
                                            // from the factory, carrying the FORCED_FLUSH cause
                                            // and this channel's handle.
                                            RennoTiaService serviceImpl = RennoTiaServiceFactory.getServiceInstance();
                                            log.info("about to flush on: {}",strFlushLabel );
                                            serviceImpl.flush(strFlushLabel, FORCED_FLUSH);

                                            RennoTiaClientStatistics.INSTANCE.countForcedFlushesByService(keyspace);
                                        }
                                        log.debug("header received from server: {}", headers);
                                        super.onHeaders(headers);
                                    }
                                }, headers);
                            }
                        };
                    }
                };
                // The inbound message size limit from the client configuration applies to both the
                // SSL and the plaintext channel.
                int messageSizelimit = RennoTiaClientConfigBean.getInstance().getGrpcMaxInboundMessageSize();
                // A TTL of 0 or less leaves the idle timeout off.
                long lIdleTimeout = entry.getTtl() > 0 ? entry.getTtl() : Long.MAX_VALUE;
                // With SSL, the JDK default trust store is used, through init with a null
                // KeyStore. The TLS authority is the configured override, or else the primary
                // service host, so certificate checks use that name rather than the per-host
                // address.
                if (RennoTiaClientConfigBean.getInstance().isSSLenabled())
                {
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    trustManagerFactory.init((KeyStore) null);

                    String strAuthorityOverride = RennoTiaConfigManager.getClientConfig().getProperty(RennoTiaConfig.PropertyName.AUTHORITY_OVERRIDE);
                    if (strAuthorityOverride == null)
                    {
                        strAuthorityOverride = RennoTiaClientConfigBean.getInstance().getServiceHost();
                    }

                    channel = NettyChannelBuilder.forAddress(entry.getHost(), entry.getRpcPort())
                            .sslContext(GrpcSslContexts.configure(SslContextBuilder.forClient()).trustManager(trustManagerFactory).build())
                            .maxInboundMessageSize(messageSizelimit)
                            .intercept(clientInterceptor)
                            .overrideAuthority(strAuthorityOverride)
                            .idleTimeout(lIdleTimeout, TimeUnit.MILLISECONDS)
                            .build();
                }
                else
                {
                    // Without SSL, the channel is built as plaintext.
                    channel = ManagedChannelBuilder.forAddress(entry.getHost(), entry.getRpcPort()).usePlaintext().maxInboundMessageSize(messageSizelimit).
                            intercept(clientInterceptor).
                            idleTimeout(lIdleTimeout, TimeUnit.MILLISECONDS).build();
                }
            }
            catch (Exception e)
            {
                log.warn("Error connecting to Service", e);
            }
            // A builder exception leaves channel null, and the method then returns false.
            if(channel != null)
            {
                RennoTiaServiceGrpc.RennoTiaServiceStub grpcstub = RennoTiaServiceGrpc.newStub(channel);
                // A compression named by the handshake applies to every call made through this
                // stub.
                if (entry.getCompression() != null)
                {
                    grpcstub = grpcstub.withCompression(entry.getCompression());
                }
                Stub stub = new Stub(grpcstub, strEndpoint, entry);
                // The stub is published only after a successful health check. A failed stub is
                // shut down at once rather than gracefully, as is one whose check throws.
                boolean bAvailable;
                try
                {
                    bAvailable = isAvailable(stub);
                }
                catch (RennoTiaClientException e)
                {
                    stub.shutdown(true);
                    throw e;
                }
                if(bAvailable)
                {
                    synchronized (m_StubLock)
                    {
                        m_stubs.add(stub);
                        m_stubmap.put(stub.getHandle(), stub);
                    }
                    // Registers a state watcher that health-checks the channel whenever it goes
                    // idle.
                    new IdleListener(stub);
                    // Counts the stub against its address, so later fills and flushes skip this
                    // address.
                    if (m_mapConnections.containsKey(hostEntry))
                    {
                        m_mapConnections.get(hostEntry).incrementAndGet();
                    }
                    else
                    {
                        m_mapConnections.put(hostEntry, new AtomicInteger(1));
                    }
                    bSuccess = true;
                    log.debug("Connected successfully, stub handle: {}", strEndpoint);
                }
                else
                {
                    log.debug("Health check was not successful for stub handle: {}", strEndpoint);
                    stub.shutdown(true);
                }
            }
            else
            {
                log.debug("Channel is null stub handle: {}", strEndpoint);
            }
        }
        return bSuccess;
    }

    /**
     * Follows a channel's connectivity changes. gRPC invokes the callback once per registration,
     * so each run re-registers with the state it just read. The chain ends when an idle channel
     * fails its check or the check throws, and a flush is requested.
     */
    private class IdleListener implements Runnable
    {
        private final Stub m_stub;
        IdleListener(Stub stub)
        {
            m_stub = stub;
            ManagedChannel channel = (ManagedChannel)m_stub.getStub().getChannel();
            // getState(false) reads the state without asking the channel to connect.
            ConnectivityState currState = channel.getState(false);
            channel.notifyWhenStateChanged(currState, this);
        }

        public void run()
        {
            if (log.isDebugEnabled())
            {
                log.debug("Idle listener run for stub {}", m_stub.getHostIp());
            }
            
            ManagedChannel channel = (ManagedChannel)m_stub.getStub().getChannel();
            // Only the IDLE state triggers a health check; any other state just re-arms the
            // watcher.
            if (channel.getState(false) == ConnectivityState.IDLE)
            {
                log.debug("Connection {} went idle", m_stub.getHandle());
                try
                {
                    // Heart is still beating.  It is just sleeping.
                    if (isAvailable(m_stub))
                    {
                        channel.notifyWhenStateChanged(channel.getState(false), this);
                    }
                    else
                    {
                        // flush ignores this if the handle already left the pool or is mid-flush.
                        flush(m_stub.getHandle(), "Went idle, failed healthcheck");
                    }
                }
                catch (RennoTiaClientException e)
                {
                    log.warn("error on healthcheck", e);
                    flush(m_stub.getHandle(), "Error on idle/healthcheck");
                }
            }
            else
            {
                channel.notifyWhenStateChanged(channel.getState(false), this);
            }
        }
    }

    /**
     * Runs one server-streaming health call on the stub's own channel and waits for it to end. It
     * returns true only when some response reported ONLINE and the stream then completed normally.
     * It throws, before making any call, when the client configuration marks the service down.
     */
    private boolean isAvailable(final Stub stub) throws RennoTiaClientException
    {
        if (log.isDebugEnabled())
        {
            log.debug("GRPC {} method invoked", HEALTH_CHECK_METHOD.getFullMethodName());
        }

        if (RennoTiaClientConfigBean.getInstance().isMarkedDown())
        {
            log.warn("Graph service is marked down");
            throw new RennoTiaClientException(new RennoTiaErrorImpl(RennoTiaError.ErrorKind.MARKED_DOWN,
                    null,
                    "Graph Service is Marked Down",
                    null, stub.getHostIp(), false, false));
        }

        // Starts from the stub's call options, so a compression set on the stub carries over to
        // the check.
        CallOptions options = stub.getStub().getCallOptions();
        // The same timeout bounds both the gRPC deadline and the wait below. Any failure or
        // timeout in the wait cancels the call and yields false.
        if(m_lHealthCheckTimeout > 0)
        {
            options = options.withDeadline(Deadline.after(m_lHealthCheckTimeout, TimeUnit.MILLISECONDS));
            log.debug("Timeout for health check set to {}", m_lHealthCheckTimeout);
        }

        CALHelper.createGrpcOptionsCalEvent(options, HEALTH_CHECK_METHOD);

        HealthCheckRequestP.Builder builder = HealthCheckRequestP.newBuilder();
        // Local observer that bridges the asynchronous stream to the blocking wait below through a
        // settable future.
        class HealthCheckResponseObserver implements StreamObserver<HealthCheckResponseP> {
            private boolean isAvailable = false;
            private SettableFuture<Boolean> promise = SettableFuture.create();

            // for logging time taken for health check
            private final long startTime = System.currentTimeMillis();

            public void onNext(HealthCheckResponseP healthCheckResponseP) {
                // A later response that is not ONLINE does not clear an earlier ONLINE.
                if (healthCheckResponseP.getServerStatus().equals(HealthCheckResponseP.ServerStatus.ONLINE)) isAvailable = true;
                log.debug("health check success status : {}",isAvailable);
            }

            /**
             * An error, including the deadline expiring, completes the future with false and emits
             * a failure event.
             */
            public void onError(Throwable throwable) {
                log.warn("Health check error", throwable);
                isAvailable = false;

                promise.set(isAvailable);

                EventLogger.healthCheckFailedEvent().attr("service", stub.getHostIp()).attr("error_description", throwable.toString()).send();
                log.debug("health check failed in {} millisec", System.currentTimeMillis() - startTime);
            }

            /**
             * Completion delivers whatever onNext recorded, so a stream that had no ONLINE
             * response completes as false.
             */
            public void onCompleted() {
                promise.set(isAvailable);
                log.debug("health check complete in {} millisec", System.currentTimeMillis() - startTime);
            }
        }

        HealthCheckResponseObserver healthCheckResponseObserver = new HealthCheckResponseObserver();
        // The call is made directly with the adjusted options rather than through a stub method,
        // so the deadline applies to this call alone.
        ClientCall<HealthCheckRequestP, HealthCheckResponseP> protoClientCall = stub.getStub().getChannel().newCall(HEALTH_CHECK_METHOD, options);

        ClientCalls.asyncServerStreamingCall(protoClientCall, builder.build(), healthCheckResponseObserver);
        try
        {
            // With the default 1000 ms, a server that answers in 200 ms returns its status. One
            // that stays silent past 1000 ms trips both the deadline and this wait, and the catch
            // cancels the call and returns false.
            return healthCheckResponseObserver.promise.get(m_lHealthCheckTimeout, TimeUnit.MILLISECONDS);
        }
        catch(Exception e)
        {
            protoClientCall.cancel("Health check wait ended", e);
            EventLogger.healthCheckFailedEvent()
                            .attr("service", stub.getHostIp())
                            .attr("error_description", e.toString())
                    .send();
            log.warn("Unexpected healthCheck error", e);
            return false;
        }
    }

    /**
     * Calls the service's HTTP connect endpoint on the configured port and parses the JSON reply
     * into a ConnectInfo, which also updates static settings shared by all pools. A null host is
     * reported as a configuration error. I/O failures, including JSON read errors, become client
     * exceptions with the host attached.
     */
    private ConnectInfo getConnectInfo(String strHost) throws RennoTiaClientException
    {
        ConnectInfo info;
        RennoTiaClientConfigBean config = RennoTiaClientConfigBean.getInstance();
        int nPort = config.getServicePort();
        if (strHost == null)
        {
            throw new RennoTiaClientException(RennoTiaError.ErrorKind.BAD_CONFIG,
                    "Service Host is misconfigured: May not be null. IS_PROD=" + RennoTiaConfig.IS_PROD +
                    ", IS_PREPROD=" + RennoTiaConfig.IS_PREPROD + ", DATA_CENTER=" + RennoTiaConfig.DATA_CENTER, strHost);
        }
        int nConnectionTimeout = config.getConnectTimeout();
        int nReadTimeout = config.getReadTimeout();
        try
        {
            // Every parameter is sent even when its value is missing. With region "west" and no
            // data center, the query starts "?homeRegion=west" and contains "&dc=&pool=" followed
            // by the pool name, if any.
            StringBuilder bldr = new StringBuilder(80);
            bldr.append("?homeRegion=");
            String strRegion = config.getRegion();
            if (strRegion != null && strRegion.length() > 0)
            {
                bldr.append(strRegion);
            }

            bldr.append("&client-version=").append(CLIENT_VERSION != null ? CLIENT_VERSION : "");
            bldr.append("&environment=").append(ENVIRONMENT);

            // Add the DC and Pool information
            bldr.append("&dc=").append(RennoTiaConfig.DATA_CENTER != null ? RennoTiaConfig.DATA_CENTER : "");
            bldr.append("&pool=").append(RennoTiaConfig.POOL_NAME != null ? RennoTiaConfig.POOL_NAME : "");
            
            String strPathAndQueryString = "/monstor/v1/connect/getConnectInfo"+bldr.toString();
            // The handshake uses HTTPS exactly when the gRPC channels use SSL.
            String strProtocol = "http"+((config.isSSLenabled()) ? "s" : "");

            URL url = new URL(strProtocol, strHost, nPort, strPathAndQueryString);
            String urlStr = url.toString();
            if(log.isDebugEnabled())
            {
                log.debug("Attempting connect to RennoTiaServiceFactory REST API {}", urlStr);
            }
            URLConnection connection = url.openConnection();

            // Connect and read timeouts from the configuration bound how long one handshake
            // attempt can take.
            connection.setConnectTimeout(nConnectionTimeout);
            connection.setReadTimeout(nReadTimeout);

            BufferedReader reader = null;
            StringBuilder response = new StringBuilder(150);
            try
            {
                // Lines are joined without separators, which JSON parsing tolerates between
                // tokens.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"), 4096);
                String strLine;
                while ((strLine = reader.readLine()) != null)
                {
                    response.append(strLine);
                }
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException e)
                    {
                        log.debug("Reader close failed", e);
                    }
                }

                // The cast matches the protocol chosen above.
                if (config.isSSLenabled())
                {
                    ((HttpsURLConnection)connection).disconnect();
                }
                else
                {
                    ((HttpURLConnection)connection).disconnect();
                }
            }

            String responseStr = response.toString();
            if(log.isDebugEnabled())
            {
                log.debug("Response from {} : {}", urlStr, responseStr);
            }

            info = new ConnectInfo(responseStr);
        }
        catch (IOException e)
        {
            log.warn("Error connecting to RennoTiaServiceFactory REST API",e);
            throw new RennoTiaClientException("Error connecting to REST API", e, strHost);
        }

        return info;
    }

    /**
     * Internal use.
     */
    private static class ConnectInfo
    {
        /**
         * Hosts in the order the service listed them. flush shuffles them; fillConnectionPool uses
         * them as listed.
         */
        private final List<HostEntry> m_entries = new ArrayList<>();

        /**
         * Parsing has side effects: it updates the message serializer in the client configuration,
         * the blacklist percentage, the status-check interval, the global error window, the
         * expected pool size, the request timeouts and the health-check timeout. A missing hosts
         * node, or a host without a host or port field, throws IllegalArgumentException.
         */
        ConnectInfo(String strContent) throws IOException
        {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode ndRoot = mapper.readTree(strContent);
            if (ndRoot == null)
            {
                throw new IllegalArgumentException("Input was not valid");
            }

            JsonNode ndHosts = ndRoot.get("hosts");
            if (ndHosts == null)
            {
                throw new IllegalArgumentException("Input did not contain 'hosts' node");
            }

            JsonNode ndPreferredMessageSerializer = ndRoot.get("preferredmessageserializer");
            if (ndPreferredMessageSerializer != null)
            {
                RennoTiaClientConfigBean.getInstance().updateMessageSerializer(ndPreferredMessageSerializer.asText());
            }

            // A missing or non-positive value gives the 15000 ms default. asLong returns 0 for a
            // non-numeric node, so such a value lands on the default too.
            long lTimeToFlush = 0;
            JsonNode ndTimeToFlush = ndRoot.get("timetoflush");
            if (ndTimeToFlush != null)
            {
                lTimeToFlush = ndTimeToFlush.asLong();
            }

            if (lTimeToFlush <= 0)
            {
                lTimeToFlush = DEFAULT_TIME_TO_FLUSH;
            }

            // Stored in a static field, so one handshake's value applies to every pool until the
            // next handshake.
            JsonNode ndBlacklistPercent = ndRoot.get("blacklistpercentage");
            if (ndBlacklistPercent != null)
            {
                BLACKLIST_PERCENT = ndBlacklistPercent.asDouble();
            }

            if (BLACKLIST_PERCENT <= 0)
            {
                BLACKLIST_PERCENT = DEFAULT_BLACKLIST_PERCENT;
            }

            long lTtlBase = 0;
            JsonNode ndTtlBase = ndRoot.get("ttlbase");
            if (ndTtlBase != null)
            {
                lTtlBase = ndTtlBase.asLong();
            }

            // A negative base counts as 0. With base 0 and no stagger, hosts get TTL 0, which
            // disables TTL flushes and leaves the channel idle timeout off.
            if (lTtlBase < 0) lTtlBase = 0;

            long lTtlStagger = 0;
            JsonNode ndTtlStagger = ndRoot.get("ttlstagger");
            if (ndTtlStagger != null)
            {
                lTtlStagger = ndTtlStagger.asLong();
            }

            // Error window sizes and thresholds default to 0, which turns the matching error
            // tracking off.
            int nTransportErrorWindowSize = 0;
            JsonNode ndErrorWindow = ndRoot.get("transporterrorwindow");
            if (ndErrorWindow != null)
            {
                nTransportErrorWindowSize = ndErrorWindow.asInt();
            }

            int nTransportErrorThreshold = 0;
            JsonNode ndErrorThreshold = ndRoot.get("transporterrorthreshold");
            if (ndErrorThreshold != null)
            {
                nTransportErrorThreshold = ndErrorThreshold.asInt();
            }

            int nGeneralErrorWindowSize = 0;
            JsonNode ndGeneralWindow = ndRoot.get("generalerrorwindow");
            if (ndGeneralWindow != null)
            {
                nGeneralErrorWindowSize = ndGeneralWindow.asInt();
            }

            // With the default multiplier of 5.0, a stub is flushed once its general errors exceed
            // five times the per-stub average, where the average is floored at 1.
            double dGeneralErrorFlushMultiplier = 5.0;
            JsonNode ndGeneralErrorMultiplier = ndRoot.get("generalerrorflushmultiplier");
            if (ndGeneralErrorMultiplier != null)
            {
                dGeneralErrorFlushMultiplier = ndGeneralErrorMultiplier.asDouble();
            }

            String strCompression = null;
            JsonNode ndCompression = ndRoot.get("compression");
            if (ndCompression != null)
            {
                // textValue gives null for a non-text node, which leaves compression off.
                strCompression = ndCompression.textValue();
            }

            JsonNode ndRecentStatusWindow = ndRoot.get("recentstatuswindow");
            if (ndRecentStatusWindow != null)
            {
                RennoTiaClientStatistics.INSTANCE.setStatusCheckInterval(ndRecentStatusWindow.asLong(RennoTiaClientStatistics.DEFAULT_STATUS_CHECK_INTERVAL));
            }

            int nListSize = 0;
            Random rand = new Random();
            // Each element of hosts counts toward the expected pool size; an element missing its
            // host or port throws before any result is used.
            for (JsonNode ndHost : ndHosts)
            {
                ++nListSize;

                JsonNode ndHostName = ndHost.get("host");
                if (ndHostName == null)
                {
                    throw new IllegalArgumentException("Input did not contain 'hosts/host' node");
                }

                JsonNode ndPort = ndHost.get("port");
                if (ndPort == null)
                {
                    throw new IllegalArgumentException("Input did not contain 'hosts/port' node");
                }

                // Each host gets its own TTL, the base plus a random stagger below ttlstagger, so
                // connections do not all expire together. For example, base 600000 with stagger
                // 60000 gives a TTL from 600000 to 659999 ms.
                long lTtl = lTtlBase;
                if (lTtlStagger > 0)
                {
                    lTtl += rand.nextInt((int) lTtlStagger);
                }
                m_entries.add(new HostEntry(ndHostName.asText(), ndPort.asInt(), lTimeToFlush, strCompression, lTtl, nTransportErrorWindowSize, nTransportErrorThreshold, nGeneralErrorWindowSize, dGeneralErrorFlushMultiplier));
            }

            // The error window is rebuilt only when its size, host count times window, changes,
            // which discards prior counts. Example: 10 hosts * window 100 = 1000 events.
            if (TOTAL_ERROR_COUNT.m_nLimit != Math.max(nListSize * nGeneralErrorWindowSize, 0))
            {
                TOTAL_ERROR_COUNT = new CountWindow(nListSize * nGeneralErrorWindowSize);
            }

            // The pool aims for one stub per listed host.
            m_nExpectedPoolSize = nListSize;

            JsonNode ndTimeouts = ndRoot.get("timeouts");
            if (ndTimeouts != null)
            {
                String[] aTimeoutReadKeys =
                {
                    "traversal",
                };
                Class<?>[] aTimeoutSetKeys = new Class<?>[]
                {
                    RennoTiaClient.class
                };

                RennoTiaClientConfigBean bean = RennoTiaClientConfigBean.getInstance();
                long[] aTimeoutDefaults =
                {
                    bean.getTimeout()
                };

                // A positive client-configured default wins over the service's value for the same
                // key. The service value applies only when the client default is 0 or less. A key
                // absent from the reply leaves any stored timeout unchanged.
                for (int i = 0; i < aTimeoutReadKeys.length; i++)
                {
                    JsonNode toValue = ndTimeouts.get(aTimeoutReadKeys[i]);
                    if (toValue != null)
                    {
                        TIMEOUTS.put(aTimeoutSetKeys[i], aTimeoutDefaults[i] > 0 ? aTimeoutDefaults[i] : toValue.asLong(0));
                    }
                }

                // A health-check timeout that is not a positive number keeps the current one.
                JsonNode toValue = ndTimeouts.get("healthcheck");
                if (toValue != null && toValue.asLong(0) > 0)
                {
                    m_lHealthCheckTimeout = toValue.asLong(0);
                }
            }
        }
    }

    /**
     * Represents a connection
     */
    static class Stub
    {
        /**
         * The handle has the format "host:port (n)", which getHostEntry and getHostIp parse.
         */
        private final RennoTiaServiceGrpc.RennoTiaServiceStub stub;
        private final String handle;
        /**
         * m_unavailable and m_lBecameUnavailable move together. markUnavailable stamps the time on
         * the change from false to true, and markAvailable zeroes it on the reverse change.
         */
        private AtomicBoolean m_unavailable = new AtomicBoolean();
        private volatile long m_lBecameUnavailable;
        /**
         * Stub-level guard set by shouldFlush, so one caller gets true for a given flush. reset
         * clears it; a removed stub keeps it set.
         */
        private AtomicBoolean m_flushing = new AtomicBoolean();
        private final long m_lTimeToFlush;
        private final long m_lTtl;
        /**
         * Start of the current TTL period. reset moves it forward only after the TTL has expired.
         */
        private long m_lTtlStartTime = System.currentTimeMillis();

        private final CountWindow m_transportErrorCounter;
        private final int m_nTransportErrorThreshold;

        private final CountWindow m_generalErrorCounter;
        private final double m_dGeneralErrorFlushMultiplier;

        /**
         * Computed lazily on first use from the window limit and threshold, which are final, so
         * the result does not change afterwards.
         */
        private volatile Boolean m_bCheckTransportWindow;

        Stub(RennoTiaServiceGrpc.RennoTiaServiceStub grpcstub, String strEndpoint, HostEntry entry)
        {
            stub = grpcstub;
            m_transportErrorCounter = new CountWindow(entry.getTransportErrorWindowSize());
            m_nTransportErrorThreshold = entry.getTransportErrorThreshold();
            m_lTtl = entry.getTtl();
            m_lTimeToFlush = entry.getTimeToFlush();

            m_generalErrorCounter = new CountWindow(entry.getGeneralErrorWindowSize());
            handle = strEndpoint;
            m_dGeneralErrorFlushMultiplier = entry.getGeneralErrorFlushMultiplier();
        }



        RennoTiaServiceGrpc.RennoTiaServiceStub getStub()
        {
            return stub;
        }



        String getHandle()
        {
            return handle;
        }



        /**
         * Counts the error in both this stub's window and the global window, which shouldFlush
         * compares.
         */
        void countGeneralError()
        {
            m_generalErrorCounter.increment();
            TOTAL_ERROR_COUNT.increment();
        }

        boolean isUnavailable()
        {
            return m_unavailable.get();
        }

        /**
         * Checks four flush conditions, appends their causes to flushCause, and returns true only
         * for the caller that first claims m_flushing. The error-based conditions also blacklist
         * the host on every call where they hold, even after the flush was claimed.
         */
        boolean shouldFlush(StringBuilder flushCause)
        {
            long lNow = System.currentTimeMillis();

            log.debug("becameUnavailable: {} for {}", m_lBecameUnavailable, handle);
            if (m_lBecameUnavailable != 0)
            {
                log.debug("Since becameUnavailable: {} , timeToFlush: {}", lNow-m_lBecameUnavailable, m_lTimeToFlush);
            }

            // For example, a stub unavailable for 20 s with a time-to-flush of 15000 ms flushes;
            // at 10 s it does not.
            boolean bFlushOnUnavailable = (m_lBecameUnavailable != 0) && ((lNow - m_lBecameUnavailable) > m_lTimeToFlush);
            boolean bFlushOnTtl = (m_lTtl > 0) && ((lNow - m_lTtlStartTime) > m_lTtl);

            // For example, window 100 with threshold 20 flushes once 20 of the last 100 recorded
            // outcomes were transport errors.
            boolean bFlushOnTransportErrors = enforceTransportErrorTracking() && (m_transportErrorCounter.getCount() >= m_nTransportErrorThreshold);
            // For example, a global count of 30 over an expected 10 stubs averages 3.0; times 5.0
            // gives 15, so this stub flushes above 15 errors. With a global count of 5, the
            // average of 0.5 is raised to 1.0 and the bar is 5.
            boolean bFlushOnGeneralErrors = (Math.max(((double) TOTAL_ERROR_COUNT.getCount()) / m_nExpectedPoolSize, 1.0) * m_dGeneralErrorFlushMultiplier) < m_generalErrorCounter.getCount();

            if (bFlushOnTransportErrors || bFlushOnGeneralErrors)
            {
                log.warn("Adding connection {} to blacklist", getHostIp());
                CONNECTION_BLACK_LIST.addConnection(this.getHostIp());
                if (bFlushOnTransportErrors)
                {
                    flushCause.append("transportErrors ");
                }
                if (bFlushOnGeneralErrors)
                {
                    flushCause.append("disproportionateErrors ");
                }
            }

            // Each cause ends with a space, so a TTL-only flush yields "ttlExpiry ", and flush
            // trims the string before comparing.
            if (bFlushOnTtl)
            {
                flushCause.append(TTL_EXPIRY + " ");
            }

            if (bFlushOnUnavailable)
            {
                flushCause.append("unAvailableErrors ");
            }

            if (log.isDebugEnabled())
            {
                log.debug("m_flushing: {}", m_flushing.get());
                log.debug("flushCause: {}", flushCause);
            }

            // compareAndSet runs last and only when some condition holds, so a check with no cause
            // does not claim the flag.
            boolean bFlushing = (bFlushOnTransportErrors || bFlushOnTtl || bFlushOnUnavailable || bFlushOnGeneralErrors) && m_flushing.compareAndSet(false, true);
            log.debug("bFlushing: {}", bFlushing);

            if (bFlushing && log.isDebugEnabled())
            {
                log.debug("Initiating auto-flush (unavail={}, ttl={}, transport={}, general={}) on {}", bFlushOnUnavailable, bFlushOnTtl, bFlushOnTransportErrors, bFlushOnGeneralErrors, handle);
            }

            return bFlushing;
        }

        /**
         * Returns the text before the opening parenthesis, trimmed: "h1:9000 (3)" gives "h1:9000".
         * A handle without "(" makes substring throw StringIndexOutOfBoundsException.
         */
        static String getHostEntry(String handle)
        {
            return  handle.substring(0, handle.indexOf('(')).trim();
        }

        String getHostEntry()
        {
            return getHostEntry(getHandle());
        }

        /**
         * Returns the text before the first colon: "h1:9000 (3)" gives "h1".
         */
        String getHostIp()
        {
            String handle = getHandle();
            return handle.substring(0, handle.indexOf(':')).trim();
        }
        /**
         * Used by flush when the stub stays in service. markAvailable(true) clears the unavailable
         * state and adds a non-error outcome to the transport window, but leaves the general error
         * windows alone.
         */
        void reset()
        {
            if(log.isDebugEnabled())
            {
                log.debug("Resetting the stub: "+handle);
            }
            markAvailable(true);

            m_flushing.compareAndSet(true, false);
            // Restarts the TTL only when it has expired, so a reset for other reasons keeps the
            // current TTL period.
            if ((m_lTtl > 0L) && (System.currentTimeMillis() - m_lTtlStartTime) > m_lTtl)
            {
                m_lTtlStartTime = System.currentTimeMillis();
            }

            m_transportErrorCounter.reset();
        }

        /**
         * Ignored unless transport tracking is enabled for this stub.
         */
        void countTransportError()
        {
            if (log.isDebugEnabled())
            {
                log.debug("Counting transport error: " + handle);
            }

            if (enforceTransportErrorTracking())
            {
                m_transportErrorCounter.increment();
            }
        }

        void markUnavailable()
        {
            if(log.isDebugEnabled())
            {
                log.debug("Marking as unavailable.  Stub: " + handle);
            }
            if (m_unavailable.compareAndSet(false, true))
            {
                m_lBecameUnavailable = System.currentTimeMillis();
            }
        }

        /**
         * Records a successful round trip. Each decrement adds a non-error outcome to a window,
         * which lowers the count only when it pushes an older error out. With bErrorInResponse
         * true, the general windows are left untouched.
         */
        void markAvailable(boolean bErrorInResponse)
            {
            if(log.isDebugEnabled())
            {
                log.debug("Marking as available. Stub: "+handle);
            }
            if (m_unavailable.compareAndSet(true, false))
            {
                m_lBecameUnavailable = 0;
            }

            if (enforceTransportErrorTracking())
            {
                m_transportErrorCounter.decrement();
            }

            if (!bErrorInResponse)
            {
                m_generalErrorCounter.decrement();
                TOTAL_ERROR_COUNT.decrement();
            }
        }

        /**
         * Tracking is enabled only for a window of 1 to 1000 with a threshold from 1 up to the
         * window. For example, window 50 with threshold 60 disables it, since the count is capped
         * at the window and could not reach 60.
         */
        private boolean enforceTransportErrorTracking()
        {
            if (m_bCheckTransportWindow == null)
            {
                m_bCheckTransportWindow = (m_transportErrorCounter.m_nLimit > 0) &&
                        (m_transportErrorCounter.m_nLimit <= 1000) &&
                        (m_nTransportErrorThreshold > 0) && (m_nTransportErrorThreshold <= m_transportErrorCounter.m_nLimit);
                if(!m_bCheckTransportWindow)
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Transport error flush not enabled. window={}, threshold={}", m_transportErrorCounter.m_nLimit, m_nTransportErrorThreshold);
                    }
                }
            }
            return m_bCheckTransportWindow;
        }

        /**
         * shutdownNow cancels in-flight calls at once. The graceful path pauses 500 ms on the
         * calling thread and then calls shutdown, which refuses new calls and lets started ones
         * finish; an interrupt only cuts the pause short.
         */
        void shutdown(boolean bShutDownNow)
        {
            ManagedChannel channel = (ManagedChannel)this.getStub().getChannel();
            if(bShutDownNow)
            {
                channel.shutdownNow();
            }
            else
            {
                try
                {
                    Thread.sleep(500);
                }
                catch(InterruptedException e)
                {
                    //ignore
                }
                channel.shutdown();
            }
        }
    }
    /**
     * Immutable per-host settings from one handshake. All entries from one reply share every value
     * except host, port and TTL.
     */
    private static class HostEntry
    {
        private final String host;
        private final int rpcPort;
        private final long timeToFlush;
        private final String compression;
        private final long ttl;
        private final int transportErrorWindowSize;
        private final int transportErrorThreshold;
        private final int generalErrorWindowSize;
        private final double generalErrorFlushMultiplier;

        public HostEntry(String host, int rpcPort, long timeToFlush, String compression, long ttl, int transportErrorWindowSize, int transportErrorThreshold, int generalErrorWindowSize, double generalErrorFlushMultiplier)
        {
            this.host = host;
            this.rpcPort = rpcPort;
            this.timeToFlush = timeToFlush;
            this.compression = compression;
            this.ttl = ttl;
            this.transportErrorWindowSize = transportErrorWindowSize;
            this.transportErrorThreshold = transportErrorThreshold;
            this.generalErrorWindowSize = generalErrorWindowSize;
            this.generalErrorFlushMultiplier = generalErrorFlushMultiplier;
        }

        public String getHost()
        {
            return host;
        }

        public int getRpcPort()
        {
            return rpcPort;
        }

        public long getTimeToFlush()
        {
            return timeToFlush;
        }

        public String getCompression()
        {
            return compression;
        }

        public long getTtl()
        {
            return ttl;
        }

        public int getTransportErrorWindowSize()
        {
            return transportErrorWindowSize;
        }

        public int getTransportErrorThreshold()
        {
            return transportErrorThreshold;
        }

        public int getGeneralErrorWindowSize()
        {
            return generalErrorWindowSize;
        }

        public double getGeneralErrorFlushMultiplier()
        {
            return generalErrorFlushMultiplier;
        }
    }



    /**
     * Blacklist of hosts. A Guava cache handles expiry and capacity, and a list records the order
     * of addition so that shrinking evicts the oldest hosts first.
     */
    private static class ConnectionCache
    {
        /**
         * Order in which hosts were blacklisted. The removal listener drops a host from it
         * whenever the cache removes that key.
         */
        LinkedList<String> hosts = new LinkedList<String>();
        /**
         * Holds at most 10 hosts, each expiring 15 minutes after its latest add. The stored value
         * is the time of that add.
         */
        Cache<String, Long> connectionCache = CacheBuilder.newBuilder().maximumSize(10).expireAfterWrite(15, TimeUnit.MINUTES)
            .removalListener(new RemovalListener<String, Long>(){
            {
                log.debug("Removal Listener created");
            }
            public void onRemoval(RemovalNotification<String, Long> notification) {
                try
                {
                    String host = notification.getKey();
                    synchronized(ConnectionCache.this)
                    {
                        hosts.remove(host);
                    }
                    // Expiry and all other removals, such as invalidation by cleanupAndResize or
                    // the size limit, are reported under different reasons.
                    if(notification.getCause() == RemovalCause.EXPIRED)
                    {
                        log.info("Removed connection entry {} from blacklist ..it timed out" , host);
                        CALHelper.createBlacklistCalEvent(host, "timeout", false);
                        EventLogger.removeServiceFromBlacklist().attr("service", host).attr("reason", "blacklist_timeout").send();
                    }
                    else
                    {
                        log.warn("Removed connection entry {} from blacklist ..for resize" , host);
                        CALHelper.createBlacklistCalEvent(host, "resize", false);
                        EventLogger.removeServiceFromBlacklist().attr("service", host).attr("reason", "blacklist_resize").send();
                    }
                }
                catch(Exception e)
                {
                    log.warn("Exception onRemoval notification of blacklist", e);
                }
            }

        }).build();

        /**
         * Adding a host that is already listed refreshes its 15-minute expiry.
         */
        void addConnection(String host)
        {
            try
            {
                log.info("Adding connection entry {} to blacklist", host);
                CALHelper.createBlacklistCalEvent(host, "add", true);
                EventLogger.addServiceToBlacklist().attr("service", host).send();
                synchronized(this)
                {
                    connectionCache.put(host, System.currentTimeMillis());
                    hosts.add(host);
                }
            }
            catch(Exception e)
            {
                log.warn("Exception addConnection {} to blacklist", host, e);
            }
        }

        /**
         * Drops expired entries, then evicts the oldest listed hosts still in the cache until at
         * most newSize remain. A newSize of 0 or less empties the blacklist. Statistics are
         * refreshed with the surviving hosts in the finally block.
         */
        void cleanupAndResize(int newSize)
        {
            try
            {
                synchronized(this)
                {
                    connectionCache.cleanUp();

                    if (connectionCache.size() <= newSize)
                    {
                        return;
                    }

                    if(newSize <=0)
                    {
                        connectionCache.invalidateAll();
                        return;
                    }

                    // Each pass invalidates the first listed host still in the cache. The listener
                    // removes it from the list, so the next pass finds the next oldest host.
                    while (connectionCache.size() > newSize)
                    {
                        String host = null;
                        for (String val : hosts)
                        {
                            if (this.hasConnection(val))
                            {
                                host = val;
                                break;
                            }
                        }

                        if (null != host)
                        {
                            connectionCache.invalidate(host);
                            connectionCache.cleanUp();
                        }
                    }
                }
            }
            catch(Exception e)
            {
                log.warn("Exception cleanupAndResize of blacklist", e);
            }
            finally
            {
                RennoTiaClientStatistics.INSTANCE.setBlackList(this.getConnections());
            }
        }

        /**
         * getIfPresent is not a write, so checking a host does not extend its expiry.
         */
        boolean hasConnection(String host)
        {
            return connectionCache.getIfPresent(host) != null;
        }
        /**
         * copy of all the keys of the cache.
         */
        private Set<String> getConnections()
        {
            return new HashSet<String>(connectionCache.asMap().keySet());
        }
    }

    /**
     * Counts increments among the most recent events, up to the window limit.
     */
    private static class CountWindow
    {
        /**
         * Holds one entry per recorded event, true for an increment, oldest first, and at most
         * m_nLimit entries. It also serves as the lock for the count.
         */
        private final Queue<Boolean> m_eventQueue = new LinkedList<>();
        /**
         * Number of true entries in the queue, clamped to the range 0 to m_nLimit.
         */
        private int m_nCount;
        /**
         * Read directly by ConnectInfo and Stub to compare window sizes and to validate
         * thresholds.
         */
        private final int m_nLimit;

        /**
         * A negative limit becomes 0, which turns the window off.
         */
        private CountWindow(int nLimit)
        {
            m_nLimit = Math.max(nLimit, 0);
        }

        void decrement()
        {
            update(false);
        }

        int getCount()
        {
            synchronized (m_eventQueue)
            {
                return m_nCount;
            }
        }

        void increment()
        {
            update(true);
        }

        void reset()
        {
            synchronized (m_eventQueue)
            {
                m_eventQueue.clear();
                m_nCount = 0;
            }
        }

        /**
         * For example, with limit 3 holding [T, T, T] and count 3, a decrement appends F. The
         * queue grows to 4, the oldest T is dropped, and the count falls to 2.
         */
        private void update(boolean bIncrement)
        {
            if (m_nLimit == 0)
            {
                return;
            }

            synchronized (m_eventQueue)
            {
                m_eventQueue.add(bIncrement);
                if (bIncrement)
                {
                    ++m_nCount;
                }

                while (m_eventQueue.size() > m_nLimit)
                {
                    if (m_eventQueue.remove())
                    {
                        --m_nCount;
                    }
                }

                if (m_nCount < 0)
                {
                    m_nCount = 0;
                }

                if (m_nCount > m_nLimit)
                {
                    m_nCount = m_nLimit;
                }
            }
        }
    }
}
