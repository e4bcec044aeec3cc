/*
 * Stand-in for the backend server that the engine talks to (host lookup, authentication,
 * measurement uploads, tickets and push registration; ServerManager, ServerConnection and
 * RequestFactory build the requests, ServerResponse reads the replies). The real server can't be
 * had here, so this small HTTP server on 127.0.0.1 does that work on what it receives: it hands out
 * tokens, keeps the measurements and tickets per device and answers from what it holds. It also
 * serves the speed test file and the browser test page that its configuration points at.
 *
 * It also answers the two service quality requests in the XML that XmlResponseParser reads,
 * computed from the reports received: the share of reports that are not faults (no coverage, no
 * data service, dropped call), per hour of the last day for the history, and for the cell of the
 * device's place (or the reports within 1 km when it names no cell) with that place's count of
 * devices and a name made from its coordinates.
 *
 * The API key of the host lookup is a licence check: this server knows no key and refuses every
 * one as invalid.
 *
 * Run: BackendServer PORT. Tests start it in-process with new BackendServer(0) and stop().
 */
package com.mitavia.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class BackendServer {

    public static final String KIND_REPORTS = "reports";
    public static final String KIND_HANDOVERS = "handovers";
    public static final String KIND_SERVICE_EVENTS = "serviceevents";

    /** Ticket status "pending" as the app reads it (TicketInfo). */
    private static final int STATUS_PENDING = 1;
    private static final String TEST_FILE_PATH = "/speedtest/testfile.bin";
    private static final String TEST_PAGE_PATH = "/browsertest";
    private static final int TEST_FILE_SIZE = 2 * 1024 * 1024;
    /** The report arrays that hold faults (JsonHandler.generateReportJson). */
    private static final List<String> FAULT_KINDS = Arrays.asList("nocoverages", "nodataservices", "calldrops");
    private static final long HOUR = 60 * 60 * 1000L;
    private static final float PLACE_RADIUS_METERS = 1000;
    /** The test file goes out at the pace of a mobile link, about 480 kB/s, as a download takes seconds there. */
    private static final int LINK_BYTES_PER_TICK = 48 * 1024;
    private static final int LINK_TICK_MS = 100;

    private final HttpServer mServer;
    private final String mBaseUrl;

    /** token -> device id of the login that got it */
    private final Map<String, String> mDevicesByToken = new HashMap<String, String>();
    private final Map<String, List<Ticket>> mTicketsByDevice = new HashMap<String, List<Ticket>>();
    private final Map<String, String> mGcmIdsByDevice = new HashMap<String, String>();
    private final List<Upload> mUploads = new ArrayList<Upload>();
    private final List<String> mRequests = new ArrayList<String>();
    private final List<String> mLog = new ArrayList<String>();
    private final AtomicLong mBytesSent = new AtomicLong();
    private int mLastTicketId = 0;
    private byte[] mTestFile;

    /** One received measurement upload. */
    public static class Upload {
        public final String deviceId;
        public final String kind;
        public final JSONObject body;
        public final long receivedAt;

        Upload(String deviceId, String kind, JSONObject body) {
            this.deviceId = deviceId;
            this.kind = kind;
            this.body = body;
            this.receivedAt = System.currentTimeMillis();
        }
    }

    /** A ticket as the server keeps it. */
    public static class Ticket {
        public int id;
        public long timeStamp;
        public int type;
        public int status = STATUS_PENDING;
        public Double latitude;
        public Double longitude;
        public String feedback = "";
        public boolean contactRequest;
        public String operatorComment = "";

        /** The form of an entry in a ticket list (ServerResponse.parseJsonResponse). */
        JSONObject toListJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("ts", timeStamp);
            json.put("type", type);
            json.put("stat", status);
            if (latitude != null && longitude != null) {
                json.put("lat", latitude.doubleValue());
                json.put("lon", longitude.doubleValue());
            }
            return json;
        }

        /** The form of a single ticket (ServerResponse.parseTicketResponse). */
        JSONObject toTicketJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("ts", timeStamp);
            json.put("type", type);
            json.put("status", status);
            json.put("req", contactRequest);
            json.put("feedback", feedback);
            json.put("msg", operatorComment);
            return json;
        }
    }

    /** What a handler answers, with a note for the log line. */
    private static class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final String note;

        Reply(int status, String contentType, byte[] body, String note) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.note = note;
        }

        static Reply json(JSONObject json, String note) {
            return new Reply(200, "application/json; charset=utf-8",
                    json.toString().getBytes(StandardCharsets.UTF_8), note);
        }

        static Reply xml(String xml, String note) {
            return new Reply(200, "application/xml; charset=utf-8",
                    ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8), note);
        }

        static Reply error(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8",
                    text.getBytes(StandardCharsets.UTF_8), text);
        }
    }

    /**
     * Starts the server on 127.0.0.1 at the given port; 0 takes a free one.
     */
    public BackendServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(Integer.parseInt(args[0]));
        System.out.println("backend stand-in at " + server.getBaseUrl()
                + ", host lookup " + server.getHostLookupUrl());
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Base address of the service requests, as the host lookup gives it. */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /** The host lookup address (the app appends "/"). */
    public String getHostLookupUrl() {
        return mBaseUrl + "/hostlookup";
    }

    /** Requests in the order received, as "METHOD /path". */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(mRequests);
    }

    /** The log lines printed so far, one per request: "METHOD /path -> status note". */
    public synchronized List<String> getLog() {
        return new ArrayList<String>(mLog);
    }

    /** Bytes of all replies sent so far, i.e. what the app has received from this server. */
    public long getBytesSent() {
        return mBytesSent.get();
    }

    public synchronized int getUploadCount(String kind) {
        int count = 0;
        for (Upload upload : mUploads) {
            if (upload.kind.equals(kind)) {
                count++;
            }
        }
        return count;
    }

    public synchronized List<Upload> getUploads() {
        return new ArrayList<Upload>(mUploads);
    }

    public synchronized List<Ticket> getTickets(String deviceId) {
        return new ArrayList<Ticket>(ticketsOf(deviceId));
    }

    public synchronized String getGcmRegistrationId(String deviceId) {
        return mGcmIdsByDevice.get(deviceId);
    }

    /** The device that logged in with the token, or null for a token never given out. */
    public synchronized String getDeviceId(String token) {
        return mDevicesByToken.get(token);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                mRequests.add(method + " " + path);
                reply = route(method, path, body, exchange.getRequestHeaders().getFirst("token"));
            }
        } catch (JSONException e) {
            reply = Reply.error(400, "malformed JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            reply = Reply.error(500, e.toString());
        }
        String line = method + " " + path + " -> " + reply.status + " " + reply.note;
        synchronized (this) {
            mLog.add(line);
        }
        System.out.println("backend: " + line);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        OutputStream out = exchange.getResponseBody();
        int chunk = reply.body == mTestFile ? LINK_BYTES_PER_TICK : reply.body.length;
        try {
            for (int sent = 0; sent < reply.body.length; sent += chunk) {
                int length = Math.min(chunk, reply.body.length - sent);
                out.write(reply.body, sent, length);
                out.flush();
                mBytesSent.addAndGet(length);
                if (sent + length < reply.body.length) {
                    Thread.sleep(LINK_TICK_MS);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            out.close();
        }
    }

    private Reply route(String method, String path, String body, String token) throws JSONException {
        // every request URL of the app ends in "/"; the same paths are taken without it
        String name = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        if (name.equals(TEST_FILE_PATH) || name.equals(TEST_PAGE_PATH)) {
            if (!"GET".equals(method)) {
                return Reply.error(405, "GET only");
            }
            return name.equals(TEST_FILE_PATH) ? testFile() : testPage();
        }
        if (!"POST".equals(method)) {
            return Reply.error(405, "POST only");
        }
        if (name.equals("/hostlookup")) {
            return hostLookup(new JSONObject(body));
        }
        if (name.equals("/authentication")) {
            return authenticate(new JSONObject(body));
        }
        String deviceId = token != null ? mDevicesByToken.get(token) : null;
        if (!name.equals("/addmeasurement") && !name.equals("/addticket") && !name.equals("/gettickets")
                && !name.equals("/getticket") && !name.equals("/pushnotification")
                && !name.equals("/qualityhistoryv3") && !name.equals("/kqiinfo")) {
            return Reply.error(404, "no such request");
        }
        if (deviceId == null) {
            return Reply.error(401, token == null ? "no token" : "unknown token");
        }
        JSONObject json = new JSONObject(body);
        if (name.equals("/addmeasurement")) {
            return addMeasurement(deviceId, json);
        } else if (name.equals("/addticket")) {
            return addTicket(deviceId, json);
        } else if (name.equals("/gettickets")) {
            return Reply.json(ticketList(deviceId), "device '" + deviceId + "', "
                    + ticketsOf(deviceId).size() + " tickets");
        } else if (name.equals("/getticket")) {
            return getTicket(deviceId, json);
        } else if (name.equals("/qualityhistoryv3")) {
            return qualityHistory();
        } else if (name.equals("/kqiinfo")) {
            return locationQuality(json);
        }
        return registerGcm(deviceId, json);
    }

    private Reply hostLookup(JSONObject request) throws JSONException {
        String apiKey = request.optString("api_key", "");
        JSONObject reply = new JSONObject();
        if (apiKey.length() > 0) {
            // no key is known here: the licence check stays in force
            reply.put("status", "invalid");
            return Reply.json(reply, "api key \"" + apiKey + "\" refused: invalid");
        }
        reply.put("status", "ok");
        reply.put("url", mBaseUrl);
        reply.put("hostLookupUrl", getHostLookupUrl());
        return Reply.json(reply, "no key, server " + mBaseUrl);
    }

    private Reply authenticate(JSONObject request) throws JSONException {
        String deviceId = request.optString("id", "");
        String token = UUID.randomUUID().toString();
        mDevicesByToken.put(token, deviceId);

        JSONObject content = new JSONObject();
        content.put("ticketsEnabled", true);
        content.put("appStatisticsEnabled", true);
        content.put("speedTestAddress", mBaseUrl + TEST_FILE_PATH);
        content.put("browserTestAddress", mBaseUrl + TEST_PAGE_PATH + "/");

        // the app's own defaults (Configuration.getDefaultCommunicationConfig)
        JSONObject home = new JSONObject();
        home.put("mobileAllowed", true);
        home.put("wifiAllowed", true);
        JSONObject roaming = new JSONObject();
        roaming.put("mobileAllowed", false);
        roaming.put("wifiAllowed", true);
        JSONObject networks = new JSONObject();
        networks.put("home", home);
        networks.put("roaming", roaming);
        JSONObject communication = new JSONObject();
        communication.put("backgroundMonitoring", true);
        communication.put("allowedNetworks", networks);

        JSONObject reply = new JSONObject();
        reply.put("token", token);
        reply.put("contentConfiguration", content);
        reply.put("communicationConfiguration", communication);
        return Reply.json(reply, "device '" + deviceId + "' logged in ("
                + request.optString("manufacturer") + " " + request.optString("model") + ")");
    }

    private Reply addMeasurement(String deviceId, JSONObject request) throws JSONException {
        // the three kinds share the path and are told apart by their keys (JsonHandler)
        String kind;
        int entries = 0;
        if (request.has("handovers")) {
            kind = KIND_HANDOVERS;
            entries = request.getJSONArray("handovers").length();
        } else if (request.has("serviceevents")) {
            kind = KIND_SERVICE_EVENTS;
            entries = request.getJSONArray("serviceevents").length();
        } else {
            kind = KIND_REPORTS;
            for (java.util.Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                JSONArray records = request.optJSONArray(keys.next());
                if (records != null) {
                    entries += records.length();
                }
            }
        }
        mUploads.add(new Upload(deviceId, kind, request));
        return Reply.json(new JSONObject(), "device '" + deviceId + "', " + kind + " with " + entries
                + " entries stored, " + kind + " received: " + getUploadCount(kind));
    }

    private Reply addTicket(String deviceId, JSONObject request) throws JSONException {
        JSONArray tickets = request.optJSONArray("tickets");
        if (tickets == null || tickets.length() == 0) {
            return Reply.error(400, "no tickets");
        }
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject sent = tickets.getJSONObject(i);
            Ticket ticket = new Ticket();
            ticket.id = ++mLastTicketId;
            ticket.timeStamp = sent.optLong("ts", System.currentTimeMillis());
            ticket.type = sent.optInt("type");
            JSONObject location = sent.optJSONObject("geoloc");
            if (location != null && location.has("lat") && location.has("lon")) {
                ticket.latitude = location.getDouble("lat");
                ticket.longitude = location.getDouble("lon");
            }
            ticket.feedback = sent.optString("msg", "");
            ticket.contactRequest = sent.optBoolean("reqReply", false);
            ticketsOf(deviceId).add(ticket);
            ids.append(ids.length() > 0 ? ", " : "").append(ticket.id);
        }
        JSONObject reply = ticketList(deviceId);
        String text = (tickets.length() == 1 ? "Ticket " : "Tickets ") + ids
                + " received, status pending.";
        reply.put("msg", text);
        return Reply.json(reply, "device '" + deviceId + "': " + text);
    }

    private Reply getTicket(String deviceId, JSONObject request) throws JSONException {
        int id = request.optInt("id", -1);
        for (Ticket ticket : ticketsOf(deviceId)) {
            if (ticket.id == id) {
                return Reply.json(ticket.toTicketJson(), "device '" + deviceId + "', ticket " + id);
            }
        }
        return Reply.error(404, "device '" + deviceId + "' has no ticket " + id);
    }

    private Reply registerGcm(String deviceId, JSONObject request) throws JSONException {
        String registrationId = request.optString("notification_id", "");
        if (registrationId.length() == 0) {
            return Reply.error(400, "no notification_id");
        }
        mGcmIdsByDevice.put(deviceId, registrationId);
        return Reply.json(new JSONObject(), "device '" + deviceId + "' push id " + registrationId);
    }

    /** Per hour of the last day that has reports: its share of reports that are not faults. */
    private Reply qualityHistory() throws JSONException {
        long since = System.currentTimeMillis() - 24 * HOUR;
        // hour (local time, sorting as it runs) -> {reports, faults}
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:00:00", Locale.US);
        TreeMap<String, int[]> hours = new TreeMap<String, int[]>();
        for (Upload upload : mUploads) {
            for (String kind : reportKinds(upload)) {
                JSONArray records = upload.body.getJSONArray(kind);
                for (int i = 0; i < records.length(); i++) {
                    long ts = records.getJSONObject(i).optLong("ts");
                    if (ts < since) {
                        continue;
                    }
                    String hour = format.format(new Date(ts));
                    int[] counts = hours.get(hour);
                    if (counts == null) {
                        counts = new int[2];
                        hours.put(hour, counts);
                    }
                    counts[0]++;
                    if (FAULT_KINDS.contains(kind)) {
                        counts[1]++;
                    }
                }
            }
        }
        StringBuilder xml = new StringBuilder("<response status=\"1\">");
        for (Map.Entry<String, int[]> hour : hours.entrySet()) {
            xml.append("<kqi date=\"").append(hour.getKey())
                    .append("\" value=\"").append(kqi(hour.getValue())).append("\"/>");
        }
        xml.append("</response>");
        return Reply.xml(xml.toString(), hours.size() + " hours of quality");
    }

    /** The quality at the cell of the request, or near its coordinates when it names no cell. */
    private Reply locationQuality(JSONObject request) throws JSONException {
        JSONObject cell = request.optJSONObject("gsminformation");
        JSONObject place = request.optJSONObject("geoloc");
        boolean byCell = cell != null && cell.has("cellid");
        if (!byCell && (place == null || !place.has("lat") || !place.has("lon"))) {
            return Reply.xml("<response><status>0</status></response>", "no place given");
        }
        int[] counts = new int[2];
        Set<String> devices = new HashSet<String>();
        for (Upload upload : mUploads) {
            for (String kind : reportKinds(upload)) {
                JSONArray records = upload.body.getJSONArray(kind);
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    if (byCell ? sameCell(cell, record.optJSONObject("gsminformation"))
                            : near(place, record.optJSONObject("geoloc"))) {
                        counts[0]++;
                        if (FAULT_KINDS.contains(kind)) {
                            counts[1]++;
                        }
                        devices.add(upload.deviceId);
                    }
                }
            }
        }
        String where = byCell ? "cell " + cell.getInt("cellid") : "place";
        if (counts[0] == 0) {
            return Reply.xml("<response><status>0</status></response>", "no reports at " + where);
        }
        StringBuilder xml = new StringBuilder("<response><status>1</status>");
        xml.append("<kqi>").append(kqi(counts)).append("</kqi>");
        if (place != null && place.has("lat") && place.has("lon")) {
            double lat = place.getDouble("lat");
            double lon = place.getDouble("lon");
            xml.append("<location_string>").append(String.format(Locale.US, "%.3f %s, %.3f %s",
                    Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lon), lon < 0 ? "W" : "E"))
                    .append("</location_string>");
        }
        xml.append("<user_count>").append(devices.size()).append("</user_count></response>");
        return Reply.xml(xml.toString(), where + ": " + counts[0] + " reports, " + counts[1] + " faults, "
                + devices.size() + " devices");
    }

    /** The record arrays of a report upload. */
    private static List<String> reportKinds(Upload upload) {
        List<String> kinds = new ArrayList<String>();
        if (upload.kind.equals(KIND_REPORTS)) {
            for (java.util.Iterator<String> keys = upload.body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (upload.body.optJSONArray(key) != null) {
                    kinds.add(key);
                }
            }
        }
        return kinds;
    }

    /** Percent of reports that are not faults, from {reports, faults}. */
    private static int kqi(int[] counts) {
        return Math.round(100f * (counts[0] - counts[1]) / counts[0]);
    }

    private static boolean sameCell(JSONObject cell, JSONObject other) {
        return other != null && other.optInt("cellid", -1) == cell.optInt("cellid")
                && other.optInt("lac", -1) == cell.optInt("lac", -1);
    }

    private static boolean near(JSONObject place, JSONObject other) throws JSONException {
        if (other == null || !other.has("lat") || !other.has("lon")) {
            return false;
        }
        // equirectangular distance, plenty for a kilometre
        double lat = Math.toRadians(place.getDouble("lat"));
        double dLat = Math.toRadians(other.getDouble("lat")) - lat;
        double dLon = (Math.toRadians(other.getDouble("lon")) - Math.toRadians(place.getDouble("lon"))) * Math.cos(lat);
        return Math.sqrt(dLat * dLat + dLon * dLon) * 6371000 <= PLACE_RADIUS_METERS;
    }

    private JSONObject ticketList(String deviceId) throws JSONException {
        JSONArray list = new JSONArray();
        for (Ticket ticket : ticketsOf(deviceId)) {
            list.put(ticket.toListJson());
        }
        JSONObject json = new JSONObject();
        json.put("tickets", list);
        return json;
    }

    private List<Ticket> ticketsOf(String deviceId) {
        List<Ticket> tickets = mTicketsByDevice.get(deviceId);
        if (tickets == null) {
            tickets = new ArrayList<Ticket>();
            mTicketsByDevice.put(deviceId, tickets);
        }
        return tickets;
    }

    private Reply testFile() {
        if (mTestFile == null) {
            mTestFile = new byte[TEST_FILE_SIZE];
            new Random(TEST_FILE_SIZE).nextBytes(mTestFile);
        }
        return new Reply(200, "application/octet-stream", mTestFile, "test file, " + mTestFile.length + " bytes");
    }

    private Reply testPage() {
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<title>Browser test page</title></head><body>\n<h1>Browser test page</h1>\n");
        for (int i = 1; i <= 20; i++) {
            page.append("<p>Paragraph ").append(i)
                    .append(" of the page that the browser test loads from this machine.</p>\n");
        }
        page.append("</body></html>\n");
        return new Reply(200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8),
                "test page");
    }
}
