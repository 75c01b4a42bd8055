/*
 * Adds a component status page for connections. Both getProperties and renderXml read
 * RennoTiaClientStatistics' connection statistics afresh on each call, keyed by a name whose
 * connections map each endpoint to its VIP. getProperties returns one text entry per key, while
 * renderXml writes one VipForEndpoint element per endpoint.
 */
package org.rennotia.client.gremlin.driver.remote;

import com.ebay.kernel.component.IComponentStatusXml;
import com.ebay.kernel.util.xml.IXmlStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.rennotia.client.gremlin.driver.remote.RennoTiaClientStatistics.ConnectionStatistics;

/**
 * Status page listing each endpoint and its VIP, per key of getConnectionStatistics. Registered by
 * RennoTiaClientCompStatus.init.
 */
final class RennoTiaClientConnectionCompStatus implements IComponentStatusXml {
  private static final String COMPONENT_ALIAS = "nugraphconnections";
  private static final String COMPONENT_NAME = "RennotiaConnections";
  private static final String COMPONENT_STATUS = "Created";

  static final RennoTiaClientConnectionCompStatus INSTANCE = new RennoTiaClientConnectionCompStatus();

  private RennoTiaClientConnectionCompStatus() {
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

    // Builds one single-entry map per statistics key. Its value holds "endpoint: vip" lines
    // followed by the blacklisted list, for example "e1: v1\n BlacklistedConnections: c1 c2". The
    // label is written even when the list is empty.
    List<Map<String, String>> list = new ArrayList<Map<String, String>>();

    for (Map.Entry<String, ConnectionStatistics> entry : RennoTiaClientStatistics.INSTANCE.getConnectionStatistics().entrySet()) {
      ConnectionStatistics stats = entry.getValue();

      StringBuilder bldr = new StringBuilder();
      for (Map.Entry<String, String> conn : stats.getConnections().entrySet()) {
        bldr.append(conn.getKey()).append(": ").append(conn.getValue()).append('\n');
      }

      bldr.append(" BlacklistedConnections:");
      for (String connection : stats.getBlackListedConnections()) {
        bldr.append(" " + connection);
      }

      Map<String, String> property = new HashMap<String, String>(1);
      property.put(entry.getKey(), bldr.toString());

      list.add(property);
    }

    return list;
  }

  @Override public void renderXml(final IXmlStreamWriter xmlStreamWriter, final Map<String, String> props) {
    for (Map.Entry<String, ConnectionStatistics> entry : RennoTiaClientStatistics.INSTANCE.getConnectionStatistics().entrySet()) {
      ConnectionStatistics stats = entry.getValue();
      // Only endpoint and VIP pairs reach the XML, each in CDATA. The statistics keys and
      // blacklisted connections are left out.
      for (Map.Entry<String, String> conn : stats.getConnections().entrySet()) {
        xmlStreamWriter.writeStartElement("VipForEndpoint");

        xmlStreamWriter.writeStartElement("Endpoint");
        xmlStreamWriter.writeCData(conn.getKey());
        xmlStreamWriter.writeEndElement();

        xmlStreamWriter.writeStartElement("Vip");
        xmlStreamWriter.writeCData(conn.getValue());
        xmlStreamWriter.writeEndElement();

        xmlStreamWriter.writeEndElement();
      }
    }
  }
}
