package com.mitavia.icemengine.network;

import android.content.Context;
import android.os.AsyncTask;

import com.mitavia.icemengine.Configuration;
import com.mitavia.icemengine.model.ServerResponse;
import com.mitavia.icemengine.model.TicketInfo;
import com.mitavia.icemengine.model.storage.TicketInfoCache;
import com.mitavia.icemengine.utils.Clock;
import com.mitavia.icemengine.utils.FileUtil;
import com.mitavia.icemengine.utils.QDLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Wraps HTTP POST calls to the service. Most operations run on AsyncTasks and report back through
 * an optional ServerListener. getTicket and sendGcmRegistration block the caller.
 */
class ServerConnection {

	private final static String TAG = "ServerConnection";

	private static final boolean ALLOW_ALL_CERTIFICATES = true;

	/**
	 * Static and shared across all instances. They are read and written from background threads
	 * without synchronization.
	 */
	private static boolean mHandoverSendBusy = false;
	private static boolean mServiceEventSendBusy = false;

	private ServerListener mListener;
	private Context mContext;

	/**
	 * The L suffix makes the product a long: 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms, which is
	 * larger than Integer.MAX_VALUE (2,147,483,647) and would wrap if computed as int.
	 */
	private static final long MAX_CACHING_TIME = 30L * 24 * 60 * 60 * 1000; // 30 days in ms

	
	//-----Path URLs for json
	
	static final String SERVER_ADDRESS = "https://service-host.example/service";

	/** Address used for sending measurement data */
	static final String REPORT_ADDRESS = "addmeasurement";

	/** Address used to send an issue directly to the server in json format */
	static final String SEND_TICKET = "addticket";

	/** Address used to get the list of ticket belonging to a user. */
	static final String GET_TICKETS_PATH = "gettickets";

	/** Address used to get the list of nearest tickets. */
	static final String GET_NEAREST_TICKETS_PATH = "nearesttickets";

	/** Address used to get a single tickets belonging to a user. */
	static final String GET_TICKET_PATH = "getticket";

	/** Address used to send GCM registrations to. */
	static final String REGISTER_GCM_PATH = "pushnotification";

	/** Address used for sending user auithentication request */
	static final String AUTHENTICATE_PATH = "authentication";
	
	/** Address used for getting the quality information */
	static final String GET_QUALITY_PATH = "qualityv2";

	/** Address used for getting the quality history information */
	static final String GET_QUALITY_HISTORY_PATH = "qualityhistoryv3";

	/** Address used for getting the quality information for a given zone */
	static final String GET_LOCATION_QUALITY = "kqiinfo";

	static final String GET_NO_COVERAGE_AREAS_PATH = "nocoverageareas";

	/** Address used for sending measurement data in json format */
	static final String JSON_ADDRESS = "addmeasurement";

	/** Address for checking client updates */
	static final String CHECK_CLIENT_UPDATE = "checkclientupdate";


	// Constructor to use when we do not have a listener set up.
	ServerConnection(Context context) {
		mContext = context;
	}
	
	ServerConnection(ServerListener listener, Context context) {
		mListener = listener;
		mContext = context;
	}

