/*
 * Turns a VAST XML DOM document into a serializable model whose values are read with XPath
 * queries. The constructor stores the document and request id and then calls initFields, which
 * fills duration, click URLs, impressions, tracking URLs and the Extension-based values (cost, log
 * level, flags and texts) once. Other getters, such as media files, error URLs, skip time, link
 * texts and ad id, query the document again on each call, so they need document to be set. The
 * document and the selected media file are transient: writeObject appends the document as a string
 * and the media file id, and readObject reads them back in that order, rebuilds the document,
 * reruns initFields and selects the media file again by id. Parse failures are logged and give
 * fallback values such as -1 duration, zero cost or null results.
 */
package ru.evrivia.sdk.vast.tracking;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.evrivia.sdk.util.LogLevel;
import ru.evrivia.sdk.util.Logger;
import ru.evrivia.sdk.util.TimeFormatter;

/**
 * Class that carries VAST model received from server.
 */
public class VASTModel implements Serializable {

    /**
     * The serialized form is the default fields followed by the two objects written in
     * writeObject; changing this id makes previously written streams unreadable.
     */
    private static final long serialVersionUID = 4318368258447283733L;

    /**
     * Keys are matched against the type attribute of Extension elements; findExtension returns the
     * text of the first Extension whose type equals the key exactly.
     */
    private static final String KEY_PHONE_NUMBER = "phoneNumber";
    private static final String KEY_ACTION_TRACKING = "actionTracking";
    private static final String KEY_COST = "cost";
    private static final String KEY_LOG_LEVEL = "logLevel";
    private static final String KEY_LOG_FILTER = "logFilter";
    private static final String KEY_AUTO_SOUND = "autoSound";
    private static final String KEY_EXPANDABLE = "expandable";
    private static final String KEY_LINK_COMPANION_TEXT = "linkCompanionTxt";
    public static final String NO_BANNER = "nobanner";
    
    private static final String TAG = "VASTModel";
    /**
     * An absolute path, so only Tracking elements under an InLine linear creative are collected,
     * unlike the paths below that start with // and match at any depth.
     */
    private static final String XPATH_TRACKING =
        "/VAST/Ad/InLine/Creatives/Creative/Linear/TrackingEvents/Tracking";
    private static final String XPATH_TRACKING_ALT =
            "/VAST/Ad/InLine/Creatives/Creative/Linear/TrackingEvents/Tracking";
    /**
     * A // path matches every element of that name anywhere in the document, across all Ad
     * elements.
     */
    private static final String XPATH_MEDIA_FILE = "//MediaFile";
    private static final String XPATH_DURATION = "//Duration";
    private static final String XPATH_VIDEO_CLICKS = "//VideoClicks";
    private static final String XPATH_IMPRESSION = "//Impression";
    private static final String XPATH_ERROR = "//Error";
    private static final String XPATH_EXTENSION = "//Extension";
	private static final String XPATH_AD = "//Ad";
    private static final String KEY_SKIP_TIME = "skipTime2";
    private static final String KEY_LINK_TEXT = "linkTxt";
    private static final String KEY_LEAD_FORM_TEXT = "leadFormText";
    private static final String KEY_PHONE_NUMBER_TEXT = "phoneNumberText";
    private static final String KEY_IS_CLICKABLE = "isClickable";
    private static final String KEY_CUSTOM_LINK_LANDSCAPE = "customLinkCodeLandscape";
    private static final String KEY_CUSTOM_LINK_PORTRAIT = "customLinkCodePortrait";
    private static final String KEY_PAYMENT_TYPE = "paymentType";
    private static final String KEY_LEAD_FORM = "leadForm";
    
    /**
     * Set only through setters, never read from the document, and kept by default serialization.
     */
    private Long parentId = null;
    private String adSystemName = null;
    

