/*
 * Keeps a list of service events and stores the whole object in one private app file through Java
 * serialization. getInstance reads that file again on every call and returns a new object each
 * time, or an empty cache when the file is missing or unreadable. add stores only events that
 * report valid JSON and rewrites the file after each one. clearCache deletes the file and empties
 * the list. saveCache and the loader are both synchronized on the class, so a save and a load
 * never run at the same time.
 */
package com.mitavia.icemengine.model.storage;

import android.content.Context;

import com.mitavia.icemengine.model.ServiceEvent;
import com.mitavia.icemengine.utils.QDLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class ServiceEventCache implements Serializable
{
    /**
     * Saved files carry this value; if it changes, reading an older file fails and the loader
     * deletes that file and starts empty.
     */
    private static final long serialVersionUID = -139839425537469723L;

    
    private static final String TAG = "ServiceEventCache";
    
    private static final String FILENAME = "ServiceEventCache.qdet"; 
    
    
    /**
     * The list is serialized with the cache, so every ServiceEvent in it must be serializable or
     * saveCache returns false.
     */
    private ArrayList<ServiceEvent> mServiceEvents;
    
    
    private ServiceEventCache()
    {
        mServiceEvents = new ArrayList<ServiceEvent>();
    }
    
    // factory method
    public static synchronized ServiceEventCache getInstance(Context aContext)
    {
    	// The file is read on each call, so two callers get separate objects, and whichever saves
    	// last decides the file's contents.
    	return loadServiceEventCache(aContext);
    }
    
    
    public static synchronized boolean saveCache(Context aContext, ServiceEventCache aCache)
    {
    	QDLog.d(TAG, "saveCache()", false);
    	
    	boolean result = false;
    	FileOutputStream fileOut = null;
		ObjectOutputStream objOut = null;
    	
    	try 
    	{
    		// MODE_PRIVATE replaces any existing file, so each save overwrites the previous
    		// snapshot instead of appending to it.
    		fileOut = aContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
    		
    		objOut = new ObjectOutputStream(fileOut);
    		objOut.writeObject(aCache);
    		
    		QDLog.d(TAG, aCache.size() + " records saved", false);
    		result = true;
    	}
    	catch(Exception e)
    	{
    		QDLog.e(TAG, e.toString());
    	}
    	finally
    	{
            // Closing the object stream flushes its buffered bytes, so a close failure can leave
            // the snapshot incomplete and the result becomes false.
            if (objOut != null)
                try { objOut.close(); } catch (IOException ex) { result = false; }
            if (fileOut != null)
                try { fileOut.close(); } catch (IOException ex) { }
    	}
    	
    	return result;
    }

    private static synchronized ServiceEventCache loadServiceEventCache (Context aContext)
    {
    	// default cache
    	ServiceEventCache cache = null;
    	
    	FileInputStream	fileIn = null;
		ObjectInputStream objIn = null;
    	
    	try
    	{
    		// check if a cache exists
    		File f = new File(aContext.getFilesDir(), FILENAME);
    		
      		// A missing file is the normal first-use case and gives an empty cache rather than an
      		// error.
      		if (f.exists())
			{
				fileIn = aContext.openFileInput(FILENAME);
				
				objIn = new ObjectInputStream(fileIn);
				cache = (ServiceEventCache) objIn.readObject();
				
				QDLog.d(TAG, cache.size() + " ServiceEvents loaded from cache", false);
			}
			else
			{
				QDLog.d(TAG, "new ServiceEvent cache", false);
				cache = new ServiceEventCache();
			}
    	}
    	catch(Exception ex)
    	{
    		// Any failure here, such as a truncated file, a cast error or a class mismatch,
    		// discards the saved events: the file is deleted and an empty cache is returned.
    		QDLog.e(TAG, "loadServiceEventCache: " + ex.toString() );
    		
    		// we have a problem, so delete the cache and start again
    		clearCacheFile(aContext);
    		cache = new ServiceEventCache();
    	}
    	finally
    	{
            if (objIn != null)
                try { objIn.close(); } catch (IOException ex) { }
            if (fileIn != null)
                try { fileIn.close(); } catch (IOException ex) { }
    	}
    	
    	return cache;
    }
    
    /**
     * Returns true only when a file existed and was deleted, and false when there was no file or
     * the delete failed.
     */
    public static boolean clearCacheFile(Context aContext)
    {
    	boolean result = false;
    	File f = new File(aContext.getFilesDir(), FILENAME);
    	if (f.exists())
    	{
    		if (f.delete())
    		{
    			QDLog.d(TAG, "cache file has been deleted", false);
    			result = true;
    		}
    	}
    	
    	return result;
    }
    
    
    public boolean add(Context aContext, ServiceEvent aRecord)
    { 
    	// Events that fail this check are neither stored nor saved, and the return value reflects
    	// only this check, not the outcome of the save.
    	boolean isValidJSON = aRecord.isValidJSON();
    	if (isValidJSON)
    	{
    		mServiceEvents.add(aRecord);
    		
    		// save cache after each successful add
    		saveCache (aContext, this);
    	}
    	
    	QDLog.d(TAG, "ServiceEvent JSON: " + (isValidJSON ? aRecord.toJSONObject().toString() : "invalid"), false);
    	
    	return isValidJSON;
    }
    
    public ServiceEvent getIndex(int aIndex)
    {
    	// An index below 0 or at size() or above throws IndexOutOfBoundsException.
    	return mServiceEvents.get(aIndex); 
    }
    
    public ServiceEvent getFirst()
    {
    	// On an empty cache this throws IndexOutOfBoundsException, so callers should check size()
    	// first.
    	return mServiceEvents.get(0); 
    }

	public int size()
    {
    	return mServiceEvents.size(); 
    }

	/**
	 * The list is reset even when no file existed, so a false result still leaves the cache empty.
	 */
	public boolean clearCache(Context aContext)
	{
		boolean result = clearCacheFile(aContext);
		
		// reset the internal arraylist
		mServiceEvents = new ArrayList<ServiceEvent>();
		return result;
	}
}
