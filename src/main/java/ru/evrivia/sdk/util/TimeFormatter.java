package ru.evrivia.sdk.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Time and XML helpers of the VAST processing.
 */
public class TimeFormatter {

    private static final String TAG = "TimeFormatter";

    /**
     * @param seconds whole seconds
     * @return the time as minutes and seconds, e.g. 75 gives "1:15"
     */
    public static String format(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Parses a VAST time, HH:MM:SS or HH:MM:SS.mmm.
     *
     * @param time VAST time
     * @return the time in milliseconds
     */
    public static long parseTime(String time) {
        String[] parts = time.trim().split(":");
        String[] seconds = parts[2].split("\\.");
        long millis = (Long.parseLong(parts[0]) * 3600L + Long.parseLong(parts[1]) * 60L
                + Long.parseLong(seconds[0])) * 1000L;
        if (seconds.length > 1) {
            // ".5" is half a second, so the fraction is read as digits of a second
            millis += Math.round(Double.parseDouble("0." + seconds[1]) * 1000d);
        }
        return millis;
    }

    /**
     * @param node an element
     * @return the element's text (CDATA included) without surrounding white space, or null
     */
    public static String getElementValue(Node node) {
        String value = node.getTextContent();
        return value == null ? null : value.trim();
    }

    /**
     * @param xml       XML text
     * @param requestId identifier of the request the text belongs to, for the log
     * @return the parsed document, or null when the text is not well-formed XML
     */
    public static Document parseDocument(String xml, Long requestId) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setCoalescing(true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            Logger.e(TAG, Logger.formatRequestId(requestId) + "Couldn't parse XML document: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * @param document document to write out
     * @return the document as XML text, or null when it cannot be written
     */
    public static String documentToString(Document document) {
        try {
            StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            Logger.e(TAG, "Couldn't write XML document: " + e.getMessage(), e);
            return null;
        }
    }
}
