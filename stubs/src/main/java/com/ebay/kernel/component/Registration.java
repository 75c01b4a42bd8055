// Stand-in for the host's component registry (com.ebay.kernel.component.Registration). It is up before
// libraries load, so it holds its own index component from the start; it keeps what is registered, and it
// offers the host's side: render(alias) writes a registered component as XML through an IXmlStreamWriter,
// then passes it through the component's XSL template when one is registered.
package com.ebay.kernel.component;

import com.ebay.kernel.util.xml.IXmlStreamWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public final class Registration {
    private static final Map<String, IComponentStatusXml> COMPONENTS = new ConcurrentHashMap<>();
    private static final Map<String, URL> TEMPLATES = new ConcurrentHashMap<>();

    static {
        registerComponent(new IComponentStatusXml() {
            public String getName() {
                return "Components";
            }

            public String getAlias() {
                return "components";
            }

            public String getStatus() {
                return "Running";
            }

            public List<?> getProperties() {
                return new ArrayList<>(COMPONENTS.keySet());
            }

            public void renderXml(IXmlStreamWriter writer, Map<String, String> props) {
                for (IComponentStatusXml component : COMPONENTS.values()) {
                    writer.writeStartElement("Component");
                    writer.writeCharacters(component.getAlias() + ": " + component.getName());
                    writer.writeEndElement();
                }
            }
        });
    }

    private Registration() {
    }

    public static void registerComponent(IComponentStatusXml component) {
        registerComponent(component, null);
    }

    public static void registerComponent(IComponentStatusXml component, URL url) {
        COMPONENTS.put(component.getAlias(), component);
    }

    public static void registerXslTemplate(IComponentStatusXml component, URL xsl) {
        TEMPLATES.put(component.getAlias(), xsl);
    }

    public static Collection<String> getComponentNameIterable() {
        List<String> names = new ArrayList<>();
        COMPONENTS.values().forEach(c -> names.add(c.getName()));
        return Collections.unmodifiableList(names);
    }

    /**
     * The host's side: the component registered under this alias as XML, transformed by its XSL template
     * when one is registered; null when nothing is registered under the alias.
     */
    public static String render(String alias, Map<String, String> props) throws Exception {
        IComponentStatusXml component = COMPONENTS.get(alias);
        if (component == null) return null;
        StringWriter out = new StringWriter();
        XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        xml.writeStartDocument();
        xml.writeStartElement("Component");
        xml.writeAttribute("name", component.getName());
        xml.writeAttribute("alias", component.getAlias());
        xml.writeAttribute("status", component.getStatus());
        component.renderXml(new XmlWriter(xml), props);
        xml.writeEndElement();
        xml.writeEndDocument();
        xml.close();
        URL xsl = TEMPLATES.get(alias);
        if (xsl == null) return out.toString();
        StringWriter html = new StringWriter();
        TransformerFactory.newInstance().newTransformer(new StreamSource(xsl.openStream()))
                .transform(new StreamSource(new StringReader(out.toString())), new StreamResult(html));
        return html.toString();
    }

    private static final class XmlWriter implements IXmlStreamWriter {
        private final XMLStreamWriter xml;

        XmlWriter(XMLStreamWriter xml) {
            this.xml = xml;
        }

        public void writeStartElement(String name) {
            run(() -> xml.writeStartElement(name));
        }

        public void writeCharacters(String text) {
            run(() -> xml.writeCharacters(text));
        }

        public void writeCData(String text) {
            run(() -> xml.writeCData(text));
        }

        public void writeEndElement() {
            run(xml::writeEndElement);
        }

        private interface Step {
            void run() throws XMLStreamException;
        }

        private static void run(Step step) {
            try {
                step.run();
            } catch (XMLStreamException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
