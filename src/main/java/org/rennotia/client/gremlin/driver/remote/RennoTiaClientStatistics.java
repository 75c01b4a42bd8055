/*
 * Process-wide singleton (INSTANCE) that records client activity. It keeps per-keyspace traversal
 * metrics, per-host error counts, and the vip/host connection layout. Each keyspace gets its own
 * Statistics the first time getStats sees it. That Statistics holds its own MetricRegistry, reads
 * the shared flush count, and also forwards every count to PrometheusMetricGroup. ErrorStatistics
 * entries live and die with addHostConnection and removeHostConnection. The connection layout
 * itself sits in the single ConnectionStatistics instance. Every map getter returns a new map, so
 * callers can iterate it while counting goes on.
 */
package org.rennotia.client.gremlin.driver.remote;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Reservoir;
import com.codahale.metrics.SlidingTimeWindowArrayReservoir;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.ebaysf.mcf.core.AbstractHeartbeatReporter;
import org.ebaysf.mcf.reporter.DefaultReporter;
import org.rennotia.client.gremlin.driver.remote.RennoTiaError.ErrorKind;
import org.rennotia.client.metrics.PrometheusMetricGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RennoTiaClientStatistics
{
	private final static Logger log = LoggerFactory.getLogger(RennoTiaClientStatistics.class);
	/**
	 * Milliseconds, compared against differences of System.currentTimeMillis() in getRecentStatus.
	 */
	static final long DEFAULT_STATUS_CHECK_INTERVAL = 30000;
    private final ConcurrentHashMap<String, Statistics> m_stats = new ConcurrentHashMap<String, Statistics>();
    private final ConcurrentHashMap<String, ConnectionStatistics> m_connectionStatistics = new ConcurrentHashMap<String, ConnectionStatistics>();
	private final AtomicLong m_flushes = new AtomicLong();
	private volatile String connectEndpoint ="";
	/**
	 * Starts at 0, so getRecentStatus reports "Healthy" until the first countError.
	 */
	private volatile long m_lastErrorTime;
	private volatile long m_lStatusCheckInterval = DEFAULT_STATUS_CHECK_INTERVAL;
	
    public static final RennoTiaClientStatistics INSTANCE = new RennoTiaClientStatistics();
    private final ConcurrentHashMap<String, ErrorStatistics> m_errorstats = new ConcurrentHashMap<String, ErrorStatistics>();
    static final String TRAVERSAL_START_METER_NAME ="traversalStarted";
    static final String TRAVERSAL_ERROR_METER_NAME = "traversalErrors";
    static final String TRAVERSAL_ERROR_GAUGE_NAME ="traversalErrorsCounter";
    static final String TRAVERSAL_SUCCESS_METER_NAME = "traversalSuccess";
    static final String TRAVERSAL_RETRIES_METER_NAME = "traversalRetries";
    static final String TRAVERSAL_RESPONSE_TIME_HISTO_NAME = "traversalResponseTime";
    static final String WAIT_TIMEOUTS_METER_NAME = "timeouts";
    private static final String FORCED_FLUSHES_BY_SERVICE_METER_NAME = "forcedFlushesByService";
    static final String DEFAULT_METRIC_GROUP_NAME = "RennoTiaClient";
    private RennoTiaClientStatistics()
    {
		// The one shared ConnectionStatistics is exposed under the empty key so
		// getConnectionStatistics can hand it out as a map.
		m_connectionStatistics.put("", ConnectionStatistics.INSTANCE);
	}
    
	/**
	 * A null host falls back to the configured service host, while the port always comes from
	 * config. For example, host "h1" with port 9000 gives "h1:9000".
	 */
	private String getConnectEndpoint(String host) {
		
		RennoTiaClientConfigBean bean = RennoTiaClientConfigBean.getInstance();
		if ( host == null )
			host = bean.getServiceHost();
		return host+":"+bean.getServicePort();
	}
	
	String getConnectEndpoint() {
		return connectEndpoint;
	}
	
	void newConnectEndpoint(String host) {
		connectEndpoint = getConnectEndpoint(host);
	}
	
	void removeConnectEndpoint() {
		connectEndpoint = "";
	}
	
	void countExecStarted(String strKeyspace, String readMode)
	{
		Statistics stats = getStats(strKeyspace);
		stats.traversalStarted(readMode);
	}

	/**
	 * Only successful traversals feed the histogram and running total; a failure's time goes to
	 * Prometheus alone.
	 */
	void countExecCompleted(String strKeyspace, boolean isSuccess, long responseTime, String readMode)
	{
		Statistics stats = getStats(strKeyspace);
		stats.traversalCompleted(isSuccess,readMode);
		
		if (isSuccess) {
			stats.recordResponseTime(responseTime, readMode);
		} else {
			stats.recordFailedResponseTime(responseTime, readMode);
		}
	}
	
	/**
	 * A single counter shared by all keyspaces, read through Statistics.getFlushes.
	 */
	void countFlush()
	{
		m_flushes.incrementAndGet();
	}
	
	void countForcedFlushesByService(String strKeyspace) {
		
		Statistics stats = getStats(strKeyspace);
		stats.flushByService();
	}
	
	/**
	 * The last-error time is updated even when the endpoint is null or has no ErrorStatistics, so
	 * any call here turns getRecentStatus "Iffy".
	 */
	void countError(String strEndpoint, ErrorKind kind)
	{
		if (strEndpoint != null) {
			
			ErrorStatistics estats = m_errorstats.get(strEndpoint);
			if (estats != null) {
				
				estats.countError(kind);
			}
			else {
				log.warn("No errorstat entry found for endpoint " + strEndpoint);
			}
		}
		m_lastErrorTime = System.currentTimeMillis();
	}
	
	void countRetries(String strKeyspace, String readMode)
	{
		Statistics stats = getStats(strKeyspace);
		Meter meter = stats.traversalRetries;
		PrometheusMetricGroup.getInstance().incTransactionRetries(strKeyspace,readMode);
		meter.mark();
	}
	
	public void addVips(String vip, String dc)
	{
		ConnectionStatistics.INSTANCE.addVips(vip, dc);
	}
	
	/**
	 * put replaces any existing entry, so reconnecting a host resets its error counts.
	 */
	void addHostConnection(String host, String vip)
	{
		ConnectionStatistics.INSTANCE.addHost(host, vip);
		m_errorstats.put(host, new ErrorStatistics());
	}
	
	void removeHostConnection(String host)
	{
		ConnectionStatistics.INSTANCE.removeHost(host);
		
		m_errorstats.remove(host);
	}

	void removeAllHostConnections()
	{
		ConnectionStatistics.INSTANCE.removeAllHostConnections();
		
		m_errorstats.clear();
	}

	void setBlackList(Set<String> blackList) {
		ConnectionStatistics.INSTANCE.setBlackList(blackList);
	}

	void countTimeout(String strKeyspace, String readMode)
	{
		Statistics stats = getStats(strKeyspace);
		stats.recordTimeout(readMode);
	}

	Map<String, Statistics> getAllStatistics() {
		
		return new HashMap<String, Statistics>(m_stats);
	}
	
	Map<String, ConnectionStatistics> getConnectionStatistics() {
		
		return new HashMap<String, ConnectionStatistics>(m_connectionStatistics);
	}
	
	String getRecentStatus() {
		
		long lNow = System.currentTimeMillis();
		// With the default 30000 ms, an error 10000 ms ago gives 10000 < 30000, so "Iffy". An
		// error exactly 30000 ms ago gives "Healthy".
		return lNow - m_lastErrorTime < m_lStatusCheckInterval ? "Iffy" : "Healthy";
	}
	
    void setStatusCheckInterval(long lInterval) {
		
    	// Negative values are ignored and the current interval is kept. Zero is accepted and makes
    	// the status "Healthy" right after any error.
    	if (lInterval < 0) {
    		
    		log.warn("Invalid status check interval (" + lInterval + "), using default value.");
    		return;
    	}
		m_lStatusCheckInterval = lInterval;
	}
    
	/**
	 * computeIfAbsent makes concurrent first callers share one Statistics, built once, so one
	 * metrics reporter is added and only the caller that built it sends the keyspace-added event.
	 */
	private Statistics getStats(String strKeyspace)
	{
		// The plain get keeps the common case, a keyspace already known, away from
		// computeIfAbsent.
		Statistics stats = m_stats.get(strKeyspace);
		if (stats == null) {
			
			final Statistics[] statsLocal = new Statistics[1];
			// The Statistics constructor, including reporter creation, runs inside
			// computeIfAbsent, so it must not read or write m_stats. statsLocal[0] is set only in
			// the thread whose lambda ran, so threads that lost the race see null and skip the
			// event.
			stats = m_stats.computeIfAbsent(strKeyspace, k -> statsLocal[0] = new Statistics(k));
			if (stats == statsLocal[0]){
				
				log.info("keyspaceAdded "+strKeyspace);
				EventLogger.rebuildDispatcher();
				EventLogger.keyspaceAddedEvent(strKeyspace).send();
			}
		}
		return stats;
	}

	/**
	 * Inner (non-static) class, so getFlushes reads the outer instance's m_flushes. Each metric is
	 * registered in its own registry under the names RennoTiaClientMetricGroup looks up.
	 */
	class Statistics 
	{
		
		private volatile Meter traversalStarted;
		private volatile Meter traversalSuccess;
		private volatile Meter traversalErrors;
		private volatile Counter traversalErrorsCounter;
		private volatile Meter traversalRetries;
		private volatile Histogram traversalResponseTime;
		private volatile AtomicLong traversalResponseTimeTotal = new AtomicLong();
		private volatile Meter forcedFlushesByService;
		private volatile Meter timeouts;
		private String m_keyspace;
		private MetricRegistry metricRegistry;
		
		Statistics(String keyspace)
		{
			m_keyspace = keyspace;
			metricRegistry = new MetricRegistry();
			
			// The 60-second sliding window limits histogram snapshots to the last minute, while
			// traversalResponseTimeTotal keeps growing for the life of the object.
			Reservoir reservoir  =  new SlidingTimeWindowArrayReservoir(60, TimeUnit.SECONDS);
			
			traversalResponseTime = new Histogram(reservoir);
			// register returns the instance actually held by the registry, which is why the field
			// is reassigned.
			traversalResponseTime = metricRegistry.register(TRAVERSAL_RESPONSE_TIME_HISTO_NAME, traversalResponseTime);
			
			traversalStarted = metricRegistry.meter(TRAVERSAL_START_METER_NAME);
			traversalSuccess = metricRegistry.meter(TRAVERSAL_SUCCESS_METER_NAME);
			traversalErrors = metricRegistry.meter(TRAVERSAL_ERROR_METER_NAME);
			// A counter kept beside the error meter because
			// RennoTiaClientMetricGroup.getTrErrsGauge decrements it to zero on each report, while
			// the meter keeps the cumulative count.
			traversalErrorsCounter = metricRegistry.counter(TRAVERSAL_ERROR_GAUGE_NAME);
			traversalRetries = metricRegistry.meter(TRAVERSAL_RETRIES_METER_NAME);
			forcedFlushesByService = metricRegistry.meter(FORCED_FLUSHES_BY_SERVICE_METER_NAME);
			timeouts = metricRegistry.meter(WAIT_TIMEOUTS_METER_NAME);
			
			createMetricsReporter();
		}
		
		MetricRegistry getMetricRegistry()
		{
			return metricRegistry;
		}
		
		AtomicLong getTraversalResponseTimeTotal()
		{
			return traversalResponseTimeTotal;
		}
		
		Map<String, Set<String>> getEndpointMap()
		{
			return ConnectionStatistics.INSTANCE.getVipConnectionMap();
		}

		long getFlushes()
		{
			return m_flushes.get();
		}

		String getKeyspace()
		{
			return m_keyspace;
		}
		
		/**
		 * Checks the keyspace passed in, not m_keyspace.
		 */
		String getStatus(String strKeyspace)
		{
			//check if mark down
			return RennoTiaClientConfigBean.getInstance().isMarkedDown(strKeyspace) ? "DOWN" : "UP";
		}

		void traversalCompleted(boolean isSuccess, String readMode)
		{
			if (!isSuccess) {
				
				PrometheusMetricGroup.getInstance().incTransactionFail(m_keyspace,readMode);
				traversalErrors.mark();
				traversalErrorsCounter.inc();
			}
			else {
				PrometheusMetricGroup.getInstance().incTransactionSuccess(m_keyspace,readMode);
				traversalSuccess.mark();
			}
		}
		
		/**
		 * Runs only when publishing is enabled in config. Any exception is logged and swallowed,
		 * so a reporter failure never stops the Statistics from being built.
		 */
		private void createMetricsReporter() {
			//Create a sherlock metrics group if enabled
			try
			{
				if ( RennoTiaClientConfigBean.getInstance().isPublishToSherlock() )
				{
					log.debug("Creating metrics group for " + m_keyspace);
					RennoTiaClientMetricGroup mGroup = new RennoTiaClientMetricGroup(this);
					AbstractHeartbeatReporter<?> reporter = DefaultReporter.getReporter(mGroup.getDomain());
					reporter.add(mGroup);
					log.debug("Added default metrics reporter for " + mGroup.getDomain());
				}
			}
			catch (Exception e)
			{
				log.warn("Error while getting metric group", e);
			}
		}

		private void recordResponseTime(long responseTime, String readMode) {

			PrometheusMetricGroup.getInstance().observeResponseTime(m_keyspace,responseTime,readMode);

			traversalResponseTime.update(responseTime);
			traversalResponseTimeTotal.addAndGet(responseTime);
		}
		
		private void recordFailedResponseTime(long responseTime, String readMode) {

			PrometheusMetricGroup.getInstance().observeFailedResponseTime(m_keyspace,responseTime,readMode);

		}
		
		private void traversalStarted(String readMode) {
			PrometheusMetricGroup.getInstance().incTransactionRequests(m_keyspace,readMode);
			traversalStarted.mark();	
		}

		private void recordTimeout(String readMode)
		{
			PrometheusMetricGroup.getInstance().incTransactionTimeouts(m_keyspace,readMode);
			timeouts.mark();
		}
		
		private void flushByService()
		{
			PrometheusMetricGroup.getInstance().incForcedFlushesByService(m_keyspace);
			forcedFlushesByService.mark();
		}

	}
	
	/**
	 * Counts errors per ErrorKind for one host, guarding the plain HashMap with its own monitor
	 * for both updates and copies. A null kind is counted as UNKNOWN. For example, two TIMEOUT
	 * calls leave TIMEOUT mapped to 2.
	 */
	static final class ErrorStatistics
	{
		private final Map<ErrorKind, Integer> m_errors = new HashMap<ErrorKind, Integer>();

		Map<ErrorKind, Integer> getErrorMap() {
			
			synchronized (m_errors) {
				return new HashMap<ErrorKind, Integer>(m_errors);
			}
		}
		
		private void countError(ErrorKind kind) {
			
			ErrorKind errorKind = kind;
			
			if (null == errorKind ) {
				
				errorKind = ErrorKind.UNKNOWN;
			}
			
			synchronized (m_errors) {
				
				Integer nCount = m_errors.get(errorKind);
				if (nCount == null) {
					
					nCount = 0;
				}
				m_errors.put(errorKind,  nCount + 1);
			}
		}
	}
	
	Map<String, ErrorStatistics> getAllErrorStatistics()
	{
		return new HashMap<String, ErrorStatistics>(m_errorstats);
	}
	
	/**
	 * Holds two views of the connection layout that must stay consistent: host to vip in
	 * m_connections, and vip to its hosts in m_vipConnectionMap. The mutators are synchronized so
	 * both views change together. getVipConnectionMap returns a new outer map whose Set values are
	 * the same instances that addHost and removeHost modify.
	 */
	static final class ConnectionStatistics 
	{

		private final Map<String, String> m_vipDCMap = new ConcurrentHashMap<String, String>();
		private final Map<String, Set<String>> m_vipConnectionMap = new ConcurrentHashMap<String, Set<String>>();
		private Map<String, String> m_connections = new ConcurrentHashMap<String, String>();
		private Set<String> blackListedConnections = new HashSet<String>();
		
		private static final ConnectionStatistics INSTANCE = new ConnectionStatistics();

		private ConnectionStatistics()
		{}
		
		private void addVips(String vip, String dc)
		{
			m_vipDCMap.put(vip, dc);
		}
		
		private Map<String, Set<String>> getVipConnectionMap()
		{
			return new HashMap<String, Set<String>>(m_vipConnectionMap);
		}
		
		private synchronized void addHost(String strHost, String vip)
		{
			m_connections.put(strHost, vip);
			Set<String> hosts = m_vipConnectionMap.get(vip);
			if ( hosts == null )
			{
				hosts = new HashSet<String>();
				m_vipConnectionMap.put(vip, hosts);
			}
			hosts.add(strHost);
		}
		
		private synchronized void removeHost(String strHost)
		{
			String vip = m_connections.remove(strHost);
			if(vip == null )
			{
				log.warn("host {} not found in connections map", strHost );
				return;
			}
			Set<String> hosts = m_vipConnectionMap.get(vip);
			if( hosts == null )
			{
				log.warn("vip {} not found for vipconnection map", vip);
				return;
			}
			// When only one host is left under the vip, the whole vip entry is removed so no empty
			// host sets remain.
			if( hosts.size() == 1)
			{
				m_vipConnectionMap.remove(vip);
			}
			else
			{
				hosts.remove(strHost);
			}
		}

		private synchronized void removeAllHostConnections()
		{
			m_connections.clear();
			m_vipConnectionMap.clear();
		}

		private synchronized void setBlackList(Set<String> blackList) {
			// The set is copied and replaced wholesale, so later changes to the caller's set have
			// no effect here.
			blackListedConnections = new HashSet<>(blackList);
		}

		String getServiceHost()
		{
			return RennoTiaClientConfigBean.getInstance().getServiceHost();
		}

		String getFailoverServiceHost()
		{
			return RennoTiaClientConfigBean.getInstance().getFailoverServiceHost();
		}

		Map<String, String> getConnections() 
		{
			return new HashMap<String, String>(m_connections);
		}
		
		Map<String, String> getVips() 
		{
			return new HashMap<String, String>(m_vipDCMap);
		}

		Set<String> getBlackListedConnections() {
			return new HashSet<>(blackListedConnections);
		}

	}


}