	/**
	 * ALLOW_ALL_CERTIFICATES is a constant true, so the configured client is always built. A
	 * default DefaultHttpClient is returned only if building it throws. A new client is created
	 * for every request.
	 */
	static HttpClient getNewHttpClient() {
		try {
			HttpParams params = new BasicHttpParams();
			if (ALLOW_ALL_CERTIFICATES) {
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

				// Both the connect timeout and the socket read timeout are 30 seconds.
				HttpConnectionParams.setConnectionTimeout(params, 30000);
				HttpConnectionParams.setSoTimeout(params, 30000);

				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory .getSocketFactory(), 80));
				registry.register(new Scheme("https", SSLSocketFactory .getSocketFactory(), 443));

				// The thread-safe manager uses the registry above, which maps http to port 80 and
				// https to port 443.
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

				return new DefaultHttpClient(ccm, params);
			}
		} catch (Exception e) {
			QDLog.e(TAG, "getNewHttpClient(): " + e.toString());
		}
		return new DefaultHttpClient();
	}

	/**
	 * Start process which sends ServerRequest request to the server.
	 * @param request
	 */
	void getTickets(ServerRequest request) {
		// AsyncTask.execute must be called from the UI thread, and a task instance runs only once,
		// so each call creates a new task.
		new GetTicketsTask().execute(request);
	}
	
	void getNearestTickets(ServerRequest request) {
		new GetNearestTicketsTask().execute(request);
	}


	/**
	 * Start process which sends the stored report and ticket files to the server.
	 * @param token token inserted into files that have none.
	 */
	void sendReport(String token) {
		new SendReportTask().execute(token);
	}

	/**
	 * Start process which sends ticket to the server.
	 */
	void sendTicket(ServerRequest request) {
		new SendTicketTask().execute(request);
	}

	/**
	 * Start process which sends handover to the server.
	 */
	void sendHandover(String token) {
		new SendHandoverTask().execute(token);
	}

	void sendServiceEvent(String token) {
		new SendServiceEventTask().execute(token);
	}

	/**
	 * Start process which sends authentication request to the server.
	 * @param request
	 */
	void sendAuthentication(ServerRequest request) {
		new SendAuthenticationTask().execute(request);
	}
	
	/**
	 * Start process which sends host lookup request to the server.
	 * @param request
	 */
	void sendHostLookup(ServerRequest request) {
		new SendHostLookupTask().execute(request);
	}

	/**
	 * Synchronized on this instance, so tasks and synchronous calls sharing one ServerConnection
	 * send one request at a time. Non-2xx replies do not throw. Callers must check
	 * getResponseCode(). Any exception, whatever its cause, is reported as an IcException with the
	 * same message.
	 */
	synchronized void performServerRequest(ServerRequest request) throws IcException
	{
		HttpClient httpClient = getNewHttpClient();
		try {
			String url = request.getUrl();
			HttpPost httpPost = new HttpPost(url);

			StringEntity requestContent = new StringEntity(request.getRequestData(), HTTP.UTF_8);

			httpPost.setHeader("content-type", request.getHeaderContentType());
			httpPost.addHeader("charset", HTTP.UTF_8);

			if(request.getHeaderToken() != null) {
				httpPost.addHeader("token", request.getHeaderToken());
			}
			
			httpPost.setEntity(requestContent);
			HttpResponse serverResponse = httpClient.execute(httpPost);
			HttpEntity serverResponseContent = serverResponse.getEntity();
			// The response body is stored before the status code. Both are read from the request
			// object by callers after this returns.
			request.setResponseData(EntityUtils.toString(serverResponseContent));
			request.setResponseCode(serverResponse.getStatusLine().getStatusCode());
			
			//if content is not from Authentication, print it
			if(!isAuthenticationRequest(url)) {
				QDLog.d("DataTransferMeasurer", "========= Sent content to: " + request.getUrl(), false);
				QDLog.d("DataTransferMeasurer", "========= " + request.getRequestData(), false);
				QDLog.d("DataTransferMeasurer", "========= response code " + request.getResponseCode() + ", data: " + request.getResponseData(), false);
			}
		}
		catch(Exception e) {
			QDLog.e("DataTransferMeasurer", "========= Sending to: " + request.getUrl() + " failed: " + e.toString());
			throw new IcException("Connection to the server could not be established");
		}
		finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Matches by substring. The host lookup URL from Configuration is only checked when it is
	 * non-null.
	 */
	private boolean isAuthenticationRequest(String url) {
		String hostLookupUrl = Configuration.getInstance().getHostLookupUrl();
		boolean isHostLookUp = hostLookupUrl != null && url.contains(hostLookupUrl);
		return isHostLookUp || url.contains(AUTHENTICATE_PATH);
	}

	/**
	 * Lines are joined without separators, so "a\nb" becomes "ab". Returns null when the file
	 * cannot be read or holds no characters. Callers treat null as a failed read.
	 */
	private synchronized String readFile(String filepath)
	{
		FileInputStream xmlInStream = null;
		BufferedReader xmlRead = null;
		String content = null;
		StringBuilder sb = new StringBuilder();

		// Reading report file
		try
		{
			String str = null;
			File xmlFile = new File(filepath);

			xmlInStream = new FileInputStream(xmlFile);
			xmlRead = new BufferedReader(new InputStreamReader(xmlInStream));

			while ((str = xmlRead.readLine()) != null) {
				sb.append(str);
			}
			content = sb.toString();
			
			// A file without data is treated as unreadable.
			if (content.length() == 0) {
				content = null;
				QDLog.d(TAG, "File " + xmlFile + " was empty.", false);
			}

		}
		catch (Exception e) {
			QDLog.e(TAG, e.toString());
		}
		finally
		{
			try
			{
				if (xmlRead != null)
					xmlRead.close();
				if (xmlInStream != null)
					xmlInStream.close();
			}
			catch (IOException e)
			{
				QDLog.e(TAG, e.toString());
			}
		}

		return content;

	}

	/**
	 * Runs synchronously on the calling thread. Never returns null: on a transport failure, a
	 * non-200 status or a null parse result, it returns a new TicketInfo with responseStatus 0.
	 */
	TicketInfo getTicket(ServerRequest request) {

		ServerResponse response;
		TicketInfo ticket = null;
	    try {
			performServerRequest(request);
			QDLog.d(TAG, "serverRequest performed with resultMax" +
					" code: " + request.getResponseCode() +
					" and data: " + request.getResponseData(), false);

			response = new ServerResponse();
			response.response = request.getResponseData();
			// If ticket request is successful, parse response and
			// get the ticket information.
			// Else, handle it as an unsuccessful ticket request.
			if( request.getResponseCode() == HttpStatus.SC_OK ) {
		        // Only a 200 reply is parsed. Any other status leaves ticket null and falls
		        // through to the status-0 result.
		        ticket = response.parseTicketResponse();
			}
		}
	    catch(IcException e) {
	    	QDLog.e(TAG, e.getErrorMessage());
	    }

		// If ticket is unsuccessful return an empty object with status 0.
		if (ticket == null) {
			ticket = new TicketInfo();
			ticket.responseStatus = XmlResponseParser.STATUS_FAILED;
		}
		return ticket;
	}

	/**
	 * Synchronous, and mListener is called without a null check. Use it only on an instance built
	 * with the listener constructor. The listener is notified only on HTTP 200.
	 */
	void sendGcmRegistration(ServerRequest request) {
		
		try {
			performServerRequest(request);
			ServerResponse response = new ServerResponse();
			response.response = request.getResponseData();
			if (request.getResponseCode() == HttpStatus.SC_OK) {
				mListener.onGcmRegistrationComplete();
			}
		}
	    catch(IcException e) {
	    	QDLog.e(TAG, e.getErrorMessage());
	    }	
	}

	/**
	 * When a report, ticket, service event or a handover file is being sent,
	 * this method will be called to handle the server response.
	 *
	 * If the file was sent successfully (both codes 200)
	 * or if the file has been in the cache for MAX_CACHING_TIME,
	 * the file is deleted.
	 *
	 * If the file was not sent successfully and the server answered
	 * with an http 5xx code, we should not continue sending new files
	 * (continueSending -> false). In all other cases the next file
	 * can be sent right away (continueSending -> true).
	 *
	 * @param resultCode code returned from the server side.
	 * @param responseStatus http status code of the server response.
	 * @param reportPath path to the file that was sent,
	 * including its filename.
	 * @return if it is okay to continue sending new reports,
	 * tickets, or handovers, true,
	 * otherwise false.
	 */
	private boolean handleFileSendingResponse(int resultCode, int responseStatus, String reportPath){
		// Both branches below assign this, so the initial false is never returned.
		boolean continueSending = false;
		QDLog.d(TAG, "handleFileSendingResponse(), responseStatus: "
				+ resultCode + ", requestStatusCode: " + responseStatus);

		// A missing path cannot be deleted or judged, so the caller is simply told to go on.
		if (reportPath == null) {
			QDLog.w(TAG, "No report file provided");
			continueSending = true;
		}
		else {
			// A file counts as sent only when both the HTTP status and the result code parsed from
			// the body are 200. A 200 HTTP reply whose body reports another code keeps the file
			// for another attempt.
			boolean success = (responseStatus == HttpStatus.SC_OK && resultCode == HttpStatus.SC_OK);

			File xmlReportFile = new File(reportPath);

			long lastModified = xmlReportFile.lastModified();
			Date lastModifiedDate = new Date(lastModified);
			// Files expire 30 days after their last modification. For example, a file modified at
			// 1,000,000,000,000 ms is deleted once the clock reaches 1,002,592,000,000, whether or
			// not sending succeeded. File.lastModified() returns 0 for a missing file, so such a
			// path always counts as expired.
			long deleteTme = lastModified + MAX_CACHING_TIME;
			Date deleteDate = new Date(deleteTme);
			boolean timeExceeded = Clock.currentTimeMillis() >= deleteTme;
			QDLog.d(TAG,new StringBuilder()
					.append("Report file: ")
					.append(xmlReportFile.getName())
					.append(", last modified: ")
					.append(lastModifiedDate)
					.append(", last send attempt: ")
					.append(deleteDate)
					.append(", time exceeded: ")
					.append(timeExceeded)
					.toString());

			// If the file was sent successfully, or if we have
			// been trying to send it for at least MAX_CACHING_TIME,
			// delete the file. Otherwise give up on the file for now.
			boolean delete = success || timeExceeded;

			// Records whether the file was actually deleted.
			delete = delete && xmlReportFile.delete();

			// If sending failed with a server error,
			// we should give up on sending any more files.
			boolean isInternalError = (responseStatus >= HttpStatus.SC_INTERNAL_SERVER_ERROR
					&& responseStatus <= 599);
			// Since success needs status 200, this is in effect "not 5xx". Any 5xx status stops
			// the loop. 4xx and every other outcome let the next file go.
			continueSending = success || !isInternalError;
			QDLog.d(TAG,"handleFileSendingResponse complete, file "
					+ xmlReportFile.getName() + " deleted: "
					+ delete + ", continue sending: " + continueSending);
		}
		return continueSending;
	}

	/**
	 * AsyncTask is used to send authentication requests to the server and
	 * to parse the received response from the server.
	 */
	class SendAuthenticationTask extends AsyncTask<ServerRequest, Void ,ServerResponse> {

		@Override
		protected ServerResponse doInBackground(ServerRequest... params) {
			QDLog.d("SendAuthenticationTask", "doInBackground()", false);
			// Only the first request passed to execute() is sent.
			ServerRequest authenticationRequest = params[0];
			ServerResponse response = new ServerResponse();
			try {
				performServerRequest(authenticationRequest);
				response.response = authenticationRequest.getResponseData();
				response.parseAuthentication();
			} catch (Exception e) {
				response.error = e.toString();
				// -2 is the result code used throughout this class for local failures such as
				// transport errors or unreadable files. It never collides with an HTTP status.
				response.resultCode = ServerResponse.ERROR;
			}
			
			return response;
		}
		
        @Override
        protected void onPostExecute(ServerResponse result) {
			QDLog.d("SendAuthenticationTask", "onPostExecute()", false);
           	if(mListener != null) {
           		mListener.onAuthenticationFinished(result);
           	}
        }
	}
	
	/**
	 * AsyncTask is used to send hostlookup requests to the server 
	 * and to parse the received response from the server.
	 */
	class SendHostLookupTask extends AsyncTask<ServerRequest, Void, ServerResponse> {

		@Override
		protected ServerResponse doInBackground(ServerRequest... params) {
			QDLog.d("SendHostLookupTask", "doInBackground()", false);
			ServerRequest hostLookupRequest = params[0];
			ServerResponse response = new ServerResponse();
			try {
				performServerRequest(hostLookupRequest);
				response.response = hostLookupRequest.getResponseData();
				response.parseHostLookup();
				// For host lookup, the result code becomes 200 only when a host configuration was
				// parsed. Otherwise it keeps whatever value ServerResponse starts with.
				if (response.hostConfiguration != null)
					response.resultCode = HttpStatus.SC_OK;
			} catch (Exception e) {
				response.error = e.toString();
				response.resultCode = ServerResponse.ERROR;
			}
			
			
			return response;
		}

		@Override
		protected void onPostExecute(ServerResponse result) {
			QDLog.d("SendHostLookupTask", "onPostExecute()", false);
			if (mListener != null) {
				mListener.onHostLookupFinished(result);
			}
		}
	}

	/**
	 * AsyncTask is used to send report files to the server and to parse the received response from the server.
	 */
	class SendReportTask extends AsyncTask<String, Void ,ArrayList<ServerResponse>> {

		@Override
		protected ArrayList<ServerResponse> doInBackground(String... tokens) {
		    String token = null;
			
			// The token may be absent. Files that still carry the placeholder token are then
			// skipped rather than sent.
			if (tokens != null && tokens.length > 0) {
				token = tokens[0];
			}
			
			//first we send all report
			String[] reportList = FileUtil.getReportFileList(mContext);
			
			//second we send all ticket
			String[] ticketList = FileUtil.getTicketFileList(mContext);

			QDLog.d(TAG, "number of reports in folder: " + reportList.length, true);
			QDLog.d(TAG, "number of tickets in folder: " + ticketList.length, true);
			
			RequestFactory requestFactory = RequestFactory.getInstance();
			ServerResponse lastResponse;
			ArrayList<ServerResponse> serverResponses = new ArrayList<ServerResponse>();
			String reportPath;
			
			// Reports go first, then tickets. A break out of the report loop does not stop the
			// ticket loop below, so tickets are still tried after a 5xx on a report.
			for(int i = 0; i < reportList.length; i++) {
				lastResponse = new ServerResponse();
				reportPath = mContext.getFilesDir() + "/" + reportList[i];
				String xmlMeasurement = readFile(reportPath);
				
				//if there is problem with file reading, mark the response as failed
				if( xmlMeasurement == null ) {
					lastResponse.error = "Error in xml file reading";
					lastResponse.resultCode = ServerResponse.ERROR;
				}
				else {
					// Files stored with the placeholder token="null" get the current token.
					// Without a token they are skipped: they stay on disk, produce no response and
					// reach neither the deletion logic nor the listener.
					if(xmlMeasurement.contains("token=\"null\"")) {
						if(token == null)
							continue;
						
						xmlMeasurement = xmlMeasurement.replaceAll("token=\"null\"", "token=\"" + token + "\"");
					}
				}
				
				ServerRequest request = requestFactory.sendReport(token, xmlMeasurement);
				
				try {
					performServerRequest(request);
					lastResponse.response = request.getResponseData();
					lastResponse.parseJsonResponse();
				
				} catch (IcException e) {
					QDLog.e(TAG, e.toString());
					lastResponse.error = e.toString();
					lastResponse.resultCode = ServerResponse.ERROR;
				}
				serverResponses.add(lastResponse);

				// Both the parsed result code and the raw HTTP status decide whether this file is
				// deleted and whether the loop goes on.
				boolean continueSending = handleFileSendingResponse(lastResponse.resultCode, request.getResponseCode(), reportPath);

		        if(continueSending == false) {
		        	QDLog.d(TAG,"Cannot send more reports");
		            break;
		        }
			}
			
			for(int i = 0; i < ticketList.length; i++) {
				lastResponse = new ServerResponse();
				lastResponse.isTicket = true;
				
				reportPath = mContext.getFilesDir() + "/" + ticketList[i];
				String xmlMeasurement = readFile(reportPath);
				
			
				if( xmlMeasurement == null ) {
					lastResponse.error = "Error in xml file reading";
					lastResponse.resultCode = ServerResponse.ERROR;
				} else {
					if (xmlMeasurement.contains("token=\"null\"")) {
						if (token == null)
							continue;
						
						xmlMeasurement = xmlMeasurement.replaceAll("token=\"null\"", "token=\"" + token + "\"");
						QDLog.d(TAG, "Replaced ticket Token", false);
					}
				}
				
				ServerRequest request = requestFactory.sendTicket(token, xmlMeasurement);
				
				try {
					performServerRequest(request);
					lastResponse.response = request.getResponseData();
					lastResponse.parseJsonResponse();
				
				}
				catch (IcException e) {
					QDLog.e(TAG, e.toString());
					lastResponse.error = e.toString();
					lastResponse.resultCode = ServerResponse.ERROR;
				}
				serverResponses.add(lastResponse);

				boolean continueSending = handleFileSendingResponse(lastResponse.resultCode, request.getResponseCode(), reportPath);
		        if(continueSending == false) {
		        	QDLog.d(TAG,"Cannot send more tickets");
		            break;
		        }
			}
			
			return serverResponses;
		}
		
        /**
         * Runs on the UI thread after all files are handled and gives one callback per attempted
         * file, in sending order.
         */
        @Override
        protected void onPostExecute(ArrayList<ServerResponse> result) {
				QDLog.d(TAG, "onPostExecute(), files processed: " + result.size(), true);
				
	            if(mListener != null) {
	            	for(int i = 0; i < result.size(); i++) {
	            		mListener.onDataSentReady(result.get(i));
	            	}
	            }
	        }
	}

	/**
	 * AsyncTask is used to send ticket requests to the server and to
	 * parse the received response from the server.
	 */
	class SendTicketTask extends AsyncTask<ServerRequest, Void ,ServerResponse> {

		@Override
		protected ServerResponse doInBackground(ServerRequest... params) {
			QDLog.d("SendTicketTask", "doInBackground()", false);
			ServerRequest request = params[0];
			ServerResponse response = new ServerResponse();
			response.isTicket = true;
			try {
				performServerRequest(request);
				response.response = request.getResponseData();
				response.parseJsonResponse();

			} catch (IcException e) {
				QDLog.e(TAG, e.toString());
				response.error = e.toString();
				response.resultCode = ServerResponse.ERROR;
			}
			// On success the ticket cache is cleared, but only when background monitoring is off.
			// On any other result the request body is written to a ticket file so it is kept.
			if (response.resultCode == HttpStatus.SC_OK) {
				QDLog.d(TAG, "Ticket sending was full of success", false);
				if(!Configuration.getInstance().isBackgroundMonitoringEnabled()) {
					TicketInfoCache.clearCacheFile(mContext);
					QDLog.d(TAG, "Cleared cache",false);
				}
			} else {
				QDLog.d(TAG, "Some problems during ticket sending, saving ticket to the file", false);
				// The body is saved as sent, including its token, whatever kind of failure
				// occurred, a transport error included.
				FileUtil.writeXmlTicketFile(mContext, request.getRequestData());
			}
			return response;
		}

		@Override
		protected void onPostExecute(ServerResponse result) {
			QDLog.d("SendTicketTask", "onPostExecute()", false);
			if (mListener != null) {
				mListener.onDataSentReady(result);
			}
		}
	}

	/**
	 * AsyncTask is used to get list of tickets from server and to
	 * parse the received response from the server.
	 */
	class GetTicketsTask extends AsyncTask<ServerRequest, Void, ServerResponse> {
		
		@Override
		protected ServerResponse doInBackground(ServerRequest... params) {
			QDLog.d("GetTicketsTask", "doInBackground()", false);
			ServerRequest request = params[0];
			ServerResponse response = new ServerResponse();
			response.isTicketList = true;
			try {
				performServerRequest(request);
				response.response = request.getResponseData();
				response.parseJsonResponse();

			} catch (IcException e) {
				QDLog.e(TAG, e.toString());
				response.error = e.toString();
				response.resultCode = ServerResponse.ERROR;
			}
			
			
			if(response.resultCode == HttpStatus.SC_OK){
				QDLog.d(TAG, "Get tickets success", false);
				
			} else {
				QDLog.d(TAG, "Some problems during getting tickets", false);
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(ServerResponse result) {
			QDLog.d("GetTicketsTask", "onPostExecute()", false);
			if (mListener != null) {
				mListener.onDataSentReady(result);
            }
		}
	}
	
	/**
	 * AsyncTask is used to get list of nearest tickets from server and to parse the received response from the server.
	 */
	class GetNearestTicketsTask extends AsyncTask<ServerRequest, Void, ServerResponse> {
		
		@Override
		protected ServerResponse doInBackground(ServerRequest... params) {
			QDLog.d("GetNearestTicketsTask", "doInBackground()", false);
			ServerRequest request = params[0];
			ServerResponse response = new ServerResponse();
			response.isTicketList = true;
			try {
				performServerRequest(request);
				response.response = request.getResponseData();
				response.parseJsonResponse();

			} catch (IcException e) {
				QDLog.e(TAG, e.toString());
				response.error = e.toString();
				response.resultCode = ServerResponse.ERROR;
			}
			
			
			if(response.resultCode == HttpStatus.SC_OK){
				QDLog.d(TAG, "Get nearest tickets success", false);
				
			} else {
				QDLog.d(TAG, "Some problems during getting nearest tickets", false);
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(ServerResponse result) {
			QDLog.d("GetNearestTicketsTask", "onPostExecute()", false);
			if (mListener != null) {
				mListener.onDataSentReady(result);
			}
		}
	}

	/**
	 * AsyncTask is used to send handover data to the server and to
	 * parse the received response from the server.
	 */
	class SendHandoverTask extends AsyncTask<String, Void ,ArrayList<ServerResponse>> {

		@Override
		protected ArrayList<ServerResponse> doInBackground(String... tokens) {
			ArrayList<ServerResponse> serverResponses = new ArrayList<ServerResponse>();

			// Prevent two Activitys from sending handover at the same time.
			if(!mHandoverSendBusy) {
				mHandoverSendBusy = true;

				String token = null;

				if (tokens != null && tokens.length > 0) {
					token = tokens[0];
				}

				String[] handoverFileList = FileUtil.getHandoverFileList(mContext);
				QDLog.d(TAG, "doInBackground() handovers in folder: " + handoverFileList.length, true);

				RequestFactory requestFactory = RequestFactory.getInstance();

				ServerResponse lastResponse;
				String handoverPath;

				for(int i = 0; i < handoverFileList.length; i++) {
					lastResponse = new ServerResponse();
					handoverPath = mContext.getFilesDir() + "/" + handoverFileList[i];
					QDLog.d(TAG, "Sending handover file number: " + i + " path:" + handoverPath, false);
					String jsonFile = readFile(handoverPath);

					//if there is problem with file reading, mark the response as failed
					if( jsonFile == null ) {
						lastResponse.error = "Error in handover json file reading";
						lastResponse.resultCode = ServerResponse.ERROR;
					}

					ServerRequest request = requestFactory.sendJSON(token, jsonFile);

					try {
						performServerRequest(request);
						lastResponse.response = request.getResponseData();
						lastResponse.parseJsonResponse();

					} catch (IcException e) {
						QDLog.e(TAG, e.toString());
						lastResponse.error = e.toString();
						lastResponse.resultCode = ServerResponse.ERROR;
					}
					serverResponses.add(lastResponse);

					// Uses the same delete and stop rules as reports: a 5xx status stops the
					// remaining handovers, and 200/200 or age over 30 days removes the file.
					boolean continueSending = handleFileSendingResponse(lastResponse.resultCode, request.getResponseCode(), handoverPath);
					if(continueSending == false) {
						QDLog.d(TAG,"Cannot send more handovers");
						break;
					}
				}

				// Cleared only after the whole loop, including an early break, so the next run can
				// start.
				mHandoverSendBusy = false;
			}
			else QDLog.d(TAG, "doInBackground() handover sending cancelled, too busy", true);

			return serverResponses;
		}

		@Override
		protected void onPostExecute(ArrayList<ServerResponse> result) {
			QDLog.d(TAG, "onPostExecute(), handovers processed: " + result.size(), true);

			if(mListener != null) {
				for(int i = 0; i < result.size(); i++) {
					mListener.onDataSentReady(result.get(i));
				}
			}
        }
	}

	/**
	 * AsyncTask is used to send service event data to the server and to
	 * parse the received response from the server.
	 */
	class SendServiceEventTask extends AsyncTask<String, Void ,ArrayList<ServerResponse>> {

		@Override
		protected ArrayList<ServerResponse> doInBackground(String... tokens) {
			ArrayList<ServerResponse> serverResponses = new ArrayList<ServerResponse>();

			// Service events are not sent while handovers are being sent.
			if(!mHandoverSendBusy) {
				mServiceEventSendBusy = true;

				String token = null;

				if (tokens != null && tokens.length > 0) {
					token = tokens[0];
				}

				String[] serviceEventFileList = FileUtil.getServiceEventFileList(mContext);
				QDLog.d(TAG, "doInBackground() service events in folder: " + serviceEventFileList.length, true);

				RequestFactory requestFactory = RequestFactory.getInstance();

				ServerResponse lastResponse;
				String serviceEventPath;

				for(int i = 0; i < serviceEventFileList.length; i++) {
					lastResponse = new ServerResponse();
					serviceEventPath = mContext.getFilesDir() + "/" + serviceEventFileList[i];
					String jsonFile = readFile(serviceEventPath);

					//if there is problem with file reading, mark the response as failed
					if( jsonFile == null ) {
						lastResponse.error = "Error in service event json file reading";
						lastResponse.resultCode = ServerResponse.ERROR;
					}

					ServerRequest request = requestFactory.sendJSON(token, jsonFile);

					try {
						performServerRequest(request);
						lastResponse.response = request.getResponseData();
						lastResponse.parseJsonResponse();

					} catch (IcException e) {
						QDLog.e(TAG, e.toString());
						lastResponse.error = e.toString();
						lastResponse.resultCode = ServerResponse.ERROR;
					}
					serverResponses.add(lastResponse);

					// Same rule as for handovers: only a 5xx status ends the run early.
					boolean continueSending = handleFileSendingResponse(lastResponse.resultCode, request.getResponseCode(), serviceEventPath);
					if(continueSending == false) {
						QDLog.d(TAG,"Cannot send more service events");
						break;
					}
				}

				mServiceEventSendBusy = false;
			}
			else QDLog.d(TAG, "doInBackground() service event sending cancelled, too busy", true);

			return serverResponses;
		}

		@Override
		protected void onPostExecute(ArrayList<ServerResponse> result) {
			QDLog.d(TAG, "onPostExecute(), handovers processed: " + result.size(), true);

			if(mListener != null) {
				for(int i = 0; i < result.size(); i++) {
					mListener.onDataSentReady(result.get(i));
				}
			}
		}
	}
}
