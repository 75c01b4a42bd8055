/*
 * Publishes one keyspace's traversal metrics through an MCF heartbeat reporter, created by
 * RennoTiaClientStatistics.Statistics when publishing is enabled. The calls must run in order.
 * preReport first captures the keyspace's MetricRegistry maps and takes one snapshot of each
 * histogram. The @Metric getters then read only those captured maps. postReport drops them again.
 * A getter called outside a preReport/postReport pair meets null maps.
 */
package org.rennotia.client.gremlin.driver.remote;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

import org.ebaysf.mcf.annotation.Metric;
import org.ebaysf.mcf.core.MetricGroup;
import org.ebaysf.mcf.core.MetricType;
import org.ebaysf.mcf.core.Resolution;
import org.rennotia.client.gremlin.driver.remote.RennoTiaClientStatistics.Statistics;

final class RennoTiaClientMetricGroup extends MetricGroup
{
	private final Resolution m_res;
	private final Statistics m_stats;
	private Map<String, Meter> meters;
	private Map<String, Counter> counters;
	private Map<String, Histogram> histos;
	private Map<String, Snapshot> snapshots;
	private Map<String, Gauge> gauges;

	RennoTiaClientMetricGroup(Statistics stats){
		
		// Domain and group name are both the shared group name; the only dimension, "keyspace", is
		// what tells groups for different keyspaces apart.
		super(checkDomain(), RennoTiaClientStatistics.DEFAULT_METRIC_GROUP_NAME, checkDimensions(stats));
		m_stats = stats;
		m_res = checkResolution();
	}
	
	private static String checkDomain() {
		return RennoTiaClientStatistics.DEFAULT_METRIC_GROUP_NAME;
	}

	private static Resolution checkResolution() {
		return Resolution.ONE_MINUTE;
	}

	private static SortedMap<String, String> checkDimensions(Statistics stats) {
		
		SortedMap<String, String> result = new TreeMap<String, String>();
		result.put("keyspace", stats.getKeyspace());
		return result;
	}
	
	public Resolution getResolution() {
		return m_res;
	}
    
	/**
	 * Snapshots are taken once here, so every trH* value in one report comes from the same set of
	 * samples even while new response times arrive.
	 */
	public boolean preReport() {
		
		MetricRegistry reg = m_stats.getMetricRegistry();
		meters = reg.getMeters();
		counters = reg.getCounters();
		histos = reg.getHistograms();
		gauges = reg.getGauges();
		
		snapshots = new HashMap<String, Snapshot>(histos.size());
		for (Entry<String, Histogram> ent : histos.entrySet())
		{
			snapshots.put(ent.getKey(), ent.getValue().getSnapshot());
		}
		return true;
	}

	public void postReport() {
		
		meters = null;
		counters = null;
		histos = null;
		snapshots = null;
		gauges = null;
	}
	
	/**
	 * Meter counts are cumulative since the keyspace's Statistics was created, not per report.
	 */
	@Metric( name = "trReqs", type = MetricType.COUNTER_CREATE_GAUGE )
	long getTrReqs()
	{
		Meter traversalReqMeter = meters.get(RennoTiaClientStatistics.TRAVERSAL_START_METER_NAME);		
		return traversalReqMeter.getCount();
	}
    
	@Metric( name = "trSuccess", type = MetricType.COUNTER_CREATE_GAUGE )
	long getTrSuccess()
	{
		Meter traversalReqMeter = meters.get(RennoTiaClientStatistics.TRAVERSAL_SUCCESS_METER_NAME);		
		return traversalReqMeter.getCount();
	}

	@Metric( name = "trErrs", type = MetricType.COUNTER_CREATE_GAUGE )
	long getTrErrs()
	{
		Meter traversalErrorsMeter = meters.get(RennoTiaClientStatistics.TRAVERSAL_ERROR_METER_NAME);		
		return traversalErrorsMeter.getCount();
	}
    
	/**
	 * Drains the counter so each report shows errors since the previous read. For example, a count
	 * of 5 returns 5 and dec(5) brings it to 0. An inc that lands between getCount and dec is not
	 * lost: the counter ends at 1 and that error is reported next time.
	 */
	@Metric( name = "trErrsGauge", type = MetricType.GAUGE )
	long getTrErrsGauge()
	{
		Counter traversalErrorsCounter = counters.get(RennoTiaClientStatistics.TRAVERSAL_ERROR_GAUGE_NAME);
		long count = traversalErrorsCounter.getCount();
		traversalErrorsCounter.dec(count);
		return count;
	}

	@Metric( name = "trRetries", type = MetricType.COUNTER_CREATE_GAUGE )
	long getTrRetries()
	{
		Meter traversalRetriesMeter = meters.get(RennoTiaClientStatistics.TRAVERSAL_RETRIES_METER_NAME);		
		return traversalRetriesMeter.getCount();
	}
	
	/**
	 * Mean times sample count rebuilds the sum of the response times held in the snapshot, which
	 * covers the histogram's 60-second window. For example, a mean of 12.5 over 4 values gives 50.
	 */
	@Metric( name = "trHTotal" )
	long getTrHTotal()
	{
		Snapshot s = snapshots.get(RennoTiaClientStatistics.TRAVERSAL_RESPONSE_TIME_HISTO_NAME);
		return Math.round(s.getMean() * s.getValues().length);
	}
	
	/**
	 * Number of response-time samples currently in the 60-second window, not a running total.
	 */
	@Metric( name = "trHCnt" )
	long getTrHCnt()
	{
		Snapshot s = snapshots.get(RennoTiaClientStatistics.TRAVERSAL_RESPONSE_TIME_HISTO_NAME);
		return s.getValues().length;
	}

	@Metric( name = "trH95pct" )
	double getTrH95pct()
	{
		Snapshot s = snapshots.get(RennoTiaClientStatistics.TRAVERSAL_RESPONSE_TIME_HISTO_NAME);
		return s.get95thPercentile();
	}

	@Metric( name = "trH99pct" )
	double getTrH99pct()
	{
		Snapshot s = snapshots.get(RennoTiaClientStatistics.TRAVERSAL_RESPONSE_TIME_HISTO_NAME);
		return s.get99thPercentile();
	}

	@Metric( name = "trHAvg" )
	double getTrHAvg()
	{
		Snapshot s = snapshots.get(RennoTiaClientStatistics.TRAVERSAL_RESPONSE_TIME_HISTO_NAME);
		return s.getMean();
	}
	
	@Metric( name = "timeouts", type = MetricType.COUNTER_CREATE_GAUGE )
	long getTimeouts()
	{
		Meter waitTimeoutsMeter = meters.get(RennoTiaClientStatistics.WAIT_TIMEOUTS_METER_NAME);		
		return waitTimeoutsMeter.getCount();
	}
}
