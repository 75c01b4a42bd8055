// Stand-in for the host's status page interface (com.ebay.kernel.component.IComponentStatusXml).
package com.ebay.kernel.component;

import com.ebay.kernel.util.xml.IXmlStreamWriter;

import java.util.List;
import java.util.Map;

public interface IComponentStatusXml {
    String getName();

    String getAlias();

    String getStatus();

    List<?> getProperties();

    void renderXml(IXmlStreamWriter writer, Map<String, String> props);
}
