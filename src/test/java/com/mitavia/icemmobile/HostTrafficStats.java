package com.mitavia.icemmobile;

import android.net.TrafficStats;

import com.mitavia.backend.BackendServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The host's part of TrafficStats: the kernel's count of the bytes that the app's uid received,
 * which Robolectric does not keep (it answers "unsupported"). Counted are the bytes that the
 * stand-in server sent (the app's own downloads), and those that the host receives for the app
 * while it plays a page's browser engine, whose WebView loads nothing here.
 * Use with @Config(shadows = HostTrafficStats.class).
 */
@Implements(TrafficStats.class)
public class HostTrafficStats extends ShadowTrafficStats {
	private static volatile BackendServer sServer;
	private static final AtomicLong sEngineBytes = new AtomicLong();

	/** Counts the bytes that this server sends from now on as received by the app. */
	public static void countFrom(BackendServer server) {
		sServer = server;
	}

	/** Bytes that the browser engine, played by the host, received for the app. */
	public static void engineReceived(long bytes) {
		sEngineBytes.addAndGet(bytes);
	}

	@Implementation
	protected static long getUidRxBytes(int uid) {
		if (uid != RuntimeEnvironment.getApplication().getApplicationInfo().uid) {
			return TrafficStats.UNSUPPORTED;
		}
		BackendServer server = sServer;
		return sEngineBytes.get() + (server != null ? server.getBytesSent() : 0);
	}

	@Resetter
	public static void reset() {
		sServer = null;
		sEngineBytes.set(0);
	}
}
