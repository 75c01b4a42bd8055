/*
 * Adds a component status page for errors, reading RennoTiaClientStatistics' error statistics
 * afresh on each call. Each key is an endpoint whose map counts errors by ErrorKind. getProperties
 * and renderXml format the same counts and differ only in the separator and the output form.
 */
package org.rennotia.client.gremlin.driver.remote;

import com.ebay.kernel.component.IComponentStatusXml;
import com.ebay.kernel.util.xml.IXmlStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.rennotia.client.gremlin.driver.remote.RennoTiaClientStatistics.ErrorStatistics;
import org.rennotia.client.gremlin.driver.remote.RennoTiaError.ErrorKind;

/**
 * Status page of per-endpoint error counts by ErrorKind. Registered by
 * RennoTiaClientCompStatus.init.
 */
final class RennoTiaClientErrorCompStatus implements IComponentStatusXml {
  private static final String COMPONENT_ALIAS = "nugraphclienterror";
  private static final String COMPONENT_NAME = "RennotiaClientError";
  private static final String COMPONENT_STATUS = "Created";

  static final RennoTiaClientErrorCompStatus INSTANCE = new RennoTiaClientErrorCompStatus();

  private RennoTiaClientErrorCompStatus() {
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

    List<Map<String, String>> list = new ArrayList<Map<String, String>>();

    for (Map.Entry<String, ErrorStatistics> entry : RennoTiaClientStatistics.INSTANCE.getAllErrorStatistics().entrySet()) {
      ErrorStatistics stats = entry.getValue();
      StringBuilder bldr = new StringBuilder();
      // Each kind becomes "KIND: count" on its own line, for example "A: 3\nB: 1\n". An endpoint
      // with no counted errors gets an empty string.
      for (Map.Entry<ErrorKind, Integer> error : stats.getErrorMap().entrySet()) {
        bldr.append(error.getKey()).append(": ").append(error.getValue()).append('\n');
      }

      Map<String, String> property = new HashMap<String, String>();
      property.put(entry.getKey(), bldr.toString());

      list.add(property);
    }

    return list;
  }

  @Override public void renderXml(final IXmlStreamWriter xmlStreamWriter, final Map<String, String> props) {
    for (Map.Entry<String, ErrorStatistics> entry : RennoTiaClientStatistics.INSTANCE.getAllErrorStatistics().entrySet()) {
      ErrorStatistics stats = entry.getValue();
      StringBuilder bldr = new StringBuilder();
      // Joins the same pairs with commas, including a trailing one, for example "A: 3,B: 1,".
      // Order follows the error map's iteration.
      for (Map.Entry<ErrorKind, Integer> error : stats.getErrorMap().entrySet()) {
        bldr.append(error.getKey()).append(": ").append(error.getValue()).append(',');
      }
      // Writes one ErrorsForEndpoint per endpoint, with the endpoint and the joined counts each in
      // CDATA.
      xmlStreamWriter.writeStartElement("ErrorsForEndpoint");

      xmlStreamWriter.writeStartElement("Endpoint");
      xmlStreamWriter.writeCData(entry.getKey());
      xmlStreamWriter.writeEndElement();

      xmlStreamWriter.writeStartElement("Errors");
      xmlStreamWriter.writeCData(bldr.toString());
      xmlStreamWriter.writeEndElement();

      xmlStreamWriter.writeEndElement();
    }
  }
}
