/*
 * Publishes the client's status as a component page. The single instance starts a daemon thread
 * that waits until the registration framework lists at least one component. It then registers this
 * page with its XSL template, followed by the error and connection pages. On each render,
 * renderXml reads the shared RennoTiaClientStatistics singleton and writes the client version, the
 * recent status and one StatEntry per keyspace. Within each entry, extractMeterMetrics and
 * extractHistoMetrics turn each named meter and histogram into formatted child elements. The class
 * only reads those statistics and keeps no state beyond its constants and the singleton.
 */
package org.rennotia.client.gremlin.driver.remote;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Snapshot;
import com.ebay.kernel.component.IComponentStatusXml;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.util.xml.IXmlStreamWriter;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code RennoTiaClientCompStatus} displays the RennoTia client connectivity and usage statistics.
 */
final class RennoTiaClientCompStatus implements IComponentStatusXml {
  private static final Logger log = LoggerFactory.getLogger(RennoTiaClientCompStatus.class);

  private static final String COMPONENT_ALIAS = "nugraphclient";
  private static final String COMPONENT_NAME = "RennotiaClient";
  private static final String COMPONENT_STATUS = "Created";

  private static final String XSL_RESOURCE = "/xsl/RennoTiaClientComponentStatus.xsl";

  /**
   * Sleeps one second, then checks Registration.getComponentNameIterable, repeating until that
   * returns a non-empty collection, and then calls init once. Because the sleep comes before each
   * check, registration happens at least one second after the thread starts. An interrupt during
   * the sleep restores the interrupt flag and ends the thread without registering anything.
   */
  private static final Thread initThread = new Thread() {
    @Override public void run() {
      Collection<String> c;
      do {
        try {
          Thread.sleep(1000);
        }
        catch (final InterruptedException e) {
          log.debug("Interrupted during sleep of RennoTiaClientCompStatus", e);
          Thread.currentThread().interrupt();
          return;
        }
        c = Registration.getComponentNameIterable();
      }
      // Wait for enough of the Registration framework to exist to successfully register our components
      while (c == null || c.isEmpty());
      init();
    }
  };

  /**
   * Looks up the XSL on the classpath. If it is absent or the lookup throws, the URL stays null,
   * no template is registered, and this page is still registered, with a null URL. The error and
   * connection pages are registered after this one in the same call.
   */
  private static void init() {
     URL xslResourceUrl = null;
     try {
       xslResourceUrl = INSTANCE.getClass().getResource(XSL_RESOURCE);
     } catch (Exception ex) {
       log.warn("Error loading XSL", ex);
       ex.printStackTrace(System.out);
     }

     if (xslResourceUrl != null) {
       Registration.registerXslTemplate(INSTANCE, xslResourceUrl);
     }
     Registration.registerComponent(INSTANCE, xslResourceUrl);
     Registration.registerComponent(RennoTiaClientErrorCompStatus.INSTANCE);
     Registration.registerComponent(RennoTiaClientConnectionCompStatus.INSTANCE);
  }

  /**
   * Declared after initThread so that the thread object already exists when the constructor starts
   * it. init reads INSTANCE only after the thread's first one-second sleep.
   */
  private static final RennoTiaClientCompStatus INSTANCE = new RennoTiaClientCompStatus();

  static RennoTiaClientCompStatus getInstance() {
    return INSTANCE;
  }

  /**
   * Starting the thread here ties registration to the creation of the single instance. As a
   * daemon, the thread does not keep the JVM alive while it waits.
   */
  private RennoTiaClientCompStatus() {
    initThread.setDaemon(true);
    initThread.start();
  }

  @Override public String getName() {
    return COMPONENT_NAME;
  }

  @Override public String getAlias() {
    return COMPONENT_ALIAS;
  }

  @Override public String getStatus() {
    return COMPONENT_STATUS;
  }

  @Override public List<?> getProperties() {
    // Returns a new empty list on each call; this page exposes its data only through renderXml.
    return new ArrayList<String>();
  }

