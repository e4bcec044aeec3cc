/*
 * Turns the XML text held as a ServerRequest's response data into result objects for the rest of
 * the engine. Each public method builds its own pull parser over that string, so calls share no
 * state. Four methods (service quality, history, allowed access points, ticket) require a root
 * response element, read its status attribute, and throw an IcException built by parseError when
 * the status equals STATUS_FAILED. The others walk every parser event and match element names. Any
 * other failure is logged and rethrown as an IcException carrying the original exception's text.
 */
package com.mitavia.icemengine.network;

import android.util.Xml;

import com.mitavia.icemengine.model.ObservationLocation;
import com.mitavia.icemengine.model.TicketInfo;
import com.mitavia.icemengine.network.response.AllowedAccessPoints;
import com.mitavia.icemengine.network.response.LocationServiceQuality;
import com.mitavia.icemengine.network.response.ServiceQualityHistory;
import com.mitavia.icemengine.utils.QDLog;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 *
 * Utility class which provides functionality to parse Ice server responses.
 * 
 */
public class XmlResponseParser
{

    /** Component name tag for logging */
    private static final String TAG = "XmlResponseParser";

    /** No namespace **/
    private static final String NS = null;

    /** Response status values. */
    public static final int STATUS_FAILED = 0;
    /**
     * Only STATUS_FAILED is ever compared; any other status value, this one included, is copied
     * into responseStatus as read.
     */
    public static final int STATUS_SUCCESS = 1;
    
    /** Yes/No for different response attributes */
    public static final int NO = 0;
    /**
     * readBooleanAttribute yields true only for this value, and parseCheckClientUpdateResponse
     * stops early on NO.
     */
    public static final int YES = 1;
    
    /** Xml tags in the server responses. */
    private static final String TAG_ID = "id";
    /**
     * The root-checking parsers match these names exactly through require and getAttributeValue,
     * while the event-loop parsers that read nearest tickets, no coverage areas and client updates
     * compare element names with equalsIgnoreCase.
     */
    private static final String TAG_TYPE = "type";
    private static final String TAG_TIMESTAMP = "timestamp";
    /**
     * Used in three ways: the status attribute of the response element, the status attribute of a
     * ticket element, and the status element inside each ticket of the nearest tickets response.
     */
    private static final String TAG_STATUS = "status";
    private static final String TAG_TICKET = "ticket";
    private static final String TAG_CONTACT_REQUEST = "contactrequest";
    private static final String TAG_FEEDBACK = "feedback";
    private static final String TAG_AP = "ap";
    private static final String TAG_BSSID = "bssid";
    private static final String TAG_KQI = "kqi";
    private static final String TAG_QUALITY = "quality";
    private static final String TAG_ERROR = "error";
    private static final String TAG_TODAY = "today";
    private static final String TAG_OPERATOR_COMMENT = "operatorcomment";
    private static final String TAG_UPDATE = "update";
    private static final String TAG_FILE = "file";
    /**
     * Latitude and longitude names are shared by the ticket elements and the coordinate elements,
     * and each parser decides from its own loop which object receives them.
     */
    private static final String TAG_LATITUDE = "lat";
    private static final String TAG_LONGITUDE = "lon";
    private static final String TAG_COORDINATES = "coord";
    private static final String TAG_ALL_DEVICES = "all_devs";
    private static final String TAG_DEVICES = "devs";
    private static final String TAG_MEASUREMENTS = "meas";
    private static final String TAG_AGE = "age";
    private static final String TAG_DATE = "date";
    private static final String TAG_VALUE = "value";
    private static final String TAG_RESPONSE = "response";
    
