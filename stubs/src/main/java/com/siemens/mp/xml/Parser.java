/*
 * Stand-in for the Siemens phone API com.siemens.mp.xml.Parser: an event parser whose subclass
 * receives documentStart, elementStart (name and attributes), getPCData (the text of an element),
 * elementEnd and documentEnd. parseFileXML reads the file through the file: connection and hands
 * the parsing to the JDK's StAX parser (javax.xml.stream, which MicroEmulator's MIDlet class loader
 * leaves to the system; SAX's org.xml.sax classes it would try to instrument).
 * - Text is delivered once per run of text, before the next start or end tag; runs that are only
 *   white space (the indentation between elements) are not delivered.
 * - A callback aborts the parse by throwing: the exception leaves parseFileXML unchanged.
 * - A file that cannot be read gives an IOException; malformed XML gives an IOException whose
 *   message is the parser's.
 */
package com.siemens.mp.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class Parser {

    protected abstract void documentStart();

    protected abstract void documentEnd();

    protected abstract void elementStart(String name, String[] attrNames, int attrCount, String[] attrValues);

    protected abstract void elementEnd(String name);

    protected abstract void getPCData(String data);

    public void parseFileXML(String url) throws IOException {
        InputConnection connection = (InputConnection) Connector.open(url, Connector.READ);
        try {
            InputStream in = connection.openInputStream();
            try {
                parse(in);
            } finally {
                in.close();
            }
        } finally {
            connection.close();
        }
    }

    private void parse(InputStream in) throws IOException {
        StringBuffer text = new StringBuffer();
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.FALSE);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            try {
                documentStart();
                while (reader.hasNext()) {
                    switch (reader.next()) {
                    case XMLStreamConstants.START_ELEMENT:
                        flushText(text);
                        int count = reader.getAttributeCount();
                        String[] names = new String[count];
                        String[] values = new String[count];
                        for (int i = 0; i < count; i++) {
                            names[i] = reader.getAttributeLocalName(i);
                            values[i] = reader.getAttributeValue(i);
                        }
                        elementStart(reader.getLocalName(), names, count, values);
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        flushText(text);
                        elementEnd(reader.getLocalName());
                        break;
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.CDATA:
                    case XMLStreamConstants.SPACE:
                        text.append(reader.getText());
                        break;
                    default:
                        break;
                    }
                }
                flushText(text);
                documentEnd();
            } finally {
                reader.close();
            }
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** Hands a run of text on once, unless it is only white space. */
    private void flushText(StringBuffer text) {
        if (text.length() == 0) {
            return;
        }
        String data = text.toString();
        text.setLength(0);
        if (data.trim().length() > 0) {
            getPCData(data);
        }
    }
}
