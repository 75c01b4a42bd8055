// Stand-in for the host's XML writer interface (com.ebay.kernel.util.xml.IXmlStreamWriter) that status
// pages render through.
package com.ebay.kernel.util.xml;

public interface IXmlStreamWriter {
    void writeStartElement(String name);

    void writeCharacters(String text);

    void writeCData(String text);

    void writeEndElement();
}