    /**
     * Not serialized by default; writeObject stores it as a string and readObject parses it back
     * before anything else reads it.
     */
    private transient Document document;
    /**
     * Never null after initFields: a missing or unparseable cost becomes zero.
     */
    private BigDecimal cost;
    private LogLevel logLevel;
    private String logFilter;
    private Boolean autoSound;
    private Boolean expandable;
    /**
     * Set by extractDuration, which starts at -1 and keeps it when parsing throws.
     */
    private long duration;
    private VideoClicks videoClicks;
    /**
     * Strings from Impression elements, or null when extraction failed.
     */
    private List impressions;
    /**
     * Keys are TrackingEvent constants and values are lists of URL strings in document order.
     */
    private HashMap trackingUrls;
    private String customLinkCodeLandscape = null;
    private String customLinkCodePortrait = null;
    private String paymentType = null;
    private String leadForm = null;
    private String phoneNumber = null;
    /**
     * This flag and the two below only ever turn true in initFields, when the matching extension
     * is present.
     */
    private boolean hasCustomLinkCode = false;
    private boolean hasLeadForm = false;
    private boolean hasPhoneNumber = false;
    /**
     * Not serialized by default; writeObject stores its id and readObject selects it again.
     */
    private transient MediaFile selectedMediaFile;
    /**
     * Used as the log prefix; defaultReadObject restores it before readObject parses the document,
     * so those logs keep the id.
     */
    private Long requestId = null;
    /**
     * True only when the isClickable extension text is "true" in any letter case.
     */
    private boolean clickable = false;

    /**
     * Creates an instance of VAST model using document retrieved from server.
     *
     * @param document VAST model received from server
     * @param requestId identifier of current request
     */
    public VASTModel(Document document, Long requestId) {
        // The document and request id must be set before initFields, since every extractor reads
        // the document and logs with the id.
        this.document = document;
        this.requestId = requestId;
        initFields();
    }

