/*
 * Gives the app one shared gateway to the server: synchronous queries for location service
 * quality, quality history, client updates, tickets and no-coverage areas, plus uploads of cached
 * reports, service events and handovers, authentication, host lookup and push registration. The
 * single instance from getInstance must receive init before any request method runs, because init
 * creates the ServerConnection and sets up the RequestFactory singleton. Each query builds a
 * ServerRequest with the factory, runs it through the connection and parses the reply with
 * XmlResponseParser. Uploads first turn a full in-memory cache into a JSON file while holding
 * ICEMService.CACHE_LOCK, then ask the connection to send whatever files are pending. Successful
 * quality and history replies are kept in fields and reused for the rest of the current minute.
 */
package com.mitavia.icemengine.network;

import android.content.Context;
import android.util.Log;

import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.ICEMSettings;
import com.mitavia.icemengine.model.DataRecord;
import com.mitavia.icemengine.model.GeoLocation;
import com.mitavia.icemengine.model.GsmInformation;
import com.mitavia.icemengine.model.ObservationLocation;
import com.mitavia.icemengine.model.TicketInfo;
import com.mitavia.icemengine.model.storage.DataRecordCache;
import com.mitavia.icemengine.model.storage.HandoverCache;
import com.mitavia.icemengine.model.storage.JsonHandler;
import com.mitavia.icemengine.model.storage.ServiceEventCache;
import com.mitavia.icemengine.network.response.AllowedAccessPoints;
import com.mitavia.icemengine.network.response.LocationServiceQuality;
import com.mitavia.icemengine.network.response.ServiceQualityHistory;
import com.mitavia.icemengine.utils.FileUtil;
import com.mitavia.icemengine.utils.NetworkUtil;
import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemengine.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Server manager provides access to server requests. Requests are parsed into appropriate java objects.
 */
public class ServerManager
{
    private static final String TAG = "ServerManager";
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static ServerManager mInstance;
    /**
     * Set only by init; the settings token lookups and the cache and file helpers all read it, so
     * it is null until init runs.
     */
    private Context mContext;

    private static final int DEBUG_OPERATOR_ID = 999999;

    /**
     * Last successful location quality reply, shared by getServiceQualityForLocation and
     * getServiceQuality; failed replies never overwrite it.
     */
    private LocationServiceQuality mLocationQualityCache;
    /**
     * Last successful quality history; checkClientUpdate also reads its timestamp to decide
     * whether to skip the update check.
     */
    private ServiceQualityHistory mQualityHistoryCache;
    /**
     * Token held in memory from setToken; getToken prefers it over the stored one, while several
     * other methods look in ICEMSettings first and fall back to this.
     */
    private String mAccessToken;
    private ServerConnection mConnection;
    /**
     * Package-private and assigned in init from the RequestFactory singleton.
     */
    RequestFactory mRequestFactory;
    private AllowedAccessPoints mAccessPointsCache;
    /**
     * Becomes true only in init and is never reset; query methods return a failed result or null
     * when it is false, and the send methods throw IllegalStateException.
     */
    boolean mInitialized = false;

    // cache count constants. When device has network available, use smaller max cache count so
    // cache is sent almost immediately. However when no network is available, reports and handovers
    // can be more numerous since currently no network is used to send them anyway.
    private static final int MAX_CACHED_REPORT_COUNT = 5;
    private static final int MAX_CACHED_HANDOVER_COUNT = 5;
    /**
     * With network available, one cached service event is enough to write its JSON file, so each
     * event is sent almost at once.
     */
    private static final int MAX_CACHED_SERVICE_EVENT_COUNT = 1;
    /**
     * Offline limit shared by the report, handover and service event caches, so up to 20 entries
     * build up before a file is written.
     */
    private static final int MAX_CACHE_COUNT_WITHOUT_NETWORK = 20;

    /**
     * Private constructor
     */
    private ServerManager() {}

    /**
     * The class declaration does not implement Cloneable, so Object.clone throws
     * CloneNotSupportedException and no second instance can be made by cloning.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Synchronized so that two threads calling it at once cannot each create an instance.
     */
    public static synchronized ServerManager getInstance()
    {
        if (mInstance == null) {
            mInstance = new ServerManager();
        }

        return mInstance;
    }

    /**
     * Set token used for server requests.
     * @param token
     */
    public void setToken(String token)
    {
        mAccessToken = token;
    }

    /**
     * Token lookup order is the in-memory token first, then the one stored in ICEMSettings. The
     * result is null when neither is set, and callers treat that as not being able to make a
     * request.
     */
    public String getToken()
    {
        String token = mAccessToken;

        if (token == null) {
            token = ICEMSettings.getToken(mContext);
        }

        return token;
    }

