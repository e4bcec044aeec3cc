package com.mitavia.icemengine.model.storage;

import android.content.Context;

import com.mitavia.icemengine.model.Handover;
import com.mitavia.icemengine.utils.QDLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Cache class for handovers
 *
 */
public class HandoverCache implements Serializable {

	private static final String TAG = "HandoverCache";
	/**
	 * Changing this makes stored files fail to load, which resets the cache to empty.
	 */
	private static final long serialVersionUID = -139819129537469723L;
	private static final String FILENAME = "HandoverCache.qdet";

	/**
	 * Written in full by saveCache after each accepted add. A load replaces it with the stored
	 * list.
	 */
	private ArrayList<Handover> mHandovers = new ArrayList<Handover>();

	private HandoverCache() {
	}

	/**
	 * Retrieves the instance of HandoverCache stored in the
	 * files directory of aContext.
	 *
	 * @param aContext Context - provides the files directory of the HandoverCache-file
	 * @return instance of HandoverCache
	 */
	public synchronized static HandoverCache getInstance(Context aContext) {
		// Each call deserializes a new instance. If two instances are saved in turn, only the
		// second one's handovers stay on disk.
		return loadHandoverCache(aContext);
	}

	/**
	 * Saves aCache to the files directory of aContext
	 *
	 * @param aContext Context - provides the files directory
	 * @param aCache   HandoverCache - cache to save
	 * @return boolean - true if successfully stored cache to file
	 */
	static public synchronized boolean saveCache(Context aContext, HandoverCache aCache) {
		QDLog.d(TAG, "saveCache()", false);
		boolean result = false;
		FileOutputStream fos = null;
		ObjectOutputStream objOut = null;

		try {
			// MODE_PRIVATE truncates the previous file before writing.
			fos = aContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			objOut = new ObjectOutputStream(fos);
			objOut.writeObject(aCache);
			// Runs after writeObject, so a null aCache is written to the file before size() throws
			// and result stays false.
			QDLog.d(TAG, aCache.size() + " records saved", false);
			result = true;
		} catch (Exception ex) {
			QDLog.e(TAG, ex.toString());
		} finally {
			if (objOut != null) {
				try {
					objOut.close();
				} catch (IOException e) {
					result = false;
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// we tried
				}
			}
		}

		return result;
	}

	/**
	 * Loads the HandoverCache.qdet in the directory of aContext
	 *
	 * @param aContext Context from getApplicationContext().
	 * @return HandoverCache
	 */
	static private synchronized HandoverCache loadHandoverCache(Context aContext) {
		HandoverCache result = null;
		FileInputStream fis = null;
		ObjectInputStream objIn = null;

		try {
			File file = new File(aContext.getFilesDir(), FILENAME);

			if (file.exists()) {
				fis = aContext.openFileInput(FILENAME);
				objIn = new ObjectInputStream(fis);
				result = (HandoverCache) objIn.readObject();
				// A stored null makes size() throw. The catch below then deletes the file.
				QDLog.d(TAG, result.size() + " handovers loaded from cache", false);
			} else {
				QDLog.d(TAG, "new handover cache", false);
				result = new HandoverCache();
			}
		} catch (Exception ex) {
			// For a corrupt or incompatible file, the file is deleted and an empty cache is
			// returned, so stored handovers are dropped.
			QDLog.e(TAG, "loadHandoverCache: " + ex.toString());
			clearCacheFile(aContext);
			result = new HandoverCache();
		} finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (IOException e) {
					// we tried
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					// we tried
				}
			}
		}

		return result;
	}

	/**
	 * deletes the HandoverCache-file from the Files directory
	 *
	 * @param context Context from getApplicationContext().
	 * @return boolean, true if successfully deleted.
	 */
	static public boolean clearCacheFile(Context context) {
		boolean result = false;

		File file = new File(context.getFilesDir(), FILENAME);
		if (file.exists()) {
			// Returns false when the file is absent or delete fails.
			if (file.delete()) {
				result = true;
				QDLog.d(TAG, "cache file has been deleted", false);
			}
		}

		return result;
	}

	/**
	 * Adds a Handover if it's valid JSON
	 *
	 * @param context Context from getApplicationContext().
	 * @param record  Handover
	 * @return boolean, true if successfully added, otherwise false.
	 */
	public boolean add(Context context, Handover record) {
		boolean result = record.isValidJSON();

		if (result) {
			mHandovers.add(record);
			// The save outcome is not checked. True means only that the handover was valid JSON
			// and kept in memory.
			saveCache(context, this);
		}

		QDLog.d(TAG, "handover JSON: " + (result ? record.toJSON().toString() : "invalid"), false);

		return result;
	}

	/**
	 * get Handover at index
	 *
	 * @param location int
	 * @return Handover
	 */
	public Handover getIndex(int location) {
		// Throws IndexOutOfBoundsException for bad indexes. getFirst throws on an empty cache.
		return this.mHandovers.get(location);
	}

	/**
	 * get Handover at index 0
	 *
	 * @return Handover.
	 */
	public Handover getFirst() {
		return this.mHandovers.get(0);
	}

	/**
	 * Get size of HandoverCache
	 *
	 * @return int size
	 */
	public int size() {
		return mHandovers.size();
	}

	/**
	 * Deletes the HandoverCache-file and create a new empty cache.
	 *
	 * @param context Context from getApplicationContext().
	 * @return boolean, true if successfully deleted.
	 */
	public boolean clearCache(Context context) {
		boolean result = clearCacheFile(context);
		// Memory is cleared whether or not deletion succeeded.
		mHandovers = new ArrayList<Handover>();
		return result;
	}
}
