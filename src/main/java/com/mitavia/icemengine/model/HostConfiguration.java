/*
 * Immutable set of host settings fixed at construction. The string getters turn null into an empty
 * string, so callers never receive null from them.
 */
package com.mitavia.icemengine.model;

public class HostConfiguration {
	private final String apiKey;
	private final String serverAddress;
	private final String status;
	private final boolean anonymous;

	public HostConfiguration(String apiKey, String serverAddress, String status, boolean anonymous) {
		this.apiKey = apiKey;
		this.serverAddress = serverAddress;
		this.status = status;
		this.anonymous = anonymous;
	}
	
	public String getApiKey() {
		return apiKey != null ? apiKey : "";
	}

	public String getServerAddress() {
		return serverAddress != null ? serverAddress : "";
	}
	
	public String getStatus() {
		return status != null ? status : "";
	}
	
	public boolean isAnonymous() {
		return anonymous;
	}	
}
