package com.mitavia.icemengine.model.storage;

import android.content.Context;

import com.mitavia.icemengine.model.DataRecord;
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
 * Holds DataRecords as one Java-serialized object in a private file. Every accepted add rewrites
 * the whole file.
 */
public class DataRecordCache implements Serializable {

	private static final String TAG = "DataRecordCache";
	/**
	 * Changing this makes existing cache files unreadable. Loading then deletes the file and
	 * starts empty.
	 */
	private static final long serialVersionUID = -649889199346469723L;
	private static final String FILENAME = "DataRecordCache.qdet";
	
	
	private ArrayList<DataRecord> dataRecords = new ArrayList<DataRecord>();
	
	private DataRecordCache(){
		
	}
	
	/**
	 * Retrieves the instance of DataRecordCache stored in the
	 * files directory of aContext.
	 * @param aContext Context - provides the files directory of the DataRecordCache-file
	 * @return instance of DataRecordCache
	 */
	static public synchronized DataRecordCache getInstance(Context aContext){
		// Reads the file on every call, so each caller gets its own copy and the last save
		// overwrites the others.
		return loadDataRecordCache(aContext);
	}
	
	/**
	 * Saves aCache to the files directory of aContext
	 * @param aContext Context - provides the files directory
	 * @param aCache DataRecordCache - cache to save
	 * @return boolean - true if successfully stored cache to file
	 */
	static public synchronized boolean saveCache(Context aContext, DataRecordCache aCache){
		boolean result =false;
		FileOutputStream fos = null;
	    ObjectOutputStream objOut = null;
	    
		try {
			// MODE_PRIVATE truncates, so the file always holds exactly one cache object.
			fos = aContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
		    objOut = new ObjectOutputStream(fos);
		    objOut.writeObject(aCache);
		    result = true;
		} catch (Exception ex) {
			QDLog.e(TAG, ex.toString());
		} finally {
			// Closing the object stream first flushes its buffer into fos, so its failure means
			// the file is incomplete.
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
	 * Loads the DataRecordCache.qdet in the directory of aContext
	 * @param aContext Context from getApplicationContext().
	 * @return DataRecordCache
	 */
	static private synchronized DataRecordCache loadDataRecordCache(Context aContext){
		DataRecordCache result = null;
		FileInputStream fis = null;
	    ObjectInputStream objIn = null;
	    
		try {
			File file = new File(aContext.getFilesDir(),FILENAME);
			if (file.exists()) {
			    fis = aContext.openFileInput(FILENAME);
			    objIn = new ObjectInputStream(fis);
			    result = (DataRecordCache) objIn.readObject();
			} else {
			    result = new DataRecordCache();
			}
		} catch (Exception ex) {
			// Any read failure, such as a corrupt file or a wrong type in the cast, discards the
			// file and its records and yields an empty cache.
			QDLog.e(TAG, "loadDataRecordCache: "+ex.toString());
			clearCacheFile(aContext);
			result = new DataRecordCache();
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
	 * deletes the DataRecordCache-file from the Files directory
	 * @param context  Context from getApplicationContext().
	 * @return boolean, true if successfully deleted.
	 */
	static public boolean clearCacheFile(Context context){
		boolean result = false;
		
		File file = new File(context.getFilesDir(),FILENAME);
		if(file.exists()){
			// False both when deletion fails and when no file exists.
			result = file.delete();
		}
		
		return result;
	}
	
	/**
	 * Adds a DataRecord if it's valid JSON
	 * @param context Context from getApplicationContext().
	 * @param record DataRecord
	 * @return boolean, true if successfully added, otherwise false.
	 */
	public boolean add(Context context, DataRecord record){
		boolean result = false;
		
		result = record.isValidJSON();
		
		if(result){
			dataRecords.add(record);
			// The return value reflects only JSON validity. A failed save is just logged.
			saveCache(context, this);
		}
		
		QDLog.d(TAG, "Added DataRecord, valid JSON: " + result);
		
		return result;
	}
	
	/**
	 * get DataRecord at index
	 * @param location int
	 * @return DataRecord
	 */
	public DataRecord getDataRecord(int location){
		// Throws IndexOutOfBoundsException outside 0..size()-1. getFirstRecord throws on an empty
		// cache.
		return this.dataRecords.get(location);
	}
	
	/**
	 * get DataRecord at index 0
	 * @return DataRecord.
	 */
	public DataRecord getFirstRecord(){
		return this.dataRecords.get(0);
	}
	
	/**
	 * Get size of DataRecordCache
	 * @return int size
	 */
	public int size(){
		return dataRecords.size();
	}
	
	/**
	 * Deletes the DataRecordCache-file and create a new empty cache.
	 * @param context Context from getApplicationContext().
	 * @return boolean, true if successfully deleted.
	 */
	public boolean clearCache(Context context){
		boolean result = clearCacheFile(context);
		// The list is emptied even when the file could not be deleted.
		dataRecords = new ArrayList<DataRecord>();
		return result;
	}
}