    /**
     * Initialize manager
     *
     * @param aContext
     *            Context
     * @param aListener
     *            ServerListener
     */
    public void init(Context aContext, ServerListener aListener) {
        // Setting the flag first lets every other method use it as the sign that mConnection and
        // mRequestFactory exist. Calling init again replaces the connection and listener.
        mInitialized = true;
        mContext = aContext;
        mConnection = new ServerConnection(aListener, mContext);
        mRequestFactory = RequestFactory.getInstance();
        // The factory is a singleton and gets the context again here; hostLookup and authenticate
        // call init once more before building their requests.
        mRequestFactory.init(mContext);
    }

    /**
     * Fetches service quality for given location and cell from server.
     * @param cell
     * @param location
     * @return
     */
    public LocationServiceQuality getServiceQualityForLocation(GsmInformation cell, GeoLocation location)
    {
        // Returns a failed result with a message instead of null, so callers can show the error
        // through responseStatus and errorMessage.
        if (!mInitialized) {
            // ServerManager has not been initialized, there is no point in performing server
            // requests when connection is not available.
            QDLog.e(TAG, "getServiceQualityForLocation(), ServerManager not initialized");
            LocationServiceQuality locationQuality = new LocationServiceQuality();
            locationQuality.responseStatus = XmlResponseParser.STATUS_FAILED;
            locationQuality.errorMessage = "Server connection not initialized! Restart the application";

            return locationQuality;
        }

        LocationServiceQuality locationQuality = null;

        if (mLocationQualityCache != null)
        {
            // The cache is reused only while its creation time falls in the current minute as
            // judged by TimeUtil, so repeated polls within one minute cause no network traffic.
            boolean isUpToDate = TimeUtil.isTimeStampFromThisMinute(mLocationQualityCache.created);

            if (isUpToDate)
            {
                QDLog.d(TAG, "Cache is from this minute, using cache", false);
                return mLocationQualityCache;
            }
        }

        String token = getToken();

        if (token == null) {
            // Returns null here, unlike the uninitialized case above, so callers must handle both
            // a null result and a failed status.
            return locationQuality;    // no token available
        }

        locationQuality = fetchServiceQualityForLocation(token, cell, location);

        // Only a successful reply is stamped with coordinates and cached; a failure is returned
        // but not stored, so the next call tries the server again.
        if (locationQuality.responseStatus == XmlResponseParser.STATUS_SUCCESS) {
            // Coordinates are copied only from a valid location; otherwise the reply keeps
            // whatever latitude and longitude the parser gave it.
            if (location != null && location.isValid()) {
                locationQuality.latitude = location.getmLatitude();
                locationQuality.longitude = location.getmLongitude();
            }

            mLocationQualityCache = locationQuality;
        }

        return locationQuality;
    }

    /**
     * Fetches service quality for given location and cell from server.
     * @param token access token
     * @param cell
     * @param location
     * @return
     */
    private LocationServiceQuality fetchServiceQualityForLocation(String token, GsmInformation cell, GeoLocation location) {
        ServerRequest serverRequest = mRequestFactory.getServiceLocationQuality(token, location, cell);
        LocationServiceQuality locationQuality = null;

        try {
            // Blocks the calling thread until the request completes or throws IcException.
            mConnection.performServerRequest(serverRequest);
            Log.d("Locaatiooo", "Requested");
            QDLog.d("Locaatiooo", "serverRequest performed with resultMax code: "
                    + serverRequest.getResponseCode() + " and data: " + serverRequest.getResponseData(),
                    false);

            locationQuality = XmlResponseParser.parseServiceLocationQualityResponse(serverRequest);

        } catch (IcException e) {
            QDLog.e(TAG, e.getErrorMessage());

            locationQuality = new LocationServiceQuality();
            locationQuality.responseStatus = XmlResponseParser.STATUS_FAILED;
            locationQuality.errorMessage = e.getErrorMessage();
        }

        return locationQuality;
    }