    /**
     * Default empty Constructor
     */
    public XmlResponseParser()
    {
    }

    
    /**
     * Parse the service quality response
     * 
     * @param aServerRequest The server request
     * @return Location service quality response
     * @throws IcException 
     */
    public static LocationServiceQuality parseServiceQualityResponse(
            ServerRequest aServerRequest) throws IcException   {
        
        QDLog.d(TAG, "parseServiceQualityResponse()",false);
        
        LocationServiceQuality response = new LocationServiceQuality();

        try {
            
            // A new parser per call keeps this method free of shared state, since the class itself
            // holds only constants.
            XmlPullParser parser = Xml.newPullParser();
            
            // Namespace processing is not used
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null response string makes the StringReader constructor throw a
            // NullPointerException, which the generic catch below logs and wraps into an
            // IcException.
            parser.setInput(new StringReader(aServerRequest.getResponseData()));
            // nextTag skips leading whitespace and stops on the first tag, so the root element
            // must be the first tag in the document.
            parser.nextTag();
            String str = parser.getName();
            QDLog.d(TAG, "getName: " + str, false);
            // A root element other than response makes require throw, and the generic catch wraps
            // that into an IcException.
            parser.require(XmlPullParser.START_TAG, NS, TAG_RESPONSE);

            String tmp = parser.getAttributeValue(NS,  TAG_STATUS);
            // A missing status attribute gives parseInt a null, whose NumberFormatException ends
            // up wrapped as a parse error rather than treated as failure.
            int status = Integer.parseInt(tmp);
            if (status == STATUS_FAILED) {
                // The parser is still on the response start tag here, which is where parseError
                // expects to find the error attribute.
                throw parseError(parser);
            } else {
                response.responseStatus = status;
            }
            // Only whitespace may come between the response start tag and the quality element,
            // because nextTag throws on any other content.
            parser.nextTag();
            str = parser.getName();
            QDLog.d(TAG, "getName: " + str, false);

            // The today value comes from the quality element's today attribute; a missing or empty
            // attribute gives 0 and an unparsable one gives -1, as readIntAttribute shows.
            parser.require(XmlPullParser.START_TAG, NS,  TAG_QUALITY);
            
            // Get the attribute values
            response.today = readIntAttribute(parser, TAG_TODAY);
        
        } catch (IcException pe) {
            // Passes the server error from parseError on as is, so the handler below does not
            // replace its message.
            throw pe;
        } catch (Exception e) {
            QDLog.e(TAG, e.toString());
            // The wrapped message carries the original exception's toString, for example a
            // NumberFormatException naming the bad status text.
            throw new IcException("Error while parsing response: "
                    + e.toString());
        }
        
        // Only responseStatus and today are filled by this method; other fields keep whatever
        // LocationServiceQuality starts with.
        return response;   
    }


