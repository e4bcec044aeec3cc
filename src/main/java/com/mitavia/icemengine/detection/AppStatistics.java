/*
 * Keeps one AppStatistic per installed application package, keyed by package name, and totals each
 * app's TCP traffic read from the per-uid counters under /proc/uid_stat. The map is filled on a
 * background thread at construction and then kept current through onPackageChanged, and every
 * access to it synchronizes on the map itself. getUpdatedAppStats refreshes all counters and the
 * sent and received totals, then returns the entries whose isChanged flag is set and that are
 * valid. setAllRead clears those flags, so a caller reads the list first and then marks it read.
 */
package com.mitavia.icemengine.detection;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.SystemClock;

import com.mitavia.icemengine.model.AppStatistic;
import com.mitavia.icemengine.utils.QDLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class AppStatistics {
	private static final String TAG = AppStatistics.class.getSimpleName ();
	/**
	 * Keyed by package name; holds only uids in the application range, as enforced in onAppAdded.
	 */
	private final HashMap<String, AppStatistic> mAppStats = new HashMap<String, AppStatistic> ();
	/**
	 * Totals in kilobytes over all tracked apps, rebuilt from zero on each counter refresh.
	 */
	private long mSentKb = 0;
	private long mReceivedKb = 0;
	private final DetectorManager mDetectorManager;

	AppStatistics (DetectorManager detectorManager) {
	    mDetectorManager = detectorManager;
	    loadApplications ();
	}

	private void loadApplications () {
	    if (null == mDetectorManager || null == mDetectorManager.mContext) {
	        return;
	    }
	    // The package list is read off the caller's thread, so the map may be empty or partial
	    // until it finishes; onAppAdded skips packages already present, so a package event
	    // arriving meanwhile does not create a second entry.
	    new Thread (new Runnable () {
            @Override
            public void run () {
                PackageManager pm = mDetectorManager.mContext.getPackageManager ();
                List<ApplicationInfo> installedApplications = null;
                if (null != pm) {
                    installedApplications = pm.getInstalledApplications (PackageManager.GET_META_DATA);
                }
                if (null != installedApplications) {
                    Locale currentLocale = Locale.getDefault ();
                    // The label source depends on the default locale's language: the app's own
                    // label for English, otherwise
                    // DataTransferMeasurer.getEnglishLabelForApplication.
                    boolean isLocaleEng = null != currentLocale && "en".equals (currentLocale.getLanguage ());
                    for (ApplicationInfo appInfo : installedApplications) {
                        if (null != appInfo) {
                            String appName = getAppName (pm, appInfo, isLocaleEng);
                            onAppAdded (appInfo.uid, appInfo.packageName, appName);
                        }
                    }
                }
            }
        }).start ();
	}

	/**
	 * A uid of -1 or a null package name changes nothing; removal goes by package name only.
	 */
	void onPackageChanged (int uid, String packageName, boolean isInstalled) {
		if (uid != -1 && packageName != null) {
		    if (isInstalled) {
		        String appName = getAppName (packageName);
		        onAppAdded (uid, packageName, appName);
		    } else {
		        onAppRemoved (packageName);
		    }
		}
	}

	long getTotalReceivedKb () {
		return mReceivedKb;
	}

	long getTotalSentKb () {
		return mSentKb;
	}

	/**
	 * Returns null when the package or context is missing, or when the lookup or label loading
	 * throws, since exceptions are swallowed here.
	 */
	private String getAppName (String packageName) {
		String appName = null;
		try {
		    if (null != packageName && null != mDetectorManager && null != mDetectorManager.mContext) {
		        PackageManager pm = mDetectorManager.mContext.getPackageManager ();
		        Locale currentLocale = Locale.getDefault ();
                boolean isLocaleEng = null != currentLocale && "en".equals (currentLocale.getLanguage ());
		        ApplicationInfo appInfo = null != pm ? pm.getApplicationInfo (packageName, PackageManager.GET_META_DATA) : null;
		        appName = getAppName (pm, appInfo, isLocaleEng);
		    }
		} catch (Exception e) {
		}
		return appName;
	}

	private String getAppName (PackageManager pm, ApplicationInfo appInfo, boolean isLocaleEng) {
	    String appName = null;
	    try {
            appName = (null != pm) && (null != appInfo) ?
                    (isLocaleEng ? appInfo.loadLabel (pm).toString () :
                        DataTransferMeasurer.getEnglishLabelForApplication (pm, appInfo)) :
                            null;
        } catch (Exception e) {
        }
	    return appName;
	}

	List<AppStatistic> getUpdatedAppStats () {
		updateTransferCounters ();
		List<AppStatistic> updatedStats = new ArrayList<> ();
		synchronized (mAppStats) {
			for (AppStatistic as : mAppStats.values ()) {
				// The list holds the map's own AppStatistic objects, so a later setAllRead clears
				// the flags on these same objects.
				if (as.isChanged && as.isValid ()) {
					updatedStats.add (as);
				}
			}
		}
		return updatedStats;
	}

	void setAllRead () {
		synchronized (mAppStats) {
			Iterator<AppStatistic> values = mAppStats.values ().iterator ();
			while (values.hasNext ()) {
				values.next ().isChanged = false;
			}
		}
	}

	long getStatStartDate () {
		// Wall-clock time of the last boot: current time minus milliseconds elapsed since boot,
		// e.g. 1,000,000 - 400,000 = 600,000 ms.
		return System.currentTimeMillis () - SystemClock.elapsedRealtime ();
	}

	private void updateTransferCounters () {
		try {
			synchronized (mAppStats) {
				// Totals restart from zero on every refresh so they reflect the current counters
				// instead of adding up across calls; an exception partway leaves partial totals.
				mSentKb = 0;
				mReceivedKb = 0;
				for (AppStatistic appStat : mAppStats.values ()) {
					updateTransferCounter (appStat);
				}
				QDLog.d (TAG, "Updated Transfer Counters, total sent kb: " + mSentKb + ", received kb: " + mReceivedKb);
			}
		} catch (Exception e) {
			QDLog.d (TAG, "updateTransferCounters failed:" + e, false);
		}
	}

	private void updateTransferCounter (AppStatistic appStat) {
		try {
			File uidFileDir = new File ("/proc/uid_stat/" + String.valueOf (appStat.uid));
			// Apps without a readable /proc/uid_stat/<uid> directory keep their previous values
			// and add nothing to the totals.
			if (uidFileDir.exists () && uidFileDir.canRead ()) {
				// App exists, read the data
				long bytesReceived = readTransferCounter (uidFileDir, true);
				// Integer division truncates: 2047 bytes becomes 1 KB and anything under 1024
				// becomes 0; negative values are kept on the app but not added to the totals.
				bytesReceived /= 1024;
				long bytesTransmitted = readTransferCounter (uidFileDir, false);
				bytesTransmitted /= 1024;

				appStat.setTransmittedBytes (bytesTransmitted, bytesReceived);
				mSentKb += bytesTransmitted > 0 ? bytesTransmitted : 0;
				mReceivedKb += bytesReceived > 0 ? bytesReceived : 0;
			}
		} catch (Exception e) {
			QDLog.d (TAG, "updateTransferCounter failed:" + e, false);
		}

	}

	/**
	 * Returns the first line that parses as an int, skipping lines that fail; a missing file, an
	 * unreadable file or no parsable line gives 0, and a count above Integer.MAX_VALUE fails to
	 * parse and is skipped.
	 */
	private int readTransferCounter (File appInfoDir, boolean isReceived) {
		int counterValue = 0;
		String fileName = isReceived ? "tcp_rcv" : "tcp_snd";
		File tcpFile = new File (appInfoDir, fileName);

		try (BufferedReader inReader = new BufferedReader (new FileReader (tcpFile))) {
			String result;
			while ( (result = inReader.readLine ()) != null) {
				try {
					counterValue = Integer.parseInt (result);
					return counterValue;
				} catch (NumberFormatException e) {
				    QDLog.d (TAG, "NumberFormatException:" + e, false);
				}
			}
		} catch (IOException e) {
		    QDLog.d (TAG, "IOException:" + e, false);
		}
		return counterValue;
	}

	private void onAppAdded (int uid, String packageName, String appName) {
	    synchronized (mAppStats) {
	        // Only uids between Process.FIRST_APPLICATION_UID and LAST_APPLICATION_UID are kept,
	        // so system uids are ignored; a package already present keeps its first entry and
	        // name.
	        if (packageName != null && uid >= Process.FIRST_APPLICATION_UID && uid <= Process.LAST_APPLICATION_UID &&
	                !mAppStats.containsKey (packageName)) {
                mAppStats.put (packageName, new AppStatistic (uid, packageName, appName));
            }
        }
	}

	private void onAppRemoved (String packageName) {
	    if (packageName != null) {
	        synchronized (mAppStats) {
	            mAppStats.remove (packageName);
            }
	    }
	}
}