    /**
     * Get tracking events and their URLs from VAST model that was received from
     * server.
     *
     * @return tracking events and their URLs parsed from VAST model.
     */
    private HashMap extractTrackingUrls() {
        // Start time for the duration logged at the end.
        long startTime = System.currentTimeMillis();
        Logger.v(TAG, Logger.formatRequestId(requestId) + "getTrackingUrls entered");

        HashMap trackingUrls = new HashMap();

        XPath xPath = XPathFactory.newInstance().newXPath();

        try {
            // Any exception inside this block, including one from a Tracking element lacking an
            // event attribute, ends the loop early and returns the URLs gathered so far.
            NodeList nl = (NodeList) xPath.evaluate(XPATH_TRACKING, document, XPathConstants.NODESET);
            if (nl != null) {
                // Parse XML and extract tracking event names and theirs URLs for the vast model
                for (int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    String eventName = n.getAttributes().getNamedItem("event").getNodeValue();
                    TrackingEvent trackingEvent;

                    try {
                        // The event text must equal a TrackingEvent constant name exactly, case
                        // included; any other value is logged and that element skipped.
                        trackingEvent = TrackingEvent.valueOf(eventName);
                    } catch (IllegalArgumentException e) {
                        Logger.w(TAG, Logger.formatRequestId(requestId) + "Event: " + eventName + " is not valid. Skipping it.");
                        continue;
                    }

                    // The URL is the element text as read by TimeFormatter.getElementValue.
                    String trackingURL = TimeFormatter.getElementValue(n);
                    Logger.v(TAG, Logger.formatRequestId(requestId) + "Extracted eventName: " + eventName + " tracking URL: " + trackingURL);

                    // Save the tracking event and its corresponding url into the map for future use
                    if (trackingUrls.containsKey(trackingEvent)) {
                        List urlList = (List) trackingUrls.get(trackingEvent);
                        urlList.add(trackingURL);
                    } else {
                        List urlList = new ArrayList();
                        urlList.add(trackingURL);
                        trackingUrls.put(trackingEvent, urlList);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, Logger.formatRequestId(requestId) + "Exception occured while parsing tracking urls: " + e.getMessage(), e);
        }

        Logger.d(TAG, Logger.formatRequestId(requestId) + "Done with extracting tracking URLs from model. It took " + (System.currentTimeMillis() - startTime) + " ms.");

        return trackingUrls;
    }

    /**
     * Initialize all necessary fields of class
     */
    private void initFields() {
        // The XPath-based extractors run first, then the Extension lookups; each call re-queries
        // the stored document.
        duration = extractDuration();
        videoClicks = parseVideoClicks();
        impressions = parseImpressions();
        trackingUrls = extractTrackingUrls();

        try {
            // findExtension returns text without trimming, so "1.50" gives 1.50, while a missing
            // value (null, NullPointerException) or text like "abc" or a value padded with
            // whitespace falls back to zero.
            cost = new BigDecimal(findExtension(KEY_COST));
        } catch (NumberFormatException | NullPointerException e) {
            cost = BigDecimal.ZERO;
            // findExtension is called again here only to log the raw value.
            Logger.e(TAG, Logger.formatRequestId(requestId) + "Couldn't parse cost of impression value in VAST model: " + findExtension(KEY_COST));
        }

        String extensionLogLevel = findExtension(KEY_LOG_LEVEL);
        if (extensionLogLevel != null) {
            try {
                // Uppercased first, so "FULL" and "full" resolve to the same constant; an
                // unknown or absent level leaves logLevel null.
                logLevel = LogLevel.valueOf(extensionLogLevel.toUpperCase());
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, Logger.formatRequestId(requestId) + "Unknown log level received from server: " + extensionLogLevel);
                logLevel = null;
            }
        } else {
            logLevel = null;
        }
        logFilter = findExtension(KEY_LOG_FILTER);
        customLinkCodeLandscape = findExtension(KEY_CUSTOM_LINK_LANDSCAPE);
        // The flag becomes true when either orientation code is present.
        if (customLinkCodeLandscape != null)
            hasCustomLinkCode = true;
        customLinkCodePortrait = findExtension(KEY_CUSTOM_LINK_PORTRAIT);
        if (customLinkCodePortrait != null)
            hasCustomLinkCode = true;

        // Read later by isCostPerAction.
        paymentType = findExtension(KEY_PAYMENT_TYPE);
        phoneNumber = findExtension(KEY_PHONE_NUMBER);
        if (phoneNumber != null)
            hasPhoneNumber = true;
        leadForm = findExtension(KEY_LEAD_FORM);
        if (leadForm != null)
            hasLeadForm = true;
        // Boolean.valueOf gives true only for "true" ignoring case, so an absent value or "yes"
        // leaves this false.
        clickable = Boolean.valueOf(findExtension(KEY_IS_CLICKABLE));

        String autoSoundFlag = findExtension(KEY_AUTO_SOUND);
        // Tri-state: null when the extension is absent, otherwise true for "true" in any case and
        // false for anything else. The expandable flag below works the same way.
        autoSound = autoSoundFlag == null ? null : Boolean.valueOf(autoSoundFlag);
        String expandableFlag = findExtension(KEY_EXPANDABLE);
        expandable = expandableFlag != null ? Boolean.valueOf(expandableFlag) : null;

    }

    
    private long extractDuration() {
        Logger.v(TAG, Logger.formatRequestId(requestId) + "getDuration");

        // Returned unchanged when parsing throws.
        long duration = -1;
        String durationStr = null;

        XPath xPath = XPathFactory.newInstance().newXPath();

        try {
            NodeList nl = (NodeList) xPath.evaluate(XPATH_DURATION, document, XPathConstants.NODESET);
            if (nl != null) {
                // Every Duration element is visited but each overwrites durationStr, so only the
                // last one in document order is parsed.
                for (int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    durationStr = TimeFormatter.getElementValue(n);
                    Logger.v(TAG, Logger.formatRequestId(requestId) + "Extracted duration: " + durationStr);
                }
            }
            // Called even when no Duration was found, with durationStr still null; any exception
            // thrown here is caught and leaves -1.
            duration = TimeFormatter.parseTime(durationStr);
        } catch (Exception e) {
            Logger.e(TAG, Logger.formatRequestId(requestId) + e.getMessage(), e);
        }

        return duration;
    }

    /**
     * Extract all additional fields from vast extension
     *
     * @param fieldName wanted in params value name
     * @return extension's value if nothing is found it will return null
     */
    private String findExtension(String fieldName) {
        // first retrieve XML tree for XPATH and check if it's correct
        XPath xPath = XPathFactory.newInstance().newXPath();
        try {
            // Runs the query on every call with no caching, so each getter built on findExtension
            // walks the whole document again.
            NodeList nl = (NodeList) xPath.evaluate(XPATH_EXTENSION, document, XPathConstants.NODESET);
            if (nl != null) {
                for (int i = 0; i < nl.getLength(); i++) {
                    Node d = nl.item(i);
                    NamedNodeMap attrs = d.getAttributes();
                    // Scans all attributes for one named "type"; the first Extension in document
                    // order whose type matches wins.
                    for (int j = 0; j < attrs.getLength(); j++) {
                        Attr attr = (Attr) attrs.item(j);
                        if (attr.getName().equals("type") && attr.getValue().equals(fieldName)) {
                            // getTextContent joins the text of all descendants and keeps
                            // surrounding whitespace.
                            return d.getTextContent();
                        }
                    }
                }
            }
        } catch (XPathExpressionException e) {
            Logger.e(TAG, Logger.formatRequestId(requestId) + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Extracts list of urls from xml model using xpath.
     *
     * @param XPATH XPATH that is used for extracting URLs from VAST model
     * @return list of URLs that XPATH points to
     */
    private List extractList(String XPATH) {
        long startTime = System.currentTimeMillis();

        // Empty when the path matches nothing.
        List<String> list = new ArrayList<String>();

        XPath xPath = XPathFactory.newInstance().newXPath();

        try {
            NodeList nl = (NodeList) xPath.evaluate(XPATH, document, XPathConstants.NODESET);
            if (nl != null) {
                for (int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    String url = TimeFormatter.getElementValue(n);
                    list.add(url);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, Logger.formatRequestId(requestId) + e.getMessage(), e);
            // On any failure the caller gets null, not a partial or empty list.
            return null;
        }

        Logger.d(TAG, Logger.formatRequestId(requestId) + "Extracting List of " + XPATH + " took: " + (System.currentTimeMillis() - startTime) + " ms.");

        return list;
    }

    /**
     * Returns null when evaluation fails; in this class only getAdId calls it.
     */
    private NodeList evaluateNodes(String XPATH) {
        Logger.d(TAG, Logger.formatRequestId(requestId) + "getNodesFromXPath: " + XPATH);
        long startTime = System.currentTimeMillis();

        NodeList nl = null;
        XPath xPath = XPathFactory.newInstance().newXPath();
        try {
            nl = (NodeList) xPath.evaluate(XPATH, document, XPathConstants.NODESET);
            Logger.v(TAG, Logger.formatRequestId(requestId) + "operation took: " + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            Logger.e(TAG, Logger.formatRequestId(requestId) + e.getMessage(), e);
        }

        return nl;
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        long startTime = System.currentTimeMillis();
        // Restores every non-transient field, including requestId, before the document is parsed.
        in.defaultReadObject();
        // Reads must mirror writeObject: the document string first, then the media file id.
        document = TimeFormatter.parseDocument((String) in.readObject(), requestId);
        // Recomputes the derived fields from the restored document, replacing the values
        // defaultReadObject just restored.
        initFields();
        // The selected media file is transient as well: it is selected again by the id written
        // after the document.
        String mediaFileId = (String) in.readObject();
        // The media files come from a fresh parse, so the selected file is a new instance; with
        // several matches the last one wins, and a null id or no match leaves it null.
        for (Object mediaFile : getMediaFiles()) {
            if (mediaFileId != null && mediaFileId.equals(((MediaFile) mediaFile).getId())) {
                selectedMediaFile = (MediaFile) mediaFile;
            }
        }
        Logger.v(TAG, Logger.formatRequestId(requestId) + "Done with de-serializing VAST model from file. It took " + (System.currentTimeMillis() - startTime) + " ms.");
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        long startTime = System.currentTimeMillis();
        // Order here fixes the stream layout readObject expects: default fields, document string,
        // then media file id.
        out.defaultWriteObject();
        out.writeObject(TimeFormatter.documentToString(document));
        // A selected file without an id is written as null and is therefore not selected again
        // after reading.
        out.writeObject(selectedMediaFile == null ? null : selectedMediaFile.getId());
        Logger.v(TAG, Logger.formatRequestId(requestId) + "Done with serializing VAST model into file. It took " + (System.currentTimeMillis() - startTime) + " ms.");
    }

    public String getCustomLinkCodePortrait() {
        return customLinkCodePortrait;
    }

    public String getLeadForm() {
        return leadForm;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Cost of impression from server
     *
     * @return cost
     */
    public BigDecimal getCost() {
        return cost;
    }

    /**
     * Level of logging
     *
     * @return log level
     */
    public LogLevel getLogLevel() {
        // Null when the server sent no level or an unknown one.
        return logLevel;
    }

    /**
     * Log filter string
     *
     * @return log filter
     */
    public String getLogFilter() {
        return logFilter;
    }

    /**
     * Tracking string in from of event name - url list
     *
     * @return tracking urls
     */
    public HashMap getTrackingUrls() {
        // An empty map when no valid Tracking element was found or parsing failed early.
        return trackingUrls;
    }

    public void setRequestId(Long requestId) {
        // Affects only the log prefix of later calls, including the queries the getters run.
        this.requestId = requestId;
    }
    
    /**
     * Set the name of ad system of the current VAST model
     * @param adSystemName
     */
    public void setAdSystemName(String adSystemName) {
		this.adSystemName = adSystemName;
	}

    /**
     * Select the media file that has been chosen for showing.
     *
     * @param selectedMediaFile
     */
    public void setSelectedMediaFile(MediaFile selectedMediaFile) {
        // Only its id survives serialization; after reading, an equal-id file from a new parse
        // takes its place.
        this.selectedMediaFile = selectedMediaFile;
    }

    @SuppressWarnings("unchecked")
	public List getMediaFiles() {
        long startTime = System.currentTimeMillis();

        List mediaFiles = new ArrayList();

        XPath xPath = XPathFactory.newInstance().newXPath();

        try {
            NodeList nl = (NodeList) xPath.evaluate(XPATH_MEDIA_FILE, document, XPathConstants.NODESET);

            if (nl != null) {
                for (int i = 0; i < nl.getLength(); i++) {
                    MediaFile mediaFile = new MediaFile();

                    Node n = nl.item(i);
                    NamedNodeMap attributes = n.getAttributes();

                    Node apiFrameworkAttr = attributes.getNamedItem("apiFramework");
                    mediaFile.setApiFramework(apiFrameworkAttr == null ? null : apiFrameworkAttr.getNodeValue());

                    Node bitrateAttr = attributes.getNamedItem("bitrate");
                    // A non-numeric bitrate such as "500kbps" throws NumberFormatException, which
                    // is caught below and makes the whole method return null, not just skip this
                    // file.
                    mediaFile.setBitrate((bitrateAttr == null ? null : new Integer(bitrateAttr.getNodeValue())));

                    Node deliveryAttr = attributes.getNamedItem("delivery");
                    mediaFile.setDelivery(deliveryAttr == null ? null : deliveryAttr.getNodeValue());

                    Node heightAttr = attributes.getNamedItem("height");
                    // Height and width are parsed as BigInteger; non-numeric text ends the method
                    // the same way as a bad bitrate.
                    mediaFile.setHeight(heightAttr == null ? null : new BigInteger(heightAttr.getNodeValue()));

                    Node idAttr = attributes.getNamedItem("id");
                    mediaFile.setId(idAttr == null ? null : idAttr.getNodeValue());

                    Node aspectAttr = attributes.getNamedItem("maintainAspectRatio");
                    // Boolean.valueOf makes only "true" in any case true, so "1" gives false; the
                    // scalable flag below works the same way.
                    mediaFile.setMaintainAspectRatio(aspectAttr == null ? null : Boolean.valueOf(aspectAttr.getNodeValue()));

                    Node scalableAttr = attributes.getNamedItem("scalable");
                    mediaFile.setScalable(scalableAttr == null ? null : Boolean.valueOf(scalableAttr.getNodeValue()));

                    Node typeAttr = attributes.getNamedItem("type");
                    mediaFile.setType(typeAttr == null ? null : typeAttr.getNodeValue());

                    Node widthAttr = attributes.getNamedItem("width");
                    mediaFile.setWidth(widthAttr == null ? null : new BigInteger(widthAttr.getNodeValue()));

                    String mediaUrl = TimeFormatter.getElementValue(n);
                    Logger.v(TAG, Logger.formatRequestId(requestId) + "Extracted media URL: " + mediaUrl);
                    mediaFile.setValue(mediaUrl);

                    mediaFiles.add(mediaFile);

                }
            }
        } catch (Exception e) {
            Logger.e(TAG, Logger.formatRequestId(requestId) + e.getMessage(), e);
            // Null on any failure, so callers must check for it before iterating.
            return null;
        }

        Logger.d(TAG, Logger.formatRequestId(requestId) + "Extracting media files from model took " + (System.currentTimeMillis() - startTime) + " ms.");

        return mediaFiles;
    }

    /**
     * Sets the parent id
     * @param parentId
     */
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    /**
     * Duration of the model
     *
     * @return duration
     */
    public long getDuration() {
        // -1 when no duration could be parsed.
        return duration;
    }

    public String getActionTracking() {
        // Queried from the document each time rather than cached.
        return findExtension(KEY_ACTION_TRACKING);
    }

    public VideoClicks getVideoClicks() {
        return videoClicks;
    }

    /**
     * Walks the direct children of every VideoClicks element: ClickTracking and CustomClick URLs
     * accumulate across all of them, while ClickThrough is overwritten, so the last one wins.
     */
    public VideoClicks parseVideoClicks() {
        Logger.v(TAG, Logger.formatRequestId(requestId) + "getVideoClicks");

        VideoClicks videoClicks = new VideoClicks();

        XPath xPath = XPathFactory.newInstance().newXPath();

        try {
            NodeList nl = (NodeList) xPath.evaluate(XPATH_VIDEO_CLICKS, document, XPathConstants.NODESET);
            if (nl != null) {
                for (int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    // Child nodes include text nodes, whose names such as "#text" match none of
                    // the three names below and are ignored.
                    NodeList nlc = n.getChildNodes();
                    for (int j = 0; j < nlc.getLength(); j++) {
                        Node child = nlc.item(j);
                        String eventName = child.getNodeName();

                        // Element names are compared ignoring case.
                        if (eventName.equalsIgnoreCase("ClickTracking")) {
                            String trackingUrl = TimeFormatter.getElementValue(child);
                            Logger.v(TAG, Logger.formatRequestId(requestId) + "Extracted ClickTracking URL: " + trackingUrl);
                            videoClicks.getClickTracking().add(trackingUrl);
                        } else if (eventName.equalsIgnoreCase("ClickThrough")) {
                            String clickThroughUrl = TimeFormatter.getElementValue(child);
                            Logger.v(TAG, Logger.formatRequestId(requestId) + "Extracted ClickThrough URL: " + clickThroughUrl);
                            videoClicks.setClickThrough(clickThroughUrl);
                        } else if (eventName.equalsIgnoreCase("CustomClick")) {
                            String customClickUrl = TimeFormatter.getElementValue(child);
                            Logger.v(TAG, Logger.formatRequestId(requestId) + "Extracted CustomClick URL: " + customClickUrl);
                            videoClicks.getCustomClick().add(customClickUrl);
                        }
                    }

                }
            }
        } catch (Exception e) {
            Logger.e(TAG, Logger.formatRequestId(requestId) + e.getMessage(), e);
            // Any failure discards what was gathered and returns null instead.
            videoClicks = null;
        }

        return videoClicks;
    }

    public List getImpressions() {
        return impressions;
    }

    public List parseImpressions() {
        Logger.v(TAG, Logger.formatRequestId(requestId) + "Extracting impressions frm VAST model");
        // Null when extraction failed, an empty list when there are no Impression elements.
        return extractList(XPATH_IMPRESSION);
    }

    public List getErrorUrls() {
        Logger.d(TAG, Logger.formatRequestId(requestId) + "getErrorUrl");
        // Re-extracted on every call.
        return extractList(XPATH_ERROR);
    }

    public long getSkipTime() {
        // Parsed with the same TimeFormatter.parseTime used for Duration.
        String skipTime = findExtension(KEY_SKIP_TIME);
        // Zero when the skipTime2 extension is absent.
        long skipOffset = 0;

        if (skipTime != null) {
            skipOffset = TimeFormatter.parseTime(skipTime);
        }

        return skipOffset;
    }

    public boolean isClickable() {
        return clickable;
    }

    public Boolean getAutoSound() {
        return autoSound;
    }

    public Boolean getExpandable() {
        return expandable;
    }

    public String getLinkText() {
        String text = findExtension(KEY_LINK_TEXT);
        // Falls back to a fixed Russian label when the server sends no link text.
        return (text == null) ? "Перейти на сайт" : text;
    }
    
    public String getLinkCompanionText() {
        String text = findExtension(KEY_LINK_COMPANION_TEXT);
        // Empty string instead of null, so callers never need a null check; the two getters below
        // do the same.
        return (text == null) ? "" : text;
    }

    public String getLeadFormText() {
        String text = findExtension(KEY_LEAD_FORM_TEXT);
        return (text == null) ? "" : text;
    }

    public String getPhoneNumberText() {
        String text = findExtension(KEY_PHONE_NUMBER_TEXT);
        return (text == null) ? "" : text;
    }

    public Long getAdId() {
		// Only the first Ad element is inspected. With none, or a failed evaluation, there is no id.
		NodeList ads = evaluateNodes(XPATH_AD);
		Node ad = ads == null ? null : ads.item(0);
		
		if (ad == null) {
		    return null;
		}
		
		Long id = null;
		NamedNodeMap attrs = ad.getAttributes();
		for (int j = 0; j < attrs.getLength(); j++) {
		    Attr attr = (Attr) attrs.item(j);
		    // Only the first attribute named id is used and the loop stops there: id="123" gives
		    // 123, while id="abc" is logged and leaves null.
		    if (attr.getName().equals("id")) {
    		    try {
    	    		id = Long.parseLong(attr.getValue());
    	    	} catch(NumberFormatException e) {
    	    	    Logger.e(TAG, Logger.formatRequestId(requestId) + "Invalid ad identifier: " + attr.getValue());
    	    	}
    	    	break;
		    }
	    }
		
		return id;
	}
    
    /**
     * Get the name of ad system of the current VAST model.
     */
    public String getAdSystemName() {
        return adSystemName;
    }

    public Long getParentId() {
        return parentId;
    }

    public MediaFile getSelectedMediaFile() {
        return selectedMediaFile;
    }

    public boolean hasCustomLinkCode() {
        // True when either custom link code, landscape or portrait, was present.
        return hasCustomLinkCode;
    }

    public boolean isCostPerAction() {
        // True only for "cpa" in any letter case; a null paymentType gives false.
        return "cpa".equalsIgnoreCase(paymentType);
    }

    public boolean hasLeadForm() {
        return hasLeadForm;
    }

    public boolean hasPhoneNumber() {
        return hasPhoneNumber;
    }

    public String getCustomLinkCodeLandscape() {
        return customLinkCodeLandscape;
    }
}