    /**
     * Parse the location service quality response
     * 
     * @param aServerRequest The server request
     * @return Location service quality response
     * @throws IcException
     */
    public static LocationServiceQuality parseServiceLocationQualityResponse(
                    ServerRequest aServerRequest) throws IcException{

        // Unlike parseServiceQualityResponse, this reads status, kqi, location string and user
        // count as element text anywhere in the document, not as attributes of fixed elements.
        LocationServiceQuality response = new LocationServiceQuality();
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            parser.setInput(new StringReader(aServerRequest.getResponseData()));

            int eventType = parser.getEventType();
            // Stays an IcException with a null message when no response element appears, so a
            // failed status still produces an exception even without an error attribute.
            IcException error = new IcException(null);

            while(eventType != XmlPullParser.END_DOCUMENT)
            {
                if(eventType == XmlPullParser.START_TAG)
                {
                    // Every start tag name goes to standard output as well as through the matching
                    // below.
                    System.out.println("Start tag " + parser.getName());
                    // Names here are compared case sensitively with equals, unlike the event loops
                    // further down.
                    if(TAG_RESPONSE.equals(parser.getName()))
                    {
                        // The error attribute is read while the parser is on the response start
                        // tag; it is thrown below if the status turns out to be failed.
                        error = parseError(parser);
                    }else if("status".equals(parser.getName()))
                    {
                        // nextText returns the element's text and leaves the parser on its end
                        // tag, so the next call to next moves past the element; a non-numeric
                        // status ends the parse with an IcException.
                        response.responseStatus = Integer.parseInt(parser.nextText());
                    }else if("kqi".equals(parser.getName()))
                    {
                        // The kqi element's text becomes today, the same field the other service
                        // quality parser fills from an attribute.
                        response.today = Integer.parseInt(parser.nextText());
                    }else if("location_string".equals(parser.getName()))
                    {
                        response.locationString = parser.nextText();
                    }else if("user_count".equals(parser.getName()))
                    {
                        // An element whose name matches none of the branches is ignored, along
                        // with its text.
                        response.users = Integer.parseInt(parser.nextText());
                    }
                }

                // next rather than nextTag is used so that text and nested elements at any depth
                // are visited without nextTag's whitespace-only restriction.
                eventType = parser.next();
            }
            
            // Checked only after the whole document has been read, with the error read above.
            if(response.responseStatus == STATUS_FAILED){
                // Runs only after the whole document is read, so every field is already filled
                // when the stored error is thrown; e.g. a status element with text 0 throws the
                // error read from the response element.
                throw error;
            }
        }
        catch(IcException pe){
            // Passes the server error on unchanged instead of letting the generic handler below
            // wrap it.
            throw pe;
        }
        catch(Exception e)
        {
            QDLog.e(TAG, e.toString());
            throw new IcException("Error while parsing response: " + e.toString());
        }

