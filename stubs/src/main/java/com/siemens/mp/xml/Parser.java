/*
 * Stand-in for the Siemens phone API com.siemens.mp.xml.Parser: an event parser whose subclass
 * receives documentStart, elementStart (name and attributes), getPCData (the text of an element),
 * elementEnd and documentEnd. parseFileXML reads the file through the file: connection and hands
 * the parsing to the JDK's SAX parser.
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
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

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
        Events events = new Events();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            try {
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (Exception ignored) {
                // a parser without this feature reads no external DTD anyway
            }
            SAXParser parser = factory.newSAXParser();
            parser.parse(in, events);
        } catch (SAXException e) {
            if (events.thrown != null) {
                throw events.thrown;
            }
            throw new IOException(e.getMessage());
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new IOException(e.getMessage());
        }
        if (events.thrown != null) {
            throw events.thrown;
        }
    }

    /** Turns SAX events into the callbacks; an exception from a callback stops the parse. */
    private class Events extends DefaultHandler {

        RuntimeException thrown;
        private final StringBuffer text = new StringBuffer();

        public void startDocument() throws SAXException {
            try {
                documentStart();
            } catch (RuntimeException e) {
                throw stop(e);
            }
        }

        public void endDocument() throws SAXException {
            try {
                flushText();
                documentEnd();
            } catch (RuntimeException e) {
                throw stop(e);
            }
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            try {
                flushText();
                int count = attributes.getLength();
                String[] names = new String[count];
                String[] values = new String[count];
                for (int i = 0; i < count; i++) {
                    names[i] = attributes.getQName(i);
                    values[i] = attributes.getValue(i);
                }
                elementStart(qName, names, count, values);
            } catch (RuntimeException e) {
                throw stop(e);
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            try {
                flushText();
                elementEnd(qName);
            } catch (RuntimeException e) {
                throw stop(e);
            }
        }

        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        private void flushText() {
            if (text.length() == 0) {
                return;
            }
            String data = text.toString();
            text.setLength(0);
            if (data.trim().length() > 0) {
                getPCData(data);
            }
        }

        private SAXException stop(RuntimeException e) {
            thrown = e;
            return new SAXException(e);
        }
    }
}