    /**
     * Performs a server request for location service quality. If token parameter is null, the
     * stored token or the access token is used instead. If no token is available, null is returned.
     *
     * @param token Access token
     * @param location Current device geolocation
     * @param cell Information about current cell
     * @return the cached LocationServiceQuality, updated if the request was successful
     */
    public LocationServiceQuality getServiceQuality(String token, GeoLocation location, GsmInformation cell)
    {
        // Fails the same way as getServiceQualityForLocation when init has not run.
        if (!mInitialized) {
            // ServerManager has not been initialized, there is no point in performing server
            // requests when connection is not available.
            QDLog.e(TAG, "getServiceQualityForLocation(), ServerManager not initialized");
            LocationServiceQuality locationQuality = new LocationServiceQuality();
            locationQuality.responseStatus = XmlResponseParser.STATUS_FAILED;
            locationQuality.errorMessage = "Server connection not initialized! Restart the application";
            return locationQuality;
        }

        // Token order is the argument, then ICEMSettings, then the in-memory token; this differs
        // from getToken, which checks the in-memory token first.
        if (token == null)
        {
            token = ICEMSettings.getToken(mContext);

            if (token == null)
            {
            	token =  mAccessToken;
            	
            	if (token == null)
            	{
            		return null;
            	}
            }
        }
        
        try
        {
	    	 ServerRequest serverRequest;
	    	 
	    		// Unlike getServiceQualityForLocation, this path does not check how old
	    		// mLocationQualityCache is and always asks the server.
	    		serverRequest = mRequestFactory.getServiceLocationQuality(token, location, cell);
	    	 	mRequestFactory.getServiceLocationQuality(token, location, cell);
				mConnection.performServerRequest(serverRequest);
				
				QDLog.d("ServerManager", "getServiceLocationQuality performed with resultMax code: "
	                							+ serverRequest.getResponseCode() + " and data: " + serverRequest.getResponseData(),
	                  false);
				
				LocationServiceQuality quality = XmlResponseParser.parseServiceLocationQualityResponse(serverRequest);

				if (quality != null)
				{
					// Coordinates are written onto any parsed reply, failed or not, before its
					// status is checked.
					quality.latitude = location.getmLatitude();
					quality.longitude = location.getmLongitude();
	    		
					// Only a success replaces the cache, so after a failed request the previous
					// successful reply is still returned.
					if (quality.responseStatus == XmlResponseParser.STATUS_SUCCESS) {
						mLocationQualityCache = quality;
					}
				}
        } catch (IcException e)
        {
    		e.printStackTrace();
    	 }
     
	     // Returns the shared cache rather than the local reply. For example, if the first call
	     // fails the result is null, and if a later call fails after one success, the earlier
	     // success comes back.
	     return mLocationQualityCache;
    }

    /**
     * Performs a server request for checking if client is up to date.
     * @param token
     * @return
     */
    public String checkClientUpdate(String token)
    {
        if (!mInitialized) {
            // ServerManager has not been initialized, there is no point in performing server
            // requests when connection is not available.
            QDLog.e(TAG, "checkClientUpdate(), ServerManager not initialized");
            return null;
        }

        // While a quality history fetched today is cached, the check returns null without
        // contacting the server, which limits update checks to once a day in practice.
        if (mQualityHistoryCache != null)
        {
            boolean isUpToDate = TimeUtil.isTimeStampFromThisDay(mQualityHistoryCache.created);

            if (isUpToDate)
            {

                QDLog.d("ServerManager", "checkClientUpdate Cache is from this day, using cache", false);
                return null;
            }
        }

        // Same fallback order as getServiceQuality: argument, stored setting, then the in-memory
        // token.
        if (token == null)
        {
            token = ICEMSettings.getToken(mContext);

            if (token == null)
            {
            	token =  mAccessToken;
            	
            	if (token == null) {
                    return null;
                }
            }
        }
        
        // Stays null when the request throws, so null means no update file name both on failure
        // and when the check is skipped.
        String fileName = null;
        
        ServerRequest serverRequest = mRequestFactory.checkClientUpdate(token);
        
        try
        {
            mConnection.performServerRequest(serverRequest);

            QDLog.d("ServerManager", "checkClientUpdate performed with resultMax code: "
                     + serverRequest.getResponseCode() + " and data: " + serverRequest.getResponseData(), false);

            // The parsed value is a file name string, which the caller uses as the update result.
            fileName = XmlResponseParser.parseCheckClientUpdateResponse(serverRequest);

        } catch (IcException e) {
            QDLog.e("ServerManager", e.getErrorMessage());
        }
	     
	    return fileName;
    }
    
