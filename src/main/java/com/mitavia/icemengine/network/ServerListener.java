/*
 * Callbacks that the network layer uses to report sent data, host lookup and authentication
 * results, the outcome of GCM registration, and changes to the call log, network type or location.
 */
package com.mitavia.icemengine.network;

import com.mitavia.icemengine.model.ServerResponse;

public interface ServerListener {
	void onDataSentReady(ServerResponse sinfo);
	void onCallLogUpdated();
	void onNetworkTypeChanged(int newState);
	void onLocationInfoUpdated();
	void cachedLocationChanged();
	void onHostLookupFinished(ServerResponse sinfo);
	void onAuthenticationFinished(ServerResponse sinfo);
	void onGcmRegistrationComplete();
	void onGcmRegistrationFailed();
}