  /**
   * Writes ClientVersion and RecentStatus once, then one StatEntry per keyspace from
   * RennoTiaClientStatistics.
   */
  @Override public void renderXml(final IXmlStreamWriter xmlStreamWriter, final Map<String, String> props) {
    xmlStreamWriter.writeStartElement("ClientVersion");
    xmlStreamWriter.writeCharacters(getClientVersion());
    xmlStreamWriter.writeEndElement();      

    xmlStreamWriter.writeStartElement("RecentStatus");
    xmlStreamWriter.writeCharacters(RennoTiaClientStatistics.INSTANCE.getRecentStatus());
    xmlStreamWriter.writeEndElement();

    // Writes one StatEntry per key of getAllStatistics, and the key is written as the Keyspace
    // element.
    for (Entry<String, RennoTiaClientStatistics.Statistics> entry : RennoTiaClientStatistics.INSTANCE.getAllStatistics().entrySet()) {

      RennoTiaClientStatistics.Statistics stats = entry.getValue();

      // The meters and histograms below are looked up in these registry maps by the name constants
      // of RennoTiaClientStatistics.
      Map<String,Histogram> histos = stats.getMetricRegistry().getHistograms();
      Map<String,Meter> metricMap  = stats.getMetricRegistry().getMeters();

      xmlStreamWriter.writeStartElement("StatEntry");

      xmlStreamWriter.writeStartElement("Keyspace");   
      xmlStreamWriter.writeCharacters(entry.getKey());
      xmlStreamWriter.writeEndElement();      

      xmlStreamWriter.writeStartElement("Status");   
      xmlStreamWriter.writeCharacters(stats.getStatus(entry.getKey()));
      xmlStreamWriter.writeEndElement();      

      extractMeterMetrics(RennoTiaClientStatistics.TRAVERSAL_START_METER_NAME, metricMap, xmlStreamWriter);

      extractMeterMetrics(RennoTiaClientStatistics.TRAVERSAL_SUCCESS_METER_NAME, metricMap, xmlStreamWriter);

      extractMeterMetrics(RennoTiaClientStatistics.TRAVERSAL_ERROR_METER_NAME, metricMap, xmlStreamWriter);

      extractMeterMetrics(RennoTiaClientStatistics.TRAVERSAL_RETRIES_METER_NAME, metricMap, xmlStreamWriter);

      // The running total of response times is written as a rounded, grouped integer before the
      // histogram elements. For example, 1234567.6 becomes "1,234,568".
      xmlStreamWriter.writeStartElement(RennoTiaClientStatistics.TRAVERSAL_RESPONSE_TIME_HISTO_NAME + ".total");   
      xmlStreamWriter.writeCharacters(formatInt(stats.getTraversalResponseTimeTotal().doubleValue()));
      xmlStreamWriter.writeEndElement();      
      extractHistoMetrics(RennoTiaClientStatistics.TRAVERSAL_RESPONSE_TIME_HISTO_NAME, histos, xmlStreamWriter);

      extractMeterMetrics(RennoTiaClientStatistics.WAIT_TIMEOUTS_METER_NAME, metricMap, xmlStreamWriter);

      xmlStreamWriter.writeStartElement("FlushCount");
      xmlStreamWriter.writeCharacters(Long.toString(stats.getFlushes()));
      xmlStreamWriter.writeEndElement();

      xmlStreamWriter.writeStartElement("ConnectEndpoint");
      // Read from the statistics singleton rather than the per-keyspace entry, so every StatEntry
      // shows the same value.
      xmlStreamWriter.writeCData(RennoTiaClientStatistics.INSTANCE.getConnectEndpoint());
      xmlStreamWriter.writeEndElement();

      // Joins the endpoint map as "key: [a, b]" pairs separated by ", ". For example, {k1=[a,b],
      // k2=[c]} gives "k1: [a, b], k2: [c]", with order set by the map and set iteration.
      StringBuilder bldr = new StringBuilder();
      for (Entry<String, Set<String>> keyVal : stats.getEndpointMap().entrySet()) {
        if (bldr.length() > 0) bldr.append(", ");
        bldr.append(keyVal.getKey()).append(": ").append(Arrays.toString(keyVal.getValue().toArray()));
      }

      xmlStreamWriter.writeStartElement("RPCEndpoints");
      xmlStreamWriter.writeCData(bldr.toString());
      xmlStreamWriter.writeEndElement();

      xmlStreamWriter.writeEndElement();        
    }
  }

