package com.mitavia.icemmobile;

import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The host's phone as Android runs it, beyond Robolectric's ShadowTelephonyManager: a listener
 * registered for LISTEN_DATA_CONNECTION_STATE is called with the current data state and network
 * type, as Android calls it on registration. Registered for every run in robolectric.properties.
 */
@Implements(TelephonyManager.class)
public class HostTelephonyManager extends ShadowTelephonyManager {
	@Implementation
	@Override
	protected void listen(final PhoneStateListener listener, int events) {
		super.listen(listener, events);
		if ((events & PhoneStateListener.LISTEN_DATA_CONNECTION_STATE) != 0) {
			final int state = getDataState();
			final int networkType = getDataNetworkType();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onDataConnectionStateChanged(state, networkType);
				}
			});
		}
	}
}
