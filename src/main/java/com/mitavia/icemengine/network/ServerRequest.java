package com.mitavia.icemengine.network;

/**
*
* Holds the data of a single ICE server request and its response
*
*/
class ServerRequest {
	
	/** Request type **/
	static enum RequestType {
		getServiceQuality,
		getServiceQualityHistory,
		getTicket,
		sendReport,
		sendTicket,
		sendJson,
		getAllowedAccessPoints,
		authenticate,
		getTickets,
		getServiceLocationQuality,
		getNearestTickets,
		getNoCoverageAreas,
		checkClientUpdate,
		hostLookup,
		registerGcm
	}
	
	/** The request type **/
	private RequestType requestType=null;

	/**
	 * Constructor
	 * 
	 * @param aRequestType Request type
	 */
	ServerRequest(RequestType aRequestType){ 
		// Only the type is set here; URL, data, headers and response stay null, and the response
		// code stays 0, until their setters run.
		requestType = aRequestType; 
	}

	/** Request type **/   
	RequestType getRequestType() { return requestType; } 
	void setRequestType(RequestType t) { requestType = t; }

	/** Request URL **/   
	private String url;
	String getUrl() { return url; }
	void setUrl(String t) { url = t; }

	/** Request data **/   
	private String requestData;
	String getRequestData() { return requestData; }
	void setRequestData(String t) { requestData = t; }

	/** Response data **/   
	private String responseData;
	String getResponseData() { return responseData; }
	/**
	 * The XmlResponseParser methods parse this string, so it must be set before any of them is
	 * called.
	 */
	void setResponseData(String t) { responseData = t; }

	/** Response code **/   
	private int responseCode;
	int getResponseCode() { return responseCode; }
	/**
	 * Stored as given; the parsers read the status from the response body, not from this code.
	 */
	void setResponseCode(int t) { responseCode = t; }

	/** Header token **/
	private String headerToken;
	String getHeaderToken() { return headerToken; }
	void setHeaderToken(String t) { headerToken = t; }

	/** Header content type **/
	private String headerContentType;
	String getHeaderContentType() { return headerContentType; }
	void setHeaderContentType(String t) { headerContentType = t; }

}