    /**
     * Fetches history of service quality ratings.
     * @return
     */
    public ServiceQualityHistory getServiceQualityHistory()
    {
        if (!mInitialized) {
            // ServerManager has not been initialized, there is no point in performing server
            // requests when connection is not available.
            QDLog.e(TAG, "getServiceQualityHistory(), ServerManager not initialized");
            ServiceQualityHistory qualityHistory = new ServiceQualityHistory();
            qualityHistory.responseStatus = XmlResponseParser.STATUS_FAILED;
            qualityHistory.errorMessage = "Server connection not initialized! Restart the application";
            return qualityHistory;
        }

        if (mQualityHistoryCache != null)
        {
            // The history cache is reused for the current minute only, while checkClientUpdate
            // looks at the same timestamp by day.
            boolean isUpToDate = TimeUtil.isTimeStampFromThisMinute(mQualityHistoryCache.created);

            if (isUpToDate)
            {
                QDLog.d("ServerManager", "Cache is from this minute, using cache", false);
                return mQualityHistoryCache;
            }
        }

        // Same order as getToken: the in-memory token first, then the stored one.
        String token = mAccessToken;
        
        if (token == null) {
            token = ICEMSettings.getToken(mContext);
        }

        if (token == null) {
            Log.w("ServerManager", "No access token while requesting service quality");
            // Returns null when no token exists, but a failed object when uninitialized, so
            // callers must handle both forms.
            return null;
        }

        ServiceQualityHistory serviceQualityHistory = fetchServiceQualityHistory(token);

        // Failures are returned but not cached, so a failed fetch does not hide a later success.
        if (serviceQualityHistory.responseStatus == XmlResponseParser.STATUS_SUCCESS) {
            mQualityHistoryCache = serviceQualityHistory;
            QDLog.d("ServerManager", "ServiceQualityHistory cached", false);
        }

        return serviceQualityHistory;
    }

    /**
     * Fetches service quality history from server
     * @param token
     * @return
     */
    private ServiceQualityHistory fetchServiceQualityHistory(String token)
    {
        QDLog.d("ServerManager", "ServiceQualityHistory()", false);

        ServiceQualityHistory history = null;
        ServerRequest serverRequest = mRequestFactory.getServiceQualityHistory(token);

        try
        {
            mConnection.performServerRequest(serverRequest);
            history = XmlResponseParser.parseServiceQualityHistoryResponse(serverRequest);

        } catch (IcException e)
        {
            QDLog.e("ServerManager", e.getErrorMessage());
            history = new ServiceQualityHistory();
            history.responseStatus = XmlResponseParser.STATUS_FAILED;
            history.errorMessage = e.getErrorMessage();
        }

        return history;
    }

    /**
     * Fetches a single requested ticket info from server
     * @param ticketId
     * @return
     */
    public TicketInfo getTicket(int ticketId) {

        // The uninitialized case returns a failed TicketInfo, while a missing token below returns
        // null.
        if (!mInitialized) {
            // ServerManager has not been initialized, there is no point in performing server
            // requests when connection is not available.
            QDLog.e(TAG, "getTicket(), ServerManager not initialized");
            TicketInfo ticketInfo = new TicketInfo();
            ticketInfo.responseStatus = XmlResponseParser.STATUS_FAILED;
            ticketInfo.errorMessage = "Server connection not initialized! Restart the application";
            return ticketInfo;
        }

        String token = mAccessToken;
        
        if (token == null) {
            token = ICEMSettings.getToken(mContext);
        }

        if (token == null) {
            Log.w("ServerManager", "No access token while requesting ticket info");
            return null;
        }

        // Calls the private overload, which takes the token and ticket id.
        return getTicket(token, ticketId);
    }

    /**
     * Fetches a ticket info from server.
     * @param token
     * @param ticketId
     * @return
     */
    private TicketInfo getTicket(String token, int ticketId)
    {
        QDLog.d("ServerManager", "getTicket(" + ticketId + ")", false);
        
        // Unlike the other queries, the ticket request is run and parsed inside
        // ServerConnection.getTicket instead of through XmlResponseParser here.
        ServerRequest serverRequest = mRequestFactory.getTicket(token, ticketId, mContext);

        return mConnection.getTicket(serverRequest);
    }
    
    public void getTickets()
    {
    	// Here the stored token takes priority over the in-memory one, and the context is checked
    	// for null first because the settings lookup needs it.
    	String token = null;
    	
    	if (mContext != null)
    	{
    		token = ICEMSettings.getToken(mContext);
    	}
    	
    	if (token == null)
    	{
    	    token =  mAccessToken;
    	}
    	
        // Both the init check and the token check come after the token lookup, so a missing
        // context just leaves token as the in-memory value.
        if (!mInitialized || token == null) {
            QDLog.e(TAG, "getTickets(), ServerManager not initialized or token is null"
                            + ", token null=" + (token == null));
            return;
        }

    	getTickets(token);
    }


    /**
     * Fetches list of available tickets from server.
     * @param token access token
     */
    private void getTickets(String token)
    {
        QDLog.d("ServerManager", "getTickets()", false);
        
        ServerRequest serverRequest = mRequestFactory.getTickets(token, mContext);
        
        // Nothing is returned; any handling of the ticket list happens inside
        // ServerConnection.getTickets.
        mConnection.getTickets(serverRequest);
    }

