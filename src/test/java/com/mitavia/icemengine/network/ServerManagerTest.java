/*
 * Builds and creates the ICEMService through Robolectric's ServiceController against the backend
 * that BackendSetting starts, and waits until first-run login stores a token. The tests then check
 * the request order, the SDK configuration, a refused API key and a report round trip. waitFor
 * alternates idling the main looper with 25 ms sleeps, up to 400 times, before failing.
 */
package com.mitavia.icemengine.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.mitavia.backend.BackendServer;
import com.mitavia.backend.BackendSetting;
import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.ICEMSettings;
import com.mitavia.icemengine.IICEMService;
import com.mitavia.icemengine.ServiceCallback;
import com.mitavia.icemengine.model.DataRecord;
import com.mitavia.icemengine.model.SdkConfiguration;
import com.mitavia.icemengine.utils.FileUtil;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * ServerManager as ICEMService drives it, against the stand-in backend on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerManagerTest {

	private Context mContext;
	private BackendServer mServer;
	private ServiceController<ICEMService> mService;

	@Before
	public void startOnFirstRun() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		mServer = BackendSetting.start(mContext);
		// The service is only created, not started with an intent, yet creation alone leads to the
		// host lookup and the login.
		mService = Robolectric.buildService(ICEMService.class).create();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ICEMSettings.getToken(mContext) != null;
			}
		});
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	@Test
	public void firstStartLooksUpTheHostThenLogsIn() throws Exception {
		List<String> requests = mServer.getRequests();
		// The host lookup must be the first request and authentication the second.
		assertEquals("POST /hostlookup/", requests.get(0));
		assertEquals("POST /authentication/", requests.get(1));
		assertNotNull(mServer.getDeviceId(ICEMSettings.getToken(mContext)));

		SdkConfiguration config = binder().getSdkConfiguration();
		assertTrue(config.isTicketsEnabled);
		// The configuration's lookup and speed-test addresses point at the local server's URLs.
		assertEquals(mServer.getHostLookupUrl(), config.remoteConfigHostApplicationLookupUrl);
		assertEquals(mServer.getBaseUrl() + "/speedtest/testfile.bin", config.speedTestAddress);
	}

	@Test
	public void aKeyIsRefusedAsInvalid() throws Exception {
		final Bundle[] answer = new Bundle[1];
		IICEMService binder = binder();
		binder.registerCallback(new ServiceCallback() {
			public boolean serverApiKeyUpdated(Bundle data) { answer[0] = data; return true; }
		});

		// The answer arrives asynchronously through serverApiKeyUpdated.
		binder.setServerApiKey("KEY-1234");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return answer[0] != null;
			}
		});

		// Status 2 is the refusal, and the stored key stays empty.
		assertEquals(2, answer[0].getInt("status"));
		assertEquals("", binder.getSdkConfiguration().remoteConfigServerApiKey);
	}

	@Test
	public void aReportIsAnsweredAndItsFileDeleted() throws Exception {
		DataRecord info = new DataRecord();
		info.setReportType(DataRecord.TYPE_CLIENT_INFO);
		// A fixed timestamp, so the uploaded report can be matched by its "ts" value.
		info.setTimeStamp(1700000000000L);

		mService.get().measurementReady(info);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The file must also be deleted, which happens after the server accepts the
				// report.
				return mServer.getUploadCount(BackendServer.KIND_REPORTS) == 1
						&& FileUtil.getReportFileList(mContext).length == 0;
			}
		});

		BackendServer.Upload upload = mServer.getUploads().get(0);
		assertEquals(1700000000000L, upload.body.getJSONArray("infos").getJSONObject(0).getLong("ts"));
	}

	private IICEMService binder() {
		return IICEMService.Stub.asInterface(mService.get().onBind(new Intent()));
	}

	/** Runs the main looper while the engine's requests go out on their own threads. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// 400 sleeps of 25 ms give about 10 s of waiting, plus the time spent idling the looper.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("timed out");
	}
}
