/*
 * Builds ServerRequest objects for the engine's server calls from one lazily created shared
 * instance. init has to run first: it stores the context and parses the configured server address
 * into the static serverApiUri. Most builders pass that base, a path segment, the header token and
 * a JSON body to createJsonRequest. Some builders return a request with only its type set.
 * hostLookup takes its base address from its argument instead.
 */
package com.mitavia.icemengine.network;

import android.content.Context;
import android.net.Uri;

import com.mitavia.icemengine.Configuration;
import com.mitavia.icemengine.model.GeoLocation;
import com.mitavia.icemengine.model.GsmInformation;
import com.mitavia.icemengine.model.storage.JsonHandler;
import com.mitavia.icemengine.network.ServerRequest.RequestType;

class RequestFactory {

	static final String HEADER_CONTENT_TYPE_JSON = "application/json";
	static final String HEADER_CONTENT_TYPE_XML = "application/xml";

	private Context mContext;

	/**
	 * Without this call, mContext stays null for the JsonHandler calls and serverApiUri stays
	 * null, so request URLs have no base. If no server address is configured, any earlier
	 * serverApiUri is kept.
	 */
	void init(Context ctx) {
		mContext = ctx;
		String serverApiUrl = Configuration.getInstance().getServerAddress();
		if (serverApiUrl != null) {
			serverApiUri = Uri.parse(serverApiUrl);
		}
	}

	private static RequestFactory sInstance = null;
	/**
	 * Static and set only by init, so every builder uses the same base.
	 */
	static Uri serverApiUri;

	private RequestFactory() {

	}

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	static RequestFactory getInstance() {
		if (sInstance == null) {
			sInstance = new RequestFactory();
		}
		return sInstance;
	}

	ServerRequest getServiceLocationQuality(String token, GeoLocation location, GsmInformation gsmInfo) {
		String request = JsonHandler.generateServiceQualityRequest(location, gsmInfo, mContext);
		return createJsonRequest(RequestType.getServiceLocationQuality, ServerConnection.GET_LOCATION_QUALITY, token, request);
	}

	/**
	 * Returns a request with only its type set, with no URL, header or body, and the token is not
	 * used; the builders below that do the same work this way too.
	 */
	ServerRequest getServiceQuality(String token) {
		return new ServerRequest(RequestType.getServiceQuality);
	}

	ServerRequest checkClientUpdate(String token) {
		return new ServerRequest(RequestType.checkClientUpdate);
	}

	/**
	 * Uses the same body builder as the location-quality request, but with null location and GSM
	 * data.
	 */
	ServerRequest getServiceQualityHistory(String token) {
		String request = JsonHandler.generateServiceQualityRequest(null, null, mContext);
		return createJsonRequest(RequestType.getServiceQualityHistory, ServerConnection.GET_QUALITY_HISTORY_PATH, token, request);
	}

	/**
	 * Uses the context passed in, not the one from init. getTickets below calls the same body
	 * builder with -1 and true, and it also uses type getTicket, so the two requests differ only
	 * in their body and path.
	 */
	ServerRequest getTicket(String token, int ticketId,Context context) {
		String request = JsonHandler.generateTicketRequest(token, ticketId, false, context);
		return createJsonRequest(RequestType.getTicket, "getticket", token, request);
	}

	ServerRequest getTickets(String token,Context context) {
		String request = JsonHandler.generateTicketRequest(token, -1, true, context);
		return createJsonRequest(RequestType.getTicket, "gettickets", token, request);
	}

	ServerRequest getNearestTickets(String token) {
		return new ServerRequest(RequestType.getNearestTickets);
	}

	ServerRequest getNoCoverageAreas(String token, double latitude, double longitude) {
		return new ServerRequest(RequestType.getNoCoverageAreas);
	}

	/**
	 * sendReport and sendJSON post to the same path and differ only in request type.
	 */
	ServerRequest sendReport(String token,String compressedJSON) {
		return createJsonRequest(RequestType.sendReport, "addmeasurement", token, compressedJSON);
	}
	
	ServerRequest sendJSON(String token,String compressedJSON) {
		return createJsonRequest(RequestType.sendJson, "addmeasurement", token, compressedJSON);
	}

	private ServerRequest createJsonRequest(RequestType requestType, String path, String token, String requestData) {
		return createJsonRequest(requestType, serverApiUri, path, token, requestData);
	}

	/**
	 * The path is appended as an already-encoded segment, so it must be URL-safe, and a slash is
	 * always added at the end. For example, a base ending in /api with path addticket gives
	 * .../api/addticket/.
	 */
	private ServerRequest createJsonRequest(RequestType requestType, Uri serverAddress, String path, String token, String requestData) {
		ServerRequest request = new ServerRequest(requestType);
		Uri.Builder builder;
		if (serverAddress != null) {
			builder = serverAddress.buildUpon();
		} else {
			builder = new Uri.Builder();
		}
		// A null path, as in hostLookup, leaves the base path unchanged but still gets the
		// trailing slash.
		if (path != null) {
			builder.appendEncodedPath(path);
		}

		// Callers' token argument lands here as the header token, not in the address.
		request.setHeaderToken(token);
		request.setHeaderContentType(HEADER_CONTENT_TYPE_JSON);
		request.setUrl(builder.build().toString() + "/");
		request.setRequestData(requestData);
		return request;
	}

	ServerRequest sendTicket(String token,String compressedJSON) {
		return createJsonRequest(RequestType.sendTicket, "addticket", token, compressedJSON);
	}

	ServerRequest hostLookup(String hostLookupJson, String serverUrl) {
		Uri serverAddress = Uri.parse(serverUrl);
		// The given server URL is the base, with no path or token; hostLookupJson becomes the body.
		return createJsonRequest(RequestType.hostLookup, serverAddress, null, null, hostLookupJson);
	}

	ServerRequest authenticate(String authenticationJson) {
		// The null token sets the header token to null.
		return createJsonRequest(RequestType.authenticate, "authentication", null, authenticationJson);
	}

	ServerRequest sendGcmRegistration(String token, String gcmRegistrationJson) {
		return createJsonRequest(RequestType.registerGcm, "pushnotification", token, gcmRegistrationJson);
	}
}