    /**
     * Get tickets in the area.
     * @return
     */
    public ArrayList<TicketInfo> getNearestTickets()
    {
    	 // Stored token first, then the in-memory token, as in getTickets.
    	 String token = null;
	
	    	if (mContext != null)
	    	{
	    		token = ICEMSettings.getToken(mContext);
	    	}
	    	
	    	if (token == null)
	    	{
	    	    token =  mAccessToken;
	    	}

        if (!mInitialized || token == null) {
            QDLog.e(TAG, "getNearestTickets(), ServerManager not initialized or token is null"
                            + ", token null=" + (token == null));
            // Returns an empty list instead of null when it cannot make a request, so callers can
            // iterate over the result without checking.
            return new ArrayList<TicketInfo>();
        }

      return getNearestTickets(token);
    }

    /**
     * Requests tickets in the area from server.
     * @param token
     * @return
     */
    private ArrayList<TicketInfo> getNearestTickets(String token)
    {
        QDLog.d("ServerManager", "getNearestTickets()", false);
        ServerRequest serverRequest = mRequestFactory.getNearestTickets(token);

        // Starts as an empty list so that a request failure still returns a list rather than null.
        ArrayList<TicketInfo> nearestTickets = new ArrayList<>();

        try
        {
            mConnection.performServerRequest(serverRequest);

            QDLog.d("ServerManager", "getNearestTickets() serverRequest performed with resultMax code: "
                    + serverRequest.getResponseCode() + " and data: " + serverRequest.getResponseData(),
                    false);

            // On success the parser's list replaces the empty default.
            nearestTickets = XmlResponseParser.parseNearestTicketsResponse(serverRequest);

        } catch (IcException e)
        {
            QDLog.e("ServerManager", e.getErrorMessage());
        }

        return nearestTickets;
    }

    /**
     * Get no coverage areas in the vicinity.
     * @return
     */
    public List<ObservationLocation> getNoCoverageAreas(double latitude, double longitude)
    {
        // Same token order as getNearestTickets: stored setting first, then the in-memory token.
        String token = null;
        
        if (mContext != null)
        {
            token = ICEMSettings.getToken(mContext);
        }
        
        if (token == null)
        {
            token = mAccessToken;
        }
    
        if (!mInitialized || token == null) {
            QDLog.e(TAG, "getNoCoverageAreas(), ServerManager not initialized or token is null"
                            + ", token null=" + (token == null));
            // Returns an empty list when uninitialized or without a token, matching
            // getNearestTickets.
            return new ArrayList<ObservationLocation>();
        }

        return getNoCoverageAreas(token, latitude, longitude);
    }

    /**
     * @param token
     * @return
     */
    private List<ObservationLocation> getNoCoverageAreas(String token, double latitude, double longitude)
    {
        QDLog.d("ServerManager", "getNearestTickets()", false);
    
    // The coordinates go to the request factory as given and are not checked here.
    ServerRequest serverRequest = mRequestFactory.getNoCoverageAreas(token, latitude, longitude);

        // Empty default, so an IcException leads to an empty list being returned.
        ArrayList<ObservationLocation> observationAreas = new ArrayList<>();
        
        try
        {
            mConnection.performServerRequest(serverRequest);

            QDLog.d("ServerManager", "getNoCoverageAreas() serverRequest performed with resultMax code: "
                    + serverRequest.getResponseCode() + " and data: " + serverRequest.getResponseData(),
                    false);

            observationAreas = XmlResponseParser.parseNoCoverageAreasResponse(serverRequest);

        } catch (IcException e)
        {
            QDLog.e("ServerManager", e.getErrorMessage());
        }
        
        return observationAreas;
    }

