/*
 * Downloads a document from a URL on a background thread and hands the raw text to a listener on
 * the UI thread. Static helpers parse such text into a DOM and read element text. Only the first
 * string passed to execute is fetched. Fetch and parse failures are logged and come back as null
 * rather than thrown, so the listener and callers of getDomElement must handle null.
 */
package com.fenberen.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLParser extends AsyncTask<String, Void, String> {

    private static final String TAG = "XMLParser";

    public interface OnXmlReturnedListener {
        public void returnXML(String xml);
    }

    /**
     * Must be non-null: onPostExecute calls it without a check.
     */
    private OnXmlReturnedListener mXmlReturnedListener;

    public XMLParser(OnXmlReturnedListener onXmlReturnedListener) {
        Logging.logInfoIfEnabled(TAG, "XMLParser has been instantiated.", Log.INFO);
        mXmlReturnedListener = onXmlReturnedListener;
    }

    /**
     * Parses XML data into a DOM Document
     *
     * @param xml - XML data
     */
    public static Document getDomElement(String xml) {
        Document doc = null;
        DocumentBuilder db;
        DocumentBuilderFactory dbf;
        InputSource is;
        StringReader sr;

        try {
            dbf = DocumentBuilderFactory.newInstance();
            // Refuse external entities where the parser supports these features
            try {
                // setFeature throws ParserConfigurationException when the parser lacks a feature;
                // the inner catch lets parsing go on with the parser's default for that feature.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException unsupported) {
                // parser does not support these features
            }
            db = dbf.newDocumentBuilder();

            is = new InputSource();
            // A null string throws NullPointerException here, which none of the catches below
            // handle.
            sr = new StringReader(xml);
            is.setCharacterStream(sr);

            // Returns null when the text is not well-formed XML, since the SAXException is caught
            // and doc keeps its initial value.
            doc = db.parse(is);
        } catch (ParserConfigurationException e) {
            Logging.logInfoIfEnabled("getDomElement :: ", "getDomElement :: Error: " + e.getMessage(), Log.ERROR);
        } catch (SAXException e) {
            Logging.logInfoIfEnabled("getDomElement :: ", "getDomElement :: Error: " + e.getMessage(), Log.ERROR);
        } catch (IOException e) {
            Logging.logInfoIfEnabled("getDomElement :: ", "getDomElement :: Error: " + e.getMessage(), Log.ERROR);
        }

        return doc;
    }

    /**
     * Returns the text value of a given node
     *
     * @param node - node to get value from
     */
    public static final String getElementValue(Node node) {
        Node child;

        if (node != null) {
            if (node.hasChildNodes()) {
                // Returns the first direct text child, skipping any element or comment children
                // before it. CDATA sections are a separate node type and are not matched.
                for (child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue();
                    }
                }
            }
        }
        // Also returned for a null node, a node without children, or one whose children hold no
        // plain text node, so callers cannot tell these cases from a literal value of that word.
        return "Undefined";
    }

    /**
     * Fetches the text value of the first child element with the given tag name
     *
     * @param item - element to search in
     * @param str  - tag name
     */
    public static String getValue(Element item, String str) {
        // getElementsByTagName searches all descendants in document order, so a nested element
        // with the same tag can be the one read. With no match, item(0) is null and the result is
        // "Undefined".
        NodeList n = item.getElementsByTagName(str);
        return XMLParser.getElementValue(n.item(0));
    }

    @Override
    protected String doInBackground(String... url) {
        // Any URLs after the first are ignored.
        return getXmlFromUrl(url[0]);
    }

    /**
     * Gets XML from URL
     *
     * @param url - String URL to grab from
     */
    public String getXmlFromUrl(String url) {
        String xml = null;

        try {
            HttpGet httpGet = new HttpGet(url);

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = httpclient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            // The whole response body is read into memory as one string, whatever the status code.
            xml = EntityUtils.toString(httpEntity);

        } catch (UnsupportedEncodingException e) {
            Logging.logInfoIfEnabled("getXmlFromUrl :: ", "getXmlFromUrl :: Error: " + e.getMessage(), Log.ERROR);
        } catch (ClientProtocolException e) {
            Logging.logInfoIfEnabled("getXmlFromUrl :: ", "getXmlFromUrl :: Error: " + e.getMessage(), Log.ERROR);
        } catch (IOException e) {
            Logging.logInfoIfEnabled("getXmlFromUrl :: ", "getXmlFromUrl :: Error: " + e.getMessage(), Log.ERROR);
        }

        return xml;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Runs on the UI thread and receives null when the request failed.
        mXmlReturnedListener.returnXML(result);
    }
}
