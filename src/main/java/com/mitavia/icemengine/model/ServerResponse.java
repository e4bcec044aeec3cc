/*
 * Holds the raw text and result code of one server reply and turns its JSON into typed fields. A
 * caller stores the reply in response, sets isTicket when the reply answers a ticket submission,
 * and then calls the parse method for that kind of reply. parseHostLookup fills hostConfiguration;
 * parseAuthentication fills the token and two configuration objects; parseTicketResponse returns a
 * TicketInfo; parseJsonResponse runs the authentication parse and then reads the ticket message,
 * debug text and ticket status list. Only parseJsonResponse sets resultCode.
 */
package com.mitavia.icemengine.model;

import com.mitavia.icemengine.utils.QDLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerResponse {
    private static final String TAG = "ServerResponse";

    public static final String STATUS_INVALID = "invalid";
    public static final String STATUS_EXPIRED = "expired";
    public static final String STATUS_OK = "ok";

    /**
     * SUCCESS equals the HTTP OK code, while the other codes are negative, so they cannot clash
     * with an HTTP status.
     */
    public static final int ERROR = -2;
    public static final int SUCCESS = 200;
    public static final int SERVICE_ERROR = -3;
    public static final int UNINITIALIZED = -1;

    /**
     * JSON keys of a single ticket object. parseJsonResponse reads a listed ticket's status from
     * "stat", not from TAG_STATUS.
     */
    private static final String TAG_TIMESTAMP = "ts";
    private static final String TAG_ID = "id";
    private static final String TAG_TYPE = "type";
    private static final String TAG_STATUS = "status";
    private static final String TAG_CONTACT_REQUEST = "req";
    private static final String TAG_FEEDBACK = "feedback";
    private static final String TAG_OPERATOR_COMMENT = "msg";


    public int resultCode = UNINITIALIZED;
    /**
     * Starts as an empty string, and parsing empty text throws. A parse before the reply is stored
     * therefore leaves the fields unset, and parseJsonResponse records ERROR.
     */
    public String response = "";

    public String token;
    public String apiKey;
    public HostConfiguration hostConfiguration;
    public JSONObject hostConfigJson;
    public JSONObject contentConfiguration;
    public JSONObject communicationConfiguration;
    public String error;
    public String serviceError;
    public String serviceDebug;

    public boolean isTicketList;
    public boolean isTicket = false;
    public String ticketResponse;
    public ArrayList<TicketStatus> ticketStatuses;

    /**
     * Returns the text of the element's first child only when that child is character data, such
     * as text or CDATA; an empty element or one whose first child is an element yields "".
     */
    private static String getCharacterDataFromElement(Element e) {
        Node child = e.getFirstChild();
        String res = "";
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            res = cd.getData();
        }
        return res;
    }

    /**
     * Searches all descendants with the tag and takes the text of the first in document order; no
     * match gives "".
     */
    private static String getFirstTextByTagName(Element elem, String tag) {
        String res = "";
        NodeList tags = elem.getElementsByTagName(tag);
        int n = tags.getLength();
        if (n > 0) {
            Element e = (Element) tags.item(0);
            res = getCharacterDataFromElement(e);
        }
        return res;
    }

    @Override
    public String toString() {
        return "ServerResponse [resultCode=" + resultCode + ", response=" + response + "]";
    }

    /**
     * Reads api_key, status, url and anonymous into a new HostConfiguration and keeps the whole
     * parsed object in hostConfigJson. Invalid JSON leaves both fields as they were.
     */
    public void parseHostLookup() {
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                // A null fallback keeps absent keys as null instead of "".
                String apiKey = json.optString("api_key", null);
                String status = json.optString("status", null);
                String url = json.optString("url", null);
                // A reply without the anonymous flag is treated as anonymous.
                boolean isAnonymous = json.optBoolean("anonymous", true);
                hostConfiguration = new HostConfiguration(apiKey, url, status, isAnonymous);
                hostConfigJson = json;
            } catch (JSONException e) {
                //nothing to do
            }
        }
    }

    /**
     * Sets token, contentConfiguration and communicationConfiguration; an absent configuration
     * object becomes null. Invalid JSON leaves all three untouched.
     */
    public void parseAuthentication() {
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                // optString returns "" for a missing key, so the check below turns both a missing
                // and an empty token into null.
                token = json.optString("token");
                if (token != null && token.length() == 0) {
                    token = null;
                }
                contentConfiguration = json.optJSONObject("contentConfiguration");
                communicationConfiguration = json.optJSONObject("communicationConfiguration");
            } catch (JSONException e) {
                //nothing to do
            }
        }
    }

    /**
     * Unlike the other parsers, it does not check response for null, and it catches every
     * exception. On failure it logs and returns the TicketInfo with whatever was set before the
     * error. Missing keys take the opt defaults: 0 for numbers, false for the contact request and
     * "" for texts.
     */
    public TicketInfo parseTicketResponse() {
        QDLog.d(TAG, "parseTicketResponse()", false);

        TicketInfo ticketInfo = new TicketInfo();
        try {
            JSONObject jTicket = new JSONObject(response);

            ticketInfo.setTicketId(jTicket.optInt(TAG_ID));
            ticketInfo.setTimeStamp(jTicket.optLong(TAG_TIMESTAMP));
            ticketInfo.setReportType(jTicket.optInt(TAG_TYPE));
            ticketInfo.setTicketStatus(jTicket.optInt(TAG_STATUS));
            ticketInfo.setContactRequest(jTicket.optBoolean(TAG_CONTACT_REQUEST));
            ticketInfo.setFeedback(jTicket.optString(TAG_FEEDBACK));
            ticketInfo.setOperatorComment(jTicket.optString(TAG_OPERATOR_COMMENT));
        } catch (Exception e) {
            QDLog.e(TAG, e.toString());
        }
        return ticketInfo;
    }

    /**
     * Runs parseAuthentication first, filling the token and configuration fields from the same
     * text, then parses the text again for the rest. resultCode becomes SUCCESS only when every
     * step, including every ticket entry, succeeds. A null response leaves resultCode unchanged.
     */
    public void parseJsonResponse() {
        if (response != null) {
            try {
                parseAuthentication();

                JSONObject json = new JSONObject(response);

                // parse ticket information
                if (isTicket) {
                    // isTicket must be set before this call, or ticketResponse stays unfilled.
                    QDLog.d(TAG, "Response is ticket, starting to parse ticket response...", false);
                    ticketResponse = json.optString("msg", "");
                }

                // optString yields "" when debug is absent, so the log line only fires for a
                // non-empty value.
                serviceDebug = json.optString("debug");
                if (!serviceDebug.equals("")) {
                    QDLog.d(TAG, "Response debug info: " + serviceDebug, false);
                }

                // The list is replaced on every call, so tickets from an earlier parse are dropped
                // even when this one fails partway.
                ticketStatuses = new ArrayList<TicketStatus>();
                JSONArray tickets = json.optJSONArray("tickets");
                if (tickets != null) {
                    for (int i = 0; i < tickets.length(); i++) {
                        // getJSONObject throws when an entry is not an object, which sends the
                        // whole parse to ERROR.
                        JSONObject jTicket = tickets.getJSONObject(i);

                        String ticketId = jTicket.optString(TAG_ID);
                        String ticketTimestamp = jTicket.optString(TAG_TIMESTAMP);
                        String ticketType = jTicket.optString(TAG_TYPE);
                        String ticketStatus = jTicket.optString("stat");
                        String latitude = optStringOrNull(jTicket, "lat");
                        String longitude = optStringOrNull(jTicket, "lon");

                        TicketStatus tStatus = new TicketStatus();
                        // Fields are read as strings and parsed here, so both JSON numbers and
                        // numeric strings work. For example,
                        // {"id":"7","ts":"1000","type":2,"stat":"1"} gives id 7, timestamp 1000,
                        // type 2 and status 1. A missing id, ts, type or stat yields "", which
                        // parseInt rejects, so the parse ends in ERROR and keeps only the earlier
                        // tickets.
                        tStatus.setTicketId(Integer.parseInt(ticketId));
                        tStatus.setTimeStamp(Long.parseLong(ticketTimestamp));
                        tStatus.setTicketType(Integer.parseInt(ticketType));
                        tStatus.setStatus(Integer.parseInt(ticketStatus));
                        // Coordinates are optional; without them, latitude and longitude keep
                        // their default of 0.0.
                        if (latitude != null && latitude.length() > 0) {
                            tStatus.setLatitude(Double.parseDouble(latitude));
                        }
                        if (longitude != null && longitude.length() > 0) {
                            tStatus.setLongitude(Double.parseDouble(longitude));
                        }

                        ticketStatuses.add(tStatus);
                    }
                }

                resultCode = SUCCESS;
            } catch (Exception exc) {
                // error holds a fixed message; the exception text goes only to the log.
                resultCode = ERROR;
                error = "Failed to parse response";
                QDLog.e(TAG, "Failed to parse response: " + exc.toString());
                QDLog.e(TAG, this.toString());
            }
        }
    }

    /**
     * isNull is true both for an absent key and for JSON null, so either case maps to Java null
     * rather than to a string.
     */
    private String optStringOrNull(JSONObject json, String key) {
        if (!json.isNull(key)) {
            return json.optString(key, null);
        }
        return null;
    }

    /**
     * One entry of the reply's tickets array, filled by parseJsonResponse. As a non-static inner
     * class, each instance holds a reference to the ServerResponse that created it.
     */
    public class TicketStatus {
        private int ticketId;
        private long timeStamp;
        private int ticketType;
        private int status;
        private double latitude;
        private double longitude;


        public int getTicketId() {
            return ticketId;
        }

        public void setTicketId(int ticketId) {
            this.ticketId = ticketId;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }

        public int getTicketType() {
            return ticketType;
        }

        public void setTicketType(int ticketType) {
            this.ticketType = ticketType;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }
}