    public void sendHandoversIfNeeded()
    {
        // When not initialized the else branch throws IllegalStateException instead of returning
        // quietly.
        if (mInitialized) {
      
            boolean networkAvailable = NetworkUtil.isNetworkAvailable(mContext);
            // The cache is flushed to a file before the network check, so offline devices still
            // move handovers to disk once 20 are cached, and those files are sent on a later call.
            boolean generated = generateHandoverJSON(networkAvailable);

            if (!networkAvailable) {
                QDLog.d(TAG, "sendHandoversIfNeeded(), network cannot be used", true);
                return;
            }

            String token = getToken();

            if (token == null) {
                QDLog.d(TAG, "sendHandoversIfNeeded(), token unavailable", true);
                return;
            }

            boolean pendingHandovers = false;

            // With no new file, a send still happens if earlier handover files are waiting on
            // disk.
            if (!generated) {
                String[] handoverFiles = FileUtil.getHandoverFileList(mContext);
                pendingHandovers = handoverFiles != null && handoverFiles.length > 0;

                if (pendingHandovers) {
                    QDLog.d(TAG, "sendHandoversIfNeeded(), found " + handoverFiles.length
                            + " handover reports from cache", true);
                } else {
                    QDLog.d(TAG, "sendHandoversIfNeeded(), not enough pending handover reports in cache", true);

                }
            }

            // For example, with network available, three cached handovers and no files on disk,
            // nothing is written or sent; at five cached handovers a file is written and
            // sendHandover runs.
            if (!generated && !pendingHandovers) {
                QDLog.d(TAG, "sendHandoversIfNeeded(), nothing to do", true);
                return;
            }

            // The connection sends every pending handover file using this token.
            mConnection.sendHandover(token);

        } else {
            throw new IllegalStateException("ServerManager not initialized!");
        }
    }

    /**
     * Returns whether a JSON file was actually written, not just whether the threshold was
     * reached, so a failed write leads the caller to check for older files instead.
     */
    private boolean generateHandoverJSON(boolean networkAvailable)
    {
        boolean handoversGenerated = false;
        boolean jsonSaved = false;

        // Holding CACHE_LOCK makes reading the size, writing the file and clearing the cache one
        // step for all code that uses the same lock, so no entry added in between is lost.
        synchronized (ICEMService.CACHE_LOCK) {

            int maxCacheCount;

            if (networkAvailable) {
                maxCacheCount = MAX_CACHED_HANDOVER_COUNT;
            } else {
                maxCacheCount = MAX_CACHE_COUNT_WITHOUT_NETWORK;
            }

            HandoverCache handoverCache = HandoverCache.getInstance(mContext);
            int count = 0;

            // A null cache counts as empty, so the threshold is never reached and the write step,
            // which needs the cache, is skipped.
            if (handoverCache != null) {
                count = handoverCache.size();
            }

            if (count >= maxCacheCount) {
                // yes let's generate and send from the cache ...
                handoversGenerated = true;
            }

            QDLog.d(TAG, "generateHandoverJSON(), cache size: " + count + ", max count: " + maxCacheCount
                    + ", network available: " + networkAvailable);

            if (handoversGenerated) {
                jsonSaved = JsonHandler.generateHandoverJSON(mContext, handoverCache);

                // The cache is cleared only after the file is saved, so a failed write keeps the
                // entries for the next try.
                if (jsonSaved) {
                    handoverCache.clearCache(mContext);
                } else {
                    QDLog.e(TAG, "generateHandoverJSON(), failed to create json");
                }
            }
        }
       return jsonSaved;
    }

    public void sendServiceEventsIfNeeded()
    {
        // Follows the same steps as sendHandoversIfNeeded, using service event files and the
        // service event cache.
        if (mInitialized) {

            boolean networkAvailable = NetworkUtil.isNetworkAvailable(mContext);
            // Written before the network check so that offline events move to a file once the
            // 20-entry limit is reached.
            boolean generated = generateServiceEventJSON(networkAvailable);

            if (!networkAvailable) {
                QDLog.d(TAG, "sendServiceEventsIfNeeded(), network cannot be used", true);
                return;
            }

            String token = getToken();

            if (token == null) {
                QDLog.d(TAG, "sendServiceEventsIfNeeded(), token unavailable", true);
                return;
            }

            boolean pendingServiceEvents = false;

            // Without a new file, older service event files on disk are enough to trigger a send.
            if (!generated) {
                String[] serviceEventFiles = FileUtil.getServiceEventFileList(mContext);
                pendingServiceEvents = serviceEventFiles != null && serviceEventFiles.length > 0;

                if (pendingServiceEvents) {
                    QDLog.d(TAG, "sendServiceEventsIfNeeded(), found " + serviceEventFiles.length
                            + " service event reports from cache", true);
                } else {
                    QDLog.d(TAG, "sendServiceEventsIfNeeded(), not enough pending service event reports in cache", true);
                }
            }

            if (!generated && !pendingServiceEvents) {
                QDLog.d(TAG, "sendServiceEventsIfNeeded(), nothing to do", true);
                return;
            }

            // Sends the pending service event files with the current token.
            mConnection.sendServiceEvent(token);

        } else {
            throw new IllegalStateException("ServerManager not initialized!");
        }
    }