        return response;
    }
    
    
    /**
     * Parse the client update check response
     * 
     * @param aServerRequest The server request
     * @return The update file, or null when no update is available
     * @throws IcException 
     */
    public static String parseCheckClientUpdateResponse(
            ServerRequest aServerRequest) throws IcException   {
        
        // No IcException is raised inside this try, so every failure, including a null response
        // string, is wrapped by the single catch below.
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(aServerRequest.getResponseData()));
        
            // Parse all elements
            int event = parser.getEventType();
            // Holds the text of the current element, reset at each start tag, so an empty file
            // element returns null.
            String text = null;
            
            // Returns from inside the loop as soon as either deciding element closes, so document
            // order matters: an update element with value NO before the file element gives null
            // even if a file follows.
            while (event != XmlPullParser.END_DOCUMENT) {
                
                // Get element name
                String name = parser.getName();
                
                // getName is null on text events, but it is only read in the END_TAG branch, where
                // it names the closing element.
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // Clearing at each start tag stops text from an earlier element or from
                        // whitespace between elements from being taken as this element's content.
                        text = null;
                        break;
                    
                    case XmlPullParser.TEXT:
                        // Whitespace between elements also lands here, but the next start tag
                        // clears it before it can be used.
                        text = parser.getText();
                        break;
                    
                    case XmlPullParser.END_TAG:
                        
                        if (name.equalsIgnoreCase(TAG_UPDATE)) {
                            // An update element without text passes null to parseInt, and the
                            // resulting NumberFormatException becomes an IcException; any number
                            // other than NO lets the loop go on to the file element.
                            if (Integer.parseInt(text) == NO) {
                                return null;
                            }
                        } else if (name.equalsIgnoreCase(TAG_FILE)) {
                            return text;
                        }
                }
                
                event = parser.next();
            }
            
        } catch (Exception e) {
            QDLog.e(TAG, e.toString());
            throw new IcException("Error while parsing response: "
                    + e.toString());
        }
        
        // Reached when no file element closes and no update element says NO, which also yields
        // null.
        return null;
    }
    

    /**
     * Parse the service quality history response
     * 
     * @param aServerRequest The server request
     * @return Service quality history response
     * @throws IcException 
     */
    public static ServiceQualityHistory parseServiceQualityHistoryResponse(
            ServerRequest aServerRequest) throws IcException {
        
        QDLog.d(TAG, "parseServiceQualityHistoryResponse()",false);
        
        // Each kqi child of the response element becomes one date and value pair in the returned
        // history.
        ServiceQualityHistory response = new ServiceQualityHistory();
        
        try {
            
            XmlPullParser parser = Xml.newPullParser();
            
            // Namespace processing is not used
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(aServerRequest.getResponseData()));
            parser.nextTag();
            String str = parser.getName();
            QDLog.d(TAG, "getName: " + str, false);
            parser.require(XmlPullParser.START_TAG, NS, TAG_RESPONSE);
            
            String tmp = parser.getAttributeValue(NS,  TAG_STATUS);
            int status = Integer.parseInt(tmp);
            if (status == STATUS_FAILED) {
                throw parseError(parser);
            } else {
                response.responseStatus = status;
            }
            
            // Get the KQI
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                parser.require(XmlPullParser.START_TAG, null, TAG_KQI);
                
                String date =  parser.getAttributeValue(NS,  TAG_DATE);
                String value = parser.getAttributeValue(NS,  TAG_VALUE);
                // Both values are passed on as the raw attribute strings, and each is null when
                // its attribute is absent.
                response.put(date, value);

                // The parser is still on the kqi start tag after reading attributes, so nextTag
                // moves to its end tag; a kqi holding child elements or non-whitespace text makes
                // nextTag or the next require throw.
                if (parser.getEventType() != XmlPullParser.END_TAG) {
                    parser.nextTag();
                }
                // Confirms the parser sits on the kqi end tag, so the loop's next nextTag reaches
                // the following sibling or the closing response tag.
                parser.require(XmlPullParser.END_TAG, null, TAG_KQI);
            }
            
        } catch (IcException pe) {
            throw pe;
        } catch (Exception e) {
            QDLog.e(TAG, e.toString());
            throw new IcException("Error while parsing response: "
                    + e.toString());
        }
        
        return response;
    } 


    /**
     * Parse the allowed access points response
     * 
     * @param aServerRequest The server request
     * @return The allowed access points response
     * @throws IcException 
     */
    public static AllowedAccessPoints parseAllowedAccessPointsResponse(
            ServerRequest aServerRequest) throws IcException {
                
        QDLog.d(TAG, "parseAllowedAccessPointsResponse()",false);
        
        // Filled with one BSSID per ap child of the response element, in document order.
        AllowedAccessPoints response = new AllowedAccessPoints();
        
        try {
            
            XmlPullParser parser = Xml.newPullParser();
            
            // Namespace processing is not used
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(aServerRequest.getResponseData()));
            parser.nextTag();
            String str = parser.getName();
            QDLog.d(TAG, "getName: " + str, false);
            parser.require(XmlPullParser.START_TAG, NS, TAG_RESPONSE);
            
            String tmp = parser.getAttributeValue(NS,  TAG_STATUS);
            int status = Integer.parseInt(tmp);
            if (status == STATUS_FAILED) {
                throw parseError(parser);
            } else {
                response.responseStatus = status;
            }
            
            // Get all BSSIDs
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                // Every child of the response element must be an ap element; anything else ends
                // the parse with an IcException.
                parser.require(XmlPullParser.START_TAG, null,  TAG_AP);
                
                String BSSID =  parser.getAttributeValue(NS,  TAG_BSSID);
                // The bssid attribute string is passed on unparsed, null when the attribute is
                // absent.
                response.put(BSSID);

                // Steps from the ap start tag to its end tag, the same pattern as the kqi loop
                // above.
                if (parser.getEventType() != XmlPullParser.END_TAG) {
                    parser.nextTag();
                }
                parser.require(XmlPullParser.END_TAG, null, TAG_AP);
            }
            
        } catch (IcException pe) {
            throw pe;
        } catch (Exception e) {
            QDLog.e(TAG, e.toString());
            throw new IcException("Error while parsing response: "
                    + e.toString());
        }
        
        return response;  
    }  
    

    /**
     * Parse the ticket response
     * 
     * @param aServerRequest The server request
     * @return Ice ticket
     * @throws IcException 
     */
    public static TicketInfo parseTicketResponse(ServerRequest aServerRequest)
        throws IcException {
                
        QDLog.d(TAG, "parseTicketResponse()",false);
        
        // The ticket's fields come from attributes of a single ticket element that must be the
        // first child of the response element.
        TicketInfo ticket = new TicketInfo();
        
        try {
            
            XmlPullParser parser = Xml.newPullParser();
            
            // Namespace processing is not used
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            
            parser.setInput(new StringReader(aServerRequest.getResponseData()));

            parser.nextTag();
            String str = parser.getName();
            QDLog.d(TAG, "getName: " + str, false);
            parser.require(XmlPullParser.START_TAG, NS, TAG_RESPONSE);

            String tmp = parser.getAttributeValue(NS,  TAG_STATUS);
            int status = Integer.parseInt(tmp);
            if (status == STATUS_FAILED) {
                throw parseError(parser);
            } else {
                ticket.responseStatus = status;
            }
            parser.nextTag();
            str = parser.getName();
            QDLog.d(TAG, "getName: " + str, false);

            // Only whitespace may sit between the response start tag and the ticket element.
            parser.require(XmlPullParser.START_TAG, NS, TAG_TICKET);
            
            // Get the attribute values
            ticket.setTicketId(readIntAttribute(parser, TAG_ID));
            // The timestamp is read as a long; absent or empty gives 0, non-numeric text gives -1.
            ticket.setTimeStamp(readLongAttribute(parser, TAG_TIMESTAMP));
            ticket.setReportType(readIntAttribute(parser, TAG_TYPE));
            // This status attribute belongs to the ticket element and is separate from the
            // response status stored in responseStatus above.
            ticket.setTicketStatus(readIntAttribute(parser, TAG_STATUS));
            // The contact request is true only when the attribute parses to YES; a value such as 0
            // or 2 gives false.
            ticket.setContactRequest(readBooleanAttribute(parser, TAG_CONTACT_REQUEST)); 
            // Feedback and operator comment are null when their attributes are absent, since
            // getAttributeValue returns null for a missing attribute.
            ticket.setFeedback(readStringAttribute(parser, TAG_FEEDBACK));
            ticket.setOperatorComment(readStringAttribute(parser, TAG_OPERATOR_COMMENT));
            
        } catch (IcException pe) {
            throw pe;
        } catch (Exception e) {
            QDLog.e(TAG, e.toString());
            throw new IcException("Error while parsing response: "
                    + e.toString());
        }
        
        return ticket;
    }  
    

    /**
     * Parse the nearest tickets response
     * 
     * @param aServerRequest The server request
     * @return Ice tickets
     * @throws IcException 
     */
    public static ArrayList<TicketInfo> parseNearestTicketsResponse(ServerRequest aServerRequest)
        throws IcException {
                
        QDLog.d(TAG, "parseNearestTicketResponse()",false);
        
        // No response status is checked here; an empty list is returned when the document holds no
        // ticket elements.
        ArrayList<TicketInfo> ticketInfos = new ArrayList<TicketInfo>();
        try {
            
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(aServerRequest.getResponseData()));
            
            // Parse all elements
            int event = parser.getEventType();
            // Holds the last text event seen, which each field's end tag turns into a value.
            String text = null;
            TicketInfo ticket = null;
            
            while (event != XmlPullParser.END_DOCUMENT ) {
                
                // Get element name
                String name = parser.getName();
                
                switch (event) {
                    case XmlPullParser.START_TAG:
                        
                        if (name.equalsIgnoreCase(TAG_TICKET)) {
                            // Each ticket start tag begins a new object, and the field end tags
                            // that follow fill that current object.
                            ticket = new TicketInfo();
                        }
                        break;
                    
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    
                    case XmlPullParser.END_TAG:
                        
                        if (name.equalsIgnoreCase(TAG_TICKET)) {
                            // The ticket is added when it closes; for
                            // <ticket><id>7</id><lat>60.5</lat></ticket> the list gains one ticket
                            // with id 7 and latitude 60.5.
                            ticketInfos.add(ticket);
                        } else if (name.equalsIgnoreCase(TAG_ID)) {
                            ticket.setTicketId(Integer.parseInt(text));
                        } else if (name.equalsIgnoreCase(TAG_TIMESTAMP)) {
                            ticket.setTimeStamp(Long.parseLong(text));
                        } else if (name.equalsIgnoreCase(TAG_TYPE)) {
                            ticket.setReportType(Integer.parseInt(text));
                        } else if (name.equalsIgnoreCase(TAG_STATUS)) {
                            // This branch reads the text of a status element, unlike the
                            // attribute-based status reading of the root-checking parsers.
                            ticket.setTicketStatus(Integer.parseInt(text));
                        }  else if (name.equalsIgnoreCase(TAG_LATITUDE)) {
                            ticket.setLatitude(Double.parseDouble(text));
                        } else if (name.equalsIgnoreCase(TAG_LONGITUDE)) {
                            ticket.setLongitude(Double.parseDouble(text));
                        }
                        
                        break;
                }
                
                event = parser.next();
            }
    
        } catch (Exception e) {
            QDLog.e(TAG, e.toString());
            throw new IcException("Error while parsing response: "
                    + e.toString());
        }
        
        return ticketInfos;
    }  
    
    /**
     * Parse the no coverage areas response
     * 
     * @param aServerRequest The server request
     * @return No coverage areas as observations
     * @throws IcException 
     */
    public static ArrayList<ObservationLocation> parseNoCoverageAreasResponse(ServerRequest aServerRequest)
        throws IcException {
                
        QDLog.d(TAG, "parseNoCoverageAreasResponse()",false);
        
        // Each coord element becomes one ObservationLocation, added in document order; a document
        // without any gives an empty list.
        ArrayList<ObservationLocation> noCoverageAreas = new ArrayList<ObservationLocation>();
        try {
            
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(aServerRequest.getResponseData()));
            
            // Parse all elements
            int event = parser.getEventType();
            String text = null;
            ObservationLocation item = null;
            
            while (event != XmlPullParser.END_DOCUMENT ) {
                
                // Get element name
                String name = parser.getName();
                
                switch (event) {
                    case XmlPullParser.START_TAG:
                        
                        if (name.equalsIgnoreCase(TAG_COORDINATES)) {
                            // Starts a new item that the field end tags inside this coord element
                            // fill until it closes.
                            item = new ObservationLocation();
                        }
                        break;
                    
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    
                    case XmlPullParser.END_TAG:
                        
                        if (name.equalsIgnoreCase(TAG_COORDINATES)) {
                            // For <coord><devs>3</devs><meas>10</meas></coord> the list gains one
                            // item with 3 observers and 10 observations.
                            noCoverageAreas.add(item);
                        } else if (name.equalsIgnoreCase(TAG_DEVICES)) {
                            item.setObservers(Integer.parseInt(text));
                        } else if (name.equalsIgnoreCase(TAG_ALL_DEVICES)) {
                            item.setAllObservers(Integer.parseInt(text));
                        } else if (name.equalsIgnoreCase(TAG_MEASUREMENTS)) {
                            item.setObservations(Integer.parseInt(text));
                        }   else if (name.equalsIgnoreCase(TAG_AGE)) {
                            // The age value is parsed as an int, so a non-numeric age ends the
                            // whole parse with an IcException.
                            item.setAge(Integer.parseInt(text));
                        } else if (name.equalsIgnoreCase(TAG_LATITUDE)) {
                            item.setLatitude(Double.parseDouble(text));
                        } else if (name.equalsIgnoreCase(TAG_LONGITUDE)) {
                            item.setLongitude(Double.parseDouble(text));
                        }
                        
                        break;
                }
                
                event = parser.next();
            }
    
        } catch (Exception e) {
            QDLog.e(TAG, e.toString());
            throw new IcException("Error while parsing response: "
                    + e.toString());
        }
        
        return noCoverageAreas;
    }  
    

    /**
     * Read a integer attribute
     * 
     * @param aParser
     * @param aName The attribute name
     * @return The attribute value
     */
    private static int readIntAttribute(XmlPullParser aParser, String aName) {
        // The starting -1 is returned only when parsing fails and is logged; an absent or empty
        // attribute gives 0, so "12" gives 12 and "x" gives -1.
        int result = -1;
        
        try {
            String str = aParser.getAttributeValue(NS, aName);
            if (str == null || str.length() == 0) {
                result = 0;
            } else {
                result = Integer.parseInt(str);
            }
        } catch (Exception e) {
            QDLog.e(TAG, "Error while parsing int attribute(" + aName + "): "
                    + e.toString());
        }
        
        return result;
    }    


    /**
     * Read a long attribute
     * 
     * @param aParser
     * @param aName The attribute name
     * @return The attribute value
     */
    private static long readLongAttribute(XmlPullParser aParser, String aName) {
        // Same rules as readIntAttribute with a long result: absent or empty gives 0, unparsable
        // gives -1.
        long result = -1;
        
        try {
            String str = aParser.getAttributeValue(NS, aName);
            if (str == null || str.length() == 0) {
                result = 0;
            } else {
                result = Long.parseLong(str);
            }
        } catch (Exception e) {
            QDLog.e(TAG, "Error while parsing long attribute(" + aName
                    + "): " + e.toString());
        }
        
        return result;
    }    



    /**
     * Read a boolean attribute
     * 
     * @param aParser
     * @param aName The attribute name
     * @return The attribute value
     */
    private static boolean readBooleanAttribute(XmlPullParser aParser, String aName) {
        // Any value other than YES, an absent or empty attribute, or unparsable text all give
        // false; only the unparsable case is logged.
        boolean result = false;
        
        try {
            String str = aParser.getAttributeValue(NS, aName);
            if ((str != null) && (str.length() > 0) && 
                    (Integer.parseInt(str) == YES)) {
                result = true;
            }
        } catch (Exception e) {
            QDLog.e(TAG, "Error while parsing boolean attribute(" + aName
                    + "): " + e.toString());
        }
        
        return result;
    }    
    

    /**
     * Read a String attribute
     * 
     * @param aParser
     * @param aName The attribute name
     * @return The attribute value
     */
    private static String readStringAttribute(XmlPullParser aParser, String aName) {
        String result = "";
        
        try {
            // A missing attribute returns null here, so the empty string start value survives only
            // when getAttributeValue throws.
            result = aParser.getAttributeValue(NS, aName);
        } catch (Exception e) {
            QDLog.e(TAG, "Error while parsing String attribute(" + aName
                    + "): " + e.toString());
        }
        
        return result;
    }
    
    
    /**
     * Parse the error message from the server and return an
     * <code>IcException</code>
     * 
     * @param aParser The xml parser after the error response
     * @return <code>IcException</code>
     */
    private static IcException parseError(XmlPullParser aParser) {
        
        // Must be called while the parser sits on the start tag that carries the error attribute;
        // the message is null when that attribute is absent.
        String errorMsg = null;
        
        try {
            errorMsg = aParser.getAttributeValue(NS, TAG_ERROR);
            QDLog.d(TAG, "parseError(): " + errorMsg,false);
        } catch (Exception e) {
            QDLog.e(TAG, e.toString());
            // If reading the attribute fails, the failure's own text becomes the message, so an
            // exception is still produced.
            errorMsg = e.toString();
        }
        
        // Returned rather than thrown so callers can throw it at once or, as the location quality
        // parser does, keep it until the status is known.
        return new IcException(errorMsg);
    }

   
}