  /**
   * Rounds to the nearest long and groups digits by the default locale. For example, 1234.5 gives
   * "1,235" in an English locale.
   */
  private static String formatInt(final double d) {
    return String.format("%,d", Math.round(d));
  }

  /**
   * Keeps two decimals with grouping; for example, 1234.567 gives "1,234.57".
   */
  private static String formatWithFraction(final double d) {
    return String.format("%,.2f", d);
  }

  /**
   * Same as formatInt but with a trailing space; for example, 12.4 gives "12 ".
   */
  private static String formatRateInt(final double d) {
    return String.format("%,d ", Math.round(d));
  }

  /**
   * Writes ten elements, each named by the metric plus a suffix (.75pct to .999pct, .max, .mean,
   * .median, .min, .stdDev). Mean and stdDev keep two decimals; the rest are rounded integers.
   * Since results is a HashMap, the elements are written in its iteration order, not the order
   * they are put.
   */
  private void extractHistoMetrics(
			   final String metric, 
			   final Map<String,Histogram> 
			   histos, 
			   final IXmlStreamWriter xmlStreamWriter) {
    // All ten values come from this single snapshot, so they describe the same set of samples.
    final Snapshot snap = histos.get(metric).getSnapshot();

    Map<String, String> results = new HashMap<String, String>();
    results.put(metric + ".75pct" , formatInt(snap.get75thPercentile()));
    results.put(metric + ".95pct", formatInt(snap.get95thPercentile()));
    results.put(metric + ".98pct", formatInt(snap.get98thPercentile())); 
    results.put(metric + ".99pct", formatInt(snap.get99thPercentile()));
    results.put(metric + ".999pct", formatInt(snap.get999thPercentile()));
    results.put(metric + ".max", formatInt(snap.getMax()));
    results.put(metric + ".mean", formatWithFraction(snap.getMean()));
    results.put(metric + ".median", formatInt(snap.getMedian()));
    results.put(metric + ".min", formatInt(snap.getMin()));
    results.put(metric + ".stdDev", formatWithFraction(snap.getStdDev()));

    for (Entry<String, String> entry: results.entrySet()) {
      xmlStreamWriter.writeStartElement(entry.getKey());   
      xmlStreamWriter.writeCharacters(entry.getValue());
      xmlStreamWriter.writeEndElement();                  
    }

  }

  /**
   * Writes metric.count plus the one-, five- and fifteen-minute rates. The rates are rounded
   * integers with a trailing space, for example "3 ". Element order follows HashMap iteration, as
   * in extractHistoMetrics.
   */
  private void extractMeterMetrics(
	      final String metric, 
	      final Map<String,Meter> map,
	      final IXmlStreamWriter xmlStreamWriter) {

    final Meter m = map.get(metric);

    final Map<String, String>results = new HashMap<String, String>();
    results.put(metric+ ".count", formatInt(m.getCount()));
    results.put(metric+ ".01m", formatRateInt(m.getOneMinuteRate()));
    results.put(metric+ ".05m", formatRateInt(m.getFiveMinuteRate()));
    results.put(metric+ ".15m", formatRateInt(m.getFifteenMinuteRate()));

    for (Entry<String, String> entry: results.entrySet()) {
      xmlStreamWriter.writeStartElement(entry.getKey());   
      xmlStreamWriter.writeCharacters(entry.getValue());
      xmlStreamWriter.writeEndElement();                  
    }
  }

  /**
   * Reads the manifest version of this class's package. It tries the implementation version first,
   * then the specification version when that is null or blank. It returns "UNKNOWN" when both are
   * missing or the package is null.
   */
  static String getClientVersion() {
    String strClientVersion = null;
    Package objPackage = RennoTiaClientCompStatus.class.getPackage();

    if (objPackage != null) {
      strClientVersion = objPackage.getImplementationVersion();
    }

    if (objPackage != null && (strClientVersion == null || strClientVersion.trim().isEmpty())) {
      strClientVersion = objPackage.getSpecificationVersion();
    }

    if (strClientVersion == null || strClientVersion.trim().isEmpty()) {
      strClientVersion = "UNKNOWN";
    }

    return strClientVersion;
  }
}