    private boolean generateServiceEventJSON(boolean networkAvailable)
    {
        boolean serviceEventsGenerated = false;
        boolean jsonSaved = false;

        // Same locking as generateHandoverJSON, so cache changes made under CACHE_LOCK cannot fall
        // between the size check and the clear.
        synchronized (ICEMService.CACHE_LOCK) {

            int maxCacheCount;

            if (networkAvailable) {
                // With network this limit is 1, so any single cached event leads to a file and a
                // send.
                maxCacheCount = MAX_CACHED_SERVICE_EVENT_COUNT;
            } else {
                maxCacheCount = MAX_CACHE_COUNT_WITHOUT_NETWORK;
            }

            ServiceEventCache serviceEventCache = ServiceEventCache.getInstance(mContext);
            int count = 0;

            if (serviceEventCache != null) {
                count = serviceEventCache.size();
            }

            if (count >= maxCacheCount) {
                // yes let's generate and send from the cache ...
                serviceEventsGenerated = true;
            }

            QDLog.d(TAG, "generateServiceEventJSON(), cache size: " + count + ", max count: " + maxCacheCount
                    + ", network available: " + networkAvailable);

            if (serviceEventsGenerated) {
                jsonSaved = JsonHandler.generateServiceEventJSON(mContext, serviceEventCache);

                // Entries are removed only after their JSON is saved, so a failed write loses
                // nothing.
                if (jsonSaved) {
                    serviceEventCache.clearCache(mContext);
                } else {
                    QDLog.e(TAG, "generateServiceEventJSON(), failed to create json");
                }
            }
        }
       return jsonSaved;
    }

    /**
     * Calls the three senders in this order; each throws IllegalStateException when uninitialized,
     * so the first one stops the rest in that case.
     */
    public void sendCachedDataIfNeeded() {
        sendReportsIfNeeded();
        sendServiceEventsIfNeeded();
        sendHandoversIfNeeded();
    }

    /**
     * Sends a device report to server if devices is ready to send the report. These conditions are checked
     * here.
     */
    public void sendReportsIfNeeded()
    {
        QDLog.d(TAG, "sendReportsIfNeeded()", true);

        // When not initialized this throws instead of returning, like the other send methods.
        if (mInitialized) {

            boolean networkAvailable = NetworkUtil.isNetworkAvailable(mContext);
            // The report file is built before the network check, so the offline limit and
            // high-priority records still cause a file to be written without network.
            boolean generated = generateReportFile(networkAvailable);

            if (!networkAvailable) {
                QDLog.d(TAG, "sendReportsIfNeeded(), network cannot be used", true);
                return;
            }

            String token = getToken();

            if (token == null) {
                QDLog.d(TAG, "sendReportsIfNeeded(), token unavailable", true);
                return;
            }

            boolean pendingReports = false;

            // Pending work also counts ticket files and report files left by earlier calls or
            // failed sends.
            if (!generated) {
                QDLog.d(TAG, "sendReportsIfNeeded(), check request cache", true);
                String[] ticketFiles = FileUtil.getTicketFileList(mContext);
                String[] reportFiles = FileUtil.getReportFileList(mContext);
                pendingReports = (ticketFiles != null && ticketFiles.length > 0)
                        || (reportFiles != null && reportFiles.length > 0);

                if (pendingReports) {
                    QDLog.d(TAG, "sendReportsIfNeeded(), found reports from request cache", true);
                }
            }

            // Sends if a new file was just written or any ticket or report file is waiting on
            // disk.
            if (generated || pendingReports) {
                QDLog.d(TAG, "sendReportsIfNeeded(), reportGenerated=" + generated + ", pending reports=" + pendingReports, true);
                mConnection.sendReport(token);
            }

        } else {
            throw new IllegalStateException("ServerManager not initialized!");
        }
    }

