/*
 * Turns cached handovers, service events and data records into JSON text that is written to files
 * through FileUtil, and builds the JSON request bodies for tickets, host lookup, authentication,
 * service quality and notification registration. Every request body and the report start from
 * addAppInfo, so they all carry the language and app version fields. Most JSON errors are
 * swallowed, so a returned string may hold only the fields put before the failure.
 */
package com.mitavia.icemengine.model.storage;

import android.content.Context;
import android.provider.Settings;

import com.mitavia.icemengine.model.DataRecord;
import com.mitavia.icemengine.model.GeoLocation;
import com.mitavia.icemengine.model.GsmInformation;
import com.mitavia.icemengine.model.Handover;
import com.mitavia.icemengine.model.ServiceEvent;
import com.mitavia.icemengine.utils.FileUtil;
import com.mitavia.icemengine.utils.ICEMUtil;
import com.mitavia.icemengine.utils.QDLog;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHandler {
	private static final String TAG = "JsonHandler";
	
	/**
	 * Returns false for a null cache and otherwise returns the file writer's result. The handovers
	 * keep their cache index order under the key "handovers".
	 */
	public static boolean generateHandoverJSON(Context context, HandoverCache cache){
		QDLog.d(TAG, "generateHandoverJSON()", false);
		boolean result = false;
		if(cache == null){
			return result;
		}
		
		JSONObject jsonObject = new JSONObject();
		
		try {
			JSONArray jArray = new JSONArray();
			
			JSONObject tmpObj;
			Handover tmp;
			for (int i = 0; i < cache.size(); i++) {
				tmp = cache.getIndex(i);
				tmpObj = tmp.toJSON();
				jArray.put(tmpObj);
			}
			
			jsonObject.put("handovers", jArray);
			
			result = FileUtil.writeJSONHandoverFile(context,jsonObject.toString());
			
		} catch (JSONException e) {
			// A JSONException is only printed, not logged, and result stays false, so the file is
			// not written.
			e.printStackTrace();
		} catch (Exception ex) {
			QDLog.e(TAG, "Failed to generateHandoverJSON: "+ex.toString());
		}
		
		// This is also logged on failure, so the printed object may be partial.
		QDLog.d(TAG, result+" generateHandoverJSON(): "+jsonObject.toString(), false);
		
		return result;
	}
	
	/**
	 * Works like generateHandoverJSON, but for service events under the key "serviceevents".
	 */
	public static boolean generateServiceEventJSON(Context context, ServiceEventCache cache){
		QDLog.d(TAG, "generateServiceEventJSON()", false);
		boolean result = false;
		if(cache == null){
			return result;
		}
		
		JSONObject jsonObject = new JSONObject();
		
		try {
			JSONArray jArray = new JSONArray();
			
			JSONObject tmpObj;
			ServiceEvent tmp;
			for (int i = 0; i < cache.size(); i++) {
				tmp = cache.getIndex(i);
				tmpObj = tmp.toJSONObject();
				jArray.put(tmpObj);
			}
			
			jsonObject.put("serviceevents", jArray);
			
			result = FileUtil.writeJSONServiceEventFile(context, jsonObject.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			QDLog.e(TAG, "Failed to generateServiceEventJSON: "+ex.toString());
		}
		
		QDLog.d(TAG, result+" generateServiceEventJSON(): "+jsonObject.toString(), false);
		
		return result;
	}
	
	/**
	 * Rejects any record that is not a ticket report before building anything. A JSONException is
	 * swallowed, so the caller may get only the app info without "tickets". On success the shape
	 * is {"lan":…,"ver":…,"tickets":[ticket]}.
	 */
	public static String generateTicketJSON(DataRecord aTicketReport, Context ctx)
			throws IllegalStateException {
		if (!aTicketReport.isTicketReport()) {
			throw new IllegalStateException("Illegal ticket report");
		}

		JSONObject ticketObject = new JSONObject();
		try {
			addAppInfo(ticketObject, ctx);

			JSONObject ticket = aTicketReport.toTicketJSON();

			JSONArray tickets = new JSONArray();
			tickets.put(ticket);

			ticketObject.put("tickets", tickets);
		} catch (JSONException e) {
		}

		return ticketObject.toString();
	}

	/**
	 * Any exception ends filling early and the fields put so far are still returned. "platform" is
	 * present only when the record's OS is not null.
	 */
	public static String getHostLookupJSON(DataRecord data, String apiKey,
			Context ctx) {
		JSONObject obj = new JSONObject();
		try {
			addAppInfo(obj, ctx);
			obj.put("package", ICEMUtil.getApplicationPackage(ctx));
			obj.put("appVerCode", ICEMUtil.getApplicationVersionCode(ctx));
			obj.put("sdkVerCode", 1);
			obj.put("sdkVer", "1.0");
			obj.put("secret", "YOUR_HOST_LOOKUP_SECRET");
			if (data.getOS() != null) {
				obj.put("platform", data.getOS());
			}
			obj.put("api_key", apiKey);

		} catch (Exception e) {
		}

		return obj.toString();
	}

	/**
	 * In anonymous mode, IMEI and IMSI are never sent. The remaining fields are added only when
	 * their getter returns non-null.
	 */
	public static String getAuthenticationJSON(DataRecord data, Context ctx, boolean anonymous) {
		JSONObject obj = new JSONObject();
		try {
			addAppInfo(obj, ctx);
			obj.put("package", ICEMUtil.getApplicationPackage(ctx));
			obj.put("appVerCode", ICEMUtil.getApplicationVersionCode(ctx));
			obj.put("sdkVerCode", 1);
			obj.put("sdkVer", "1.0");
			obj.put("secret", "YOUR_AUTHENTICATION_SECRET");

			if (!anonymous) { //send IMSI, IMEI for non-anonymous mode
				if (data.getIMEI() != null) {
					obj.put("imei", data.getIMEI());
				}

				if (data.getIMSI() != null) {
					obj.put("imsi", data.getIMSI());
				}
			}

			if (data.getTac() != null) {
				obj.put("tac", data.getTac());
			}

			if (data.getMac() != null) {
				obj.put("mac", data.getMac());
			}
			if (data.getIpAddress() != null) {
				obj.put("ipaddr", data.getIpAddress());
			}

			// The hardware serial counts as an id only if it is non-empty and not "unknown" in any
			// letter case. For example, "UNKNOWN" fails this test and the Android ID is used
			// instead.
			if (data.getHWSerial() != null && data.getHWSerial().length() > 0
					&& !"unknown".equalsIgnoreCase(data.getHWSerial())) {
				obj.put("id", data.getHWSerial());
			} else {
				// fall back to the Android ID when no usable hardware serial exists
				try {
					String androidId = Settings.Secure
							.getString(ctx.getContentResolver(),
							Settings.Secure.ANDROID_ID);
					if (androidId != null) {
						obj.put("id", androidId);
					}
				} catch (Exception ex) {
				}
			}

			if (data.getManufacturer() != null) {
				obj.put("manufacturer", data.getManufacturer());
			}
			if (data.getModel() != null) {
				obj.put("model", data.getModel());
			}
			// The OS value is written twice, under both "platform" and "os".
			if (data.getOS() != null) {
				obj.put("platform", data.getOS());
			}
			if (data.getOS() != null) {
				obj.put("os", data.getOS());
			}
			if (data.getOSVersion() != null) {
				obj.put("osver", data.getOSVersion());
			}

			if (data.getOSBuildID() != null) {
				obj.put("osbid", data.getOSBuildID());
			}

			// Unlike "id", "hwser" is sent for any non-null serial, including an empty one or
			// "unknown".
			if (data.getHWSerial() != null) {
				obj.put("hwser", data.getHWSerial());
			}

		} catch (JSONException e) {

		}

		return obj.toString();

	}

	/**
	 * Returns false at once when the cache or the context is null; otherwise the result is the
	 * writer's return value, or false on any exception.
	 */
	public static boolean generateReportJson(Context context,
			DataRecordCache aCache) {
		boolean result = aCache != null && context != null;
		if (result) {
			try {
				JSONObject reportJson = new JSONObject();
				addAppInfo(reportJson, context);

				JSONArray throughputs = new JSONArray();
				JSONArray infos = new JSONArray();
				JSONArray noCoverages = new JSONArray();
				JSONArray noData = new JSONArray();
				JSONArray callDrops = new JSONArray();
				JSONArray sad = new JSONArray();
				JSONArray uda = new JSONArray();
				JSONArray appStatistics = new JSONArray();

				for (int i = 0; i < aCache.size(); i++) {
					DataRecord data = aCache.getDataRecord(i);
					// Ticket reports are left out here; generateTicketJSON sends them on their
					// own.
					if (!data.isTicketReport()) {
						JSONObject measurement = data.toMeasurementJSON();
						// Each record goes into the first category it matches, in this order, and
						// a record that matches none is counted as a throughput. For example, 2
						// client-info records and 1 unclassified record give infos of length 2 and
						// throughputs of length 1.
						if (data.isClientInfoReport()) {
							infos.put(measurement);
						} else if (data.isNoCoverageReport()) {
							noCoverages.put(measurement);
						} else if (data.isNoDataServiceReport()) {
							noData.put(measurement);
						} else if (data.isCallDropReport()) {
							callDrops.put(measurement);
						} else if (data.isServiceDelayReport()) {
							sad.put(measurement);
						} else if (data.isUnrealiableDataReport()) {
							uda.put(measurement);
						} else if (data.isApplicationStatisticReport()) {
							appStatistics.put(measurement);
						} else {
							throughputs.put(measurement);
						}
					}
				}
				// Empty categories are left out, so the report has only the keys that have at
				// least one measurement.
				if (infos.length() > 0) {
					reportJson.put("infos", infos);
				}
				if (noCoverages.length() > 0) {
					reportJson.put("nocoverages", noCoverages);
				}
				if (noData.length() > 0) {
					reportJson.put("nodataservices", noData);
				}
				if (throughputs.length() > 0) {
					reportJson.put("throughputs", throughputs);
				}
				if (callDrops.length() > 0) {
					reportJson.put("calldrops", callDrops);
				}
				if (sad.length() > 0) {
					reportJson.put("servicedelays", sad);
				}
				if (uda.length() > 0) {
					reportJson.put("unreliablenetworks", uda);
				}
				if (appStatistics.length() > 0) {
					reportJson.put("appstatistics", appStatistics);
				}

				QDLog.d(TAG, "Writing report JSON: " + reportJson.toString(), false);

				result = FileUtil.writeXmlReportFile(context,
						reportJson.toString());

			} catch (Exception ex) {
				QDLog.e(TAG, "generateReportJSON(): " + ex.toString());
				result = false;
			}

		}

		return result;
	}

	/**
	 * When returnAllTickets is true, "id" is omitted and the body holds only the app info.
	 */
	public static String generateTicketRequest(String callback, int ticketId,
			boolean returnAllTickets, Context context) {
		JSONObject obj = new JSONObject();
		try {
			addAppInfo(obj, context);

			if (!returnAllTickets) {
				obj.put("id", ticketId);
			}
		} catch (JSONException e) {
			QDLog.e(TAG, e.toString());
		}

		return obj.toString();
	}

	/**
	 * Body of the service quality requests: the app info, and the place and cell when given, under
	 * the keys that the reports use.
	 */
	public static String generateServiceQualityRequest(GeoLocation location, GsmInformation gsmInfo,
			Context context) {
		JSONObject obj = new JSONObject();
		try {
			addAppInfo(obj, context);
			if (location != null) {
				obj.put("geoloc", location.toJSON());
			}
			if (gsmInfo != null) {
				obj.put("gsminformation", gsmInfo.toJSON());
			}
		} catch (JSONException e) {
			QDLog.e(TAG, e.toString());
		}

		return obj.toString();
	}

	/**
	 * "lan" is the default locale's three-letter ISO language code, for example "eng" for English.
	 * Errors are swallowed so that the callers go on adding their own fields.
	 */
	private static void addAppInfo(JSONObject obj, Context context) {
		try {
			obj.put("lan", Locale.getDefault().getISO3Language());
			obj.put("ver", ICEMUtil.getApplicationVersionName(context));
		} catch (JSONException e) {
		}
	}

	/**
	 * The registration id is sent under "notification_id" next to the app info; a JSONException
	 * leaves only the fields put before it.
	 */
	public static String generateGcmRegistrationJSON(String registrationId,
			Context context) {
		JSONObject obj = new JSONObject();
		try {
			addAppInfo(obj, context);
			obj.put("notification_id", registrationId);
		} catch (JSONException e) {
		}

		return obj.toString();
	}

}
