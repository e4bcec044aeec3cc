/*
 * Keeps a list of ticket records and stores the whole object in one private app file through Java
 * serialization, using the same load, save and delete cycle as the service event cache.
 * getInstance rebuilds the cache from that file on each call. When the file is missing, or cannot
 * be read and is deleted, it returns an empty cache instead. add and update change only the list
 * in memory, so callers must pass the object to saveCache for the changes to survive.
 */
package com.mitavia.icemengine.model.storage;

import android.content.Context;

import com.mitavia.icemengine.model.TicketInfo;
import com.mitavia.icemengine.utils.QDLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class TicketInfoCache implements Serializable
{
    /**
     * This value must match the one in existing saved files; otherwise the load fails and the file
     * is deleted.
     */
    private static final long serialVersionUID = 9600L;

    
    private static final String TAG = "TicketInfoCache";
    
    private static final String FILENAME = "TicketInfoCache.qdet"; 
    
    /**
     * The list is serialized with the cache, so each TicketInfo must be serializable for saveCache
     * to succeed.
     */
    private ArrayList<TicketInfo> ticketInfos;
    
    private TicketInfoCache()
    {
    	ticketInfos = new ArrayList<TicketInfo>();
    }
    
    
    // factory method
    public static synchronized TicketInfoCache getInstance(Context aContext)
    {
    	return loadTicketInfoCache(aContext);
    }

    
    public static synchronized boolean saveCache(Context aContext, TicketInfoCache aCache)
    {
    	QDLog.d(TAG, "saveCache()", false);
    	
    	boolean result = false;
    	FileOutputStream fileOut = null;
		ObjectOutputStream objOut = null;
    	
    	try 
    	{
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
            // Closing flushes the object stream's buffer, so a failed close marks the save as
            // failed.
            if (objOut != null)
                try { objOut.close(); } catch (IOException ex) { result = false; }
            if (fileOut != null)
                try { fileOut.close(); } catch (IOException ex) { }
    	}
    	
    	return result;
    }

    private static synchronized TicketInfoCache loadTicketInfoCache (Context aContext)
    {
    	QDLog.d(TAG, "loadTicketInfoCache()", false);
    	
    	// default cache
    	TicketInfoCache cache = null;
    	
    	FileInputStream	fileIn = null;
		ObjectInputStream objIn = null;
    	
    	try
    	{
    		// check if a cache exists
    		File f = new File(aContext.getFilesDir(), FILENAME);
    		
      		// A missing file means first use and gives an empty cache.
      		if (f.exists())
			{
				fileIn = aContext.openFileInput(FILENAME);
				
				objIn = new ObjectInputStream(fileIn);
				cache = (TicketInfoCache) objIn.readObject();
				
				QDLog.d(TAG, cache.size() + " records loaded", false);
			}
			else
			{
				QDLog.d(TAG, "new cache", false);
				cache = new TicketInfoCache();
			}
    	}
    	catch(Exception ex)
    	{
    		// Any read or cast error loses the stored tickets, because the file is deleted and an
    		// empty cache is returned.
    		QDLog.e(TAG, "loadTicketInfoCache: " + ex.toString() );
    		
    		// we have a problem, so delete the cache and start again
    		clearCacheFile(aContext);
    		cache = new TicketInfoCache();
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
     * Returns true only when the file existed and was removed; the list in memory is left
     * unchanged.
     */
    public static boolean clearCacheFile(Context aContext)
    {
    	boolean result = false;
    	File f = new File(aContext.getFilesDir(), FILENAME);
    	if (f.exists())
    	{
    		result = f.delete();
    		if (result)
    		{
    			QDLog.d(TAG, "cache file has been deleted", false);
    		}
    	}
    	return result;
    }
    

    // support functions
    public void add(TicketInfo aRecord) 
    {
    	// Null and duplicate records are accepted, and nothing is written to disk until saveCache
    	// is called.
    	ticketInfos.add(aRecord);
    }
    
    public TicketInfo getTicketInfo(int aIndex) 
    {
    	return ticketInfos.get(aIndex);
    }
    
    public ArrayList<TicketInfo> getTicketList() 
    {
    	// Returns the live list, so any change made through it alters this cache directly.
    	return ticketInfos;
    }
    
	public int size()
    {
    	return ticketInfos.size(); 
    }

	public void update (int aIndex, TicketInfo aTicketInfo) 
	{
		// An index outside 0 to size()-1 throws IndexOutOfBoundsException.
		ticketInfos.set(aIndex, aTicketInfo);
	}
}