    private boolean generateReportFile(boolean networkAvailable)
    {
        boolean reportGenerated = false;
        boolean jsonSaved = false;

        synchronized (ICEMService.CACHE_LOCK) {
            int maxCacheCount;

            // With network, five records are enough for a report; offline, 20 are needed unless a
            // high-priority record is present.
            if (networkAvailable) {
                maxCacheCount = MAX_CACHED_REPORT_COUNT;
            } else {
                maxCacheCount = MAX_CACHE_COUNT_WITHOUT_NETWORK;
            }

            DataRecordCache dataCache = DataRecordCache.getInstance(mContext);

            int count = 0;
            if (dataCache != null) {
                count = dataCache.size();
            }

            // Reaching the limit alone is enough to write a report.
            if (count >= maxCacheCount) {
                reportGenerated = true;
            }

            // Ticket reports and client info reports must be sent immediately
            if (!reportGenerated && count > 0) {
                for (int i = 0; i < count; i++) {
                    DataRecord record = dataCache.getDataRecord(i);

                    // Null records are skipped, so they neither count as high priority nor stop
                    // the scan.
                    if (record != null) {

                        if (record.isTicketReport() || record.isClientInfoReport()) {
                            QDLog.d(TAG, "generateReportFile(), found high priority record from object cache", true);
                            reportGenerated = true;
                            break;
                        }
                    }
                }
            }

            QDLog.d(TAG, "generateReportFile(), cache size: " + count + ", max count: " + maxCacheCount
                    + ", network available: " + networkAvailable);

            if (reportGenerated) {
                jsonSaved  = JsonHandler.generateReportJson(mContext, dataCache);

                // All records, including the ones that did not trigger the write, are cleared only
                // after the JSON is saved.
                if (jsonSaved) {
                    dataCache.clearCache(mContext);
                } else {
                    QDLog.e(TAG, "generateReportFile(), failed to create xml");
                }
            }
        }

        return jsonSaved;
    }

    /**
     * Send a support ticket report to server.
     *
     * @param dataRecord of support ticket
     */
    public void sendTicketReport(DataRecord dataRecord) 
    {
        // A ticket goes out at once on its own, without passing through DataRecordCache.
        if (mInitialized) {
            String ticketJson = JsonHandler.generateTicketJSON(dataRecord, mContext);

            if (ticketJson != null) {
                // Uses getToken, so the in-memory token is preferred over the stored one.
                ServerRequest postTicketRequest = mRequestFactory.sendTicket(getToken(), ticketJson);
                // The connection runs the post; no result comes back to this method.
                mConnection.sendTicket(postTicketRequest);
            } else {
                QDLog.d(TAG, "failed to create ticket-XML-file", true);
            }
        } else {
            throw new IllegalStateException("ServerManager not initialized!");
        }
    }

    /**
     * Generates JSON string from data record and performs a host lookup query with it
     * @param record containing device info
     * @param hostLookupUrl for a the host look up query url
     * @param apiKey API key included in the host lookup query
     */
    public void hostLookup(DataRecord record, String hostLookupUrl, String apiKey)
    {
        // Throws when uninitialized because the request needs mConnection and the factory.
        if (!mInitialized) {
            throw new IllegalStateException("ServerManager not initialized!");
        }

        // The factory is given the context again before building the request.
        mRequestFactory.init(mContext);

        // No access token is used here; the API key passed in goes into the JSON body instead.
        String hostLookupJson = JsonHandler.getHostLookupJSON(record, apiKey, mContext);

        // When the JSON cannot be built, no request is made and nothing is reported to the caller.
        if (hostLookupJson != null) {

            ServerRequest request = mRequestFactory.hostLookup(hostLookupJson, hostLookupUrl);
            mConnection.sendHostLookup(request);
        }
    }

    /**
     * Generates JSON string from data record and performs an authentication query for a token
     * @param record containing device info
     * @param isAnonymous true if authentication is sent anonymously
     * @return false always
     */
    public boolean authenticate(DataRecord record, boolean isAnonymous)
    {
        if (!mInitialized) {
            throw new IllegalStateException("ServerManager not initialized!");
        }

        // Re-initializes the factory with the context, as hostLookup does, before building the
        // authentication request.
        mRequestFactory.init(mContext);

        String authenticationJSON = JsonHandler.getAuthenticationJSON(record, mContext, isAnonymous);

        // No token is attached, because authentication is the step that obtains one; a null JSON
        // means no request is sent.
        if (authenticationJSON != null) {
            ServerRequest request = mRequestFactory.authenticate(authenticationJSON);
            // The reply, including any new token, is handled inside the connection rather than
            // returned here.
            mConnection.sendAuthentication(request);
        }

        return false;
    }

    /**
     * Sends a registration to server for a GCM.
     *
     * @param regId Registration ID of the device.
     */
    public void sendGcmRegistrationId(String regId) {

        if (mInitialized) {
            // The JSON is built from the registration ID; a null result is logged and nothing is
            // sent.
            String gcmPostJSON = JsonHandler.generateGcmRegistrationJSON(regId, mContext);

            if (gcmPostJSON != null) {

                // The token comes from getToken, with the in-memory value preferred.
                ServerRequest request = mRequestFactory.sendGcmRegistration(getToken(), gcmPostJSON);
                mConnection.sendGcmRegistration(request);

            } else {
                QDLog.d(TAG, "failed to create sendGcmRegistrationId json", true);
            }
        } else {
            // Throws like the other send methods when init has not been called.
            throw new IllegalStateException("ServerManager not initialized!");
        }
    }
}
