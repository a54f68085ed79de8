/*
 * Replacement for ksoap2, which no registry reached here serves, with only the members that
 * SyncProcessor calls: writes the
 * request object as a SOAP 1.1 envelope and parses the reply body into SoapObject trees: an element
 * typed xsd:boolean gives a Boolean, an array a Vector, another leaf its text.
 */
package org.ksoap2.serialization;

import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The first property of the reply's body element, which holds what the method returned.
     */
    public Object getResponse() {
        SoapObject body = (SoapObject) bodyIn;
        return body.values.isEmpty() ? null : body.getProperty(0);
    }

    /**
     * Returns the envelope as a String, whereas ksoap2's write takes an XmlSerializer and writes
     * to it.
     */
    public String write() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"").append(ENV).append("\" xmlns:c=\"").append(ENC)
                .append("\" xmlns:d=\"").append(XSD).append("\" xmlns:i=\"").append(XSI).append("\"><v:Body>");
        writeObject(xml, request);
        return xml.append("</v:Body></v:Envelope>").toString();
    }

    private void writeObject(StringBuilder xml, SoapObject object) {
        xml.append("<n0:").append(object.name).append(" xmlns:n0=\"").append(escape(object.namespace)).append("\">");
        for (int i = 0; i < object.names.size(); i++) {
            Object value = object.values.get(i);
            String type = value instanceof Integer ? "int" : value instanceof Long ? "long"
                    : value instanceof Boolean ? "boolean" : "string";
            xml.append('<').append(object.names.get(i)).append(" i:type=\"d:").append(type).append("\">")
                    .append(escape(String.valueOf(value))).append("</").append(object.names.get(i)).append('>');
        }
        xml.append("</n0:").append(object.name).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Reads from an InputStream and throws an Exception with the fault's text when the reply is a
     * Fault. Ksoap2's parse takes an XmlPullParser and stores a SoapFault in bodyIn, which
     * getResponse then throws.
     */
    public void parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
        Element body = firstChild(envelope);
        Element content = body == null ? null : firstChild(body);
        if (content == null) {
            throw new Exception("SOAP reply without body");
        }
        if ("Fault".equals(content.getLocalName())) {
            throw new Exception(content.getTextContent().trim());
        }
        bodyIn = read(content);
    }

    private static Element firstChild(Element element) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    private static Object read(Element element) {
        String type = element.getAttributeNS(XSI, "type");
        type = type.substring(type.indexOf(':') + 1);
        Element child = firstChild(element);
        if (child == null && !type.equals("Array")) {
            String text = element.getTextContent();
            return type.equals("boolean") ? Boolean.valueOf(text.trim()) : text;
        }
        if (type.equals("Array") || element.hasAttributeNS(ENC, "arrayType")) {
            Vector<Object> items = new Vector<>();
            for (; child != null; child = nextSibling(child)) {
                items.add(read(child));
            }
            return items;
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (; child != null; child = nextSibling(child)) {
            object.addProperty(child.getLocalName(), read(child));
        }
        return object;
    }

    private static Element nextSibling(Element element) {
        for (Node node = element.getNextSibling(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }
}
