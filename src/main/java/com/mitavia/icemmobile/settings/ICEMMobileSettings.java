/*
 * Settings screen whose headers come from XML, with one fragment for client settings. The fragment
 * binds to ICEMService in onCreate and unbinds in onDestroy. Once connected, it registers a
 * callback, reads the server API key and SDK configuration, and shows them on the UI thread. A new
 * API key is sent to the service, and the answer arrives later through serverApiKeyUpdated.
 * showGooglePlayServicesTerms separately loads license text on a background thread and asks the
 * user to accept or decline it.
 */
package com.mitavia.icemmobile.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.ICEMSettings;
import com.mitavia.icemengine.IICEMService;
import com.mitavia.icemengine.IICEMServiceCallback;
import com.mitavia.icemengine.model.SdkConfiguration;
import com.mitavia.icemmobile.R;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;

/*
 * Main activity for the iCEM mobile settings, which loads up the preference headers from xml.
 */
public class ICEMMobileSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only the client settings fragment may be loaded from a header; any other fragment name
		// is rejected.
		return ClientPreferences.class.getName().equals(fragmentName);
	}
	
	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers, target);
	}
	
	private String getHwSerial() {
		String serial = Build.SERIAL;
        // Falls back to ANDROID_ID when the build serial is null or empty. If that lookup throws,
        // the original value is returned.
        if (serial == null || serial.length() == 0){
            try {
                serial = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
            }
        }
        return serial;
	}
	
	
	/**
	 * The fragment for iCEM client settings.
	 */
	public static class ClientPreferences extends PreferenceFragment {
		/**
		 * Static, so all instances of the fragment share it. It is set on connect and cleared on
		 * disconnect, and the change listeners check it for null before calling the service.
		 */
		private static IICEMService mICEMService;
		private ProgressDialog mProgress;
		/**
		 * Marks that the pending key update was entered on this screen, so a success dialog is
		 * shown only in that case.
		 */
		private boolean mApiKeyEntered = false;
		/** True from bindService until the matching unbindService, connected or not. */
		private boolean mBound = false;
		
		/**
		 * Only serverApiKeyUpdated acts; the other callbacks do nothing.
		 */
		private IICEMServiceCallback mCallback = new IICEMServiceCallback.Stub() {
			
			@Override
			public void locationUpdated(Bundle arg0) throws RemoteException {}
			
			@Override
			public void connectionChanged(Bundle arg0) throws RemoteException {}
			
			@Override
			public void ticketsUpdated() throws RemoteException {}
			
			@Override
			public void databaseUpdated() throws RemoteException {}
			
			@Override
			public void authenticated(boolean arg0) throws RemoteException {}

			@Override
			public boolean serverApiKeyUpdated(Bundle aBundle) throws RemoteException {
				// The values are read here on the callback thread, and all UI work is posted to
				// the main thread.
				final String apikey = aBundle.getString("api_key", "");
				final int status = aBundle.getInt("status", -1);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mProgress != null) {
							mProgress.dismiss();
						}
						int msg = -1;
						// Statuses 1, 2 and 3 map to the updated, invalid and expired messages.
						// Any other status, including the default -1, only dismisses the progress
						// dialog and leaves the preference unchanged.
						switch (status) {
						case 1:
							msg = R.string.api_key_updated;
							break;
						case 2:
							msg = R.string.api_key_invalid_dialog_message;
							break;
						case 3:
							msg = R.string.api_key_expired;
							break;
						}
						if (msg == -1) {
							return;
						}
						updateApiKeyPreference(apikey);
						// Example: a status-1 update that the service pushes on its own refreshes
						// the summary without a dialog, while status 2 or 3 always shows one.
						if (!mApiKeyEntered && status == 1) {
							// A successful update that was not entered here needs no dialog
							return;
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						});
						builder.setMessage(msg).create().show();
						// Reset so that later updates started by the service do not show a success
						// dialog.
						mApiKeyEntered = false;
					}
				});
				// Returns before the posted UI work has run.
				return true;
			}

			@Override
			public void ticketResponse(Bundle aBundle) throws RemoteException {

			}

			@Override
			public void activeTestThroughputUpdated(Bundle arg0) throws RemoteException {}

			@Override
			public void callLogsUpdated() throws RemoteException {}

			@Override
			public void speedTestStatusUpdated(int arg0, int arg1) throws RemoteException {}
		};
		
		private ServiceConnection mConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mICEMService = IICEMService.Stub.asInterface(service);
				try {
					// A failure to register is ignored, and the key and configuration are still
					// read.
					mICEMService.registerCallback(mCallback);
				} catch (RemoteException e1) {}
				try {
					final String serverApiKey = mICEMService.getServerApiKey();
					final SdkConfiguration sdkConfiguration = mICEMService.getSdkConfiguration();
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateApiKeyPreference(serverApiKey);
							updateSdkConfiguration(sdkConfiguration);
						}
					});
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mICEMService = null;
			}
	    };

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// The preferences must be loaded before the findPreference lookups below.
			addPreferencesFromResource(R.xml.preference_settings);
			
			Preference prefVersion = findPreference("version");
			try {
				String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
				prefVersion.setSummary(version);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			EditTextPreference serverApiKeyPref = (EditTextPreference) findPreference("api_key");
			// Always returns false, so the dialog never stores the text itself. The shown key
			// changes only when updateApiKeyPreference runs after the service answers.
			serverApiKeyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Rejected until the service is connected.
					if (newValue == null || mICEMService == null || !(newValue instanceof String)) {
						return false;
					}
					String newKey = String.valueOf(newValue);
					// Special codes toggle logging instead of setting an API key
					if ("h2;F?nbD".equals(newKey) || "s32#)!nA".equals(newKey)) {
						// The first code enables logging and the second disables it; neither is
						// sent as an API key.
						boolean enable = "h2;F?nbD".equals(newKey);
						setLogsEnabled(enable);
					} else {
						try {
							mICEMService.setServerApiKey(String.valueOf(newValue));
							// The progress dialog is dismissed in serverApiKeyUpdated. If
							// setServerApiKey throws, no dialog appears and mApiKeyEntered stays
							// unchanged.
							mProgress = ProgressDialog.show(getActivity(), null, getString(R.string.api_key_update_progress_dialog));
							mApiKeyEntered = true;
						} catch (Exception e) {
						}
					}
					return false;
				}
			});
			// Shows the activation prompt until the service supplies a key.
			updateApiKeyPreference(null);
			
			Preference prefDeviceId = findPreference("deviceId");
			String serial = Build.SERIAL;
			// Also treats "unknown", ignoring case, as no serial before falling back to
			// ANDROID_ID.
			if (serial == null || serial.length() == 0 || serial.equalsIgnoreCase("unknown")) {
				try {
					serial = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
				} catch (Exception e) {
				}
			}
			prefDeviceId.setSummary(serial);
			Preference prefMonitoring = findPreference("active_monitoring");
			prefMonitoring.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue == null || mICEMService == null || !(newValue instanceof Boolean)) {
						return false;
					}
					// Accept the change only if the service reports the requested state
					try {
						boolean enable = (Boolean) newValue;
						mICEMService.setActiveMonitoringState(enable);
						// Example: the user switches monitoring on, but the service's
						// configuration still reports false, so the method returns false and the
						// switch stays off.
						boolean synced = (enable == mICEMService.getSdkConfiguration().isBackgroundMonitoringEnabled);
						return synced;
					} catch (Exception e) {
						return false;
					}
				}
			});
			// Binds last, once the listeners are in place.
			doBindService();
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			doUnbindService();
		}
		
		private void setLogsEnabled(boolean enable) {
			try {
				mICEMService.setLogsEnabled(enable);
				int res = enable ? R.string.logs_enabled: R.string.logs_disabled;
				Toast.makeText(getActivity(), res, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
			}
		}
		
		private void updateApiKeyPreference(String apikey) {
			EditTextPreference apiKeyPref = (EditTextPreference) findPreference("api_key");
			// A null or empty key shows the activation prompt as the summary. The text is still
			// set to the given value, including null.
			if (apikey != null && apikey.length() > 0) {
				apiKeyPref.setSummary(apikey);
			} else {
				apiKeyPref.setSummary(R.string.api_key_activate);
			}
			apiKeyPref.setText(apikey);
		}
		
		private void updateSdkConfiguration(SdkConfiguration sdkConfiguration) {
			SwitchPreference backgroundMonitoring = (SwitchPreference) findPreference("active_monitoring");
			if (backgroundMonitoring != null) {
				backgroundMonitoring.setChecked(sdkConfiguration.isBackgroundMonitoringEnabled);
			}
		}

		private void doBindService() {
			try {
				Intent intent = new Intent(getActivity(), ICEMService.class);
				// mBound records whether bindService succeeded. If it throws, mBound stays false
				// and doUnbindService skips unbinding.
				mBound = getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		private void doUnbindService() {
			// Unbinds whenever bound, also before the service connected or after a disconnect.
			if (mICEMService != null) {
				// The callback is unregistered only while connected, and failures are ignored.
				try {
					mICEMService.unregisterCallback(mCallback);
				} catch (RemoteException e) {
				}
			}
			if (mBound) {
				getActivity().unbindService(mConnection);
				mBound = false;
			}
		}

	}

	public static void showGooglePlayServicesTerms(final Activity ctx, final PlayServiceTermsListener listener) {
		// The progress dialog shows at once and is dismissed on the UI thread whether or not the
		// terms dialog appears.
		final ProgressDialog progress = ProgressDialog.show(ctx, null, ctx.getString(R.string.loading));
		new Thread() {
			@Override
			public void run() {
				String info = null;
				try {
					// The license text is fetched off the UI thread; any failure leaves it null.
					info = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(ctx);
				} catch (Exception e) {
				}
				final String licenseInfo = info;
				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The dialog appears only for non-empty text and a live activity.
						// Otherwise the listener is never called.
						if (licenseInfo != null && licenseInfo.length() > 0 && !ctx.isFinishing()) {
							View view = ctx.getLayoutInflater().inflate(R.layout.info_dialog, null, false);
							WebView web = (WebView) view.findViewById(R.id.info_dialog_webview);
							// Newlines become <br> so the plain-text license keeps its line breaks
							// in the WebView.
							String text = "<html><head><body>" + licenseInfo.replaceAll("\n", "<br>") + "</body></head></html>"; 
							web.loadData(text, "text/html", "utf-8");
							DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Accept and decline both store the choice before telling the
									// listener; cancelling stores nothing.
									ICEMSettings.setPlayServicesAccepted(ctx, true);
									if (listener != null) {
										listener.termsAccepted(true);
									}
								}
							};
							DialogInterface.OnClickListener declineListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ICEMSettings.setPlayServicesAccepted(ctx, false);
									if (listener != null) {
										listener.termsAccepted(false);
									}
								}
							};
							DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if (listener != null) {
										listener.cancelled();
									}
								}
							};
							
							AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(null).setView(view).setOnCancelListener(cancelListener)
									.setPositiveButton(R.string.accept, okListener)
									.setNegativeButton(R.string.decline, declineListener).create();
							dialog.show();
						}
						progress.dismiss();
					}
				});
			}
		}.start();
	}

	/**
	 * Receives the user's answer from the terms dialog: accepted or declined through
	 * termsAccepted, or dismissed through cancelled.
	 */
	public interface PlayServiceTermsListener {
		public void termsAccepted(boolean accepted);
		public void cancelled();
	}
	
}
