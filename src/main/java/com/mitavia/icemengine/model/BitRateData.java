/*
 * Carries one bit-rate measurement result: status, address, max/min/avg rate, transferred
 * kilobytes, duration, the app it is attributed to, and segment and error counters. toString and
 * toJSON format floats with Locale.ROOT to two decimals. toJSON leaves out null strings, zero
 * segment totals and an English app name equal to appName.
 */
package com.mitavia.icemengine.model;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the measurement results.
 */
public class BitRateData extends Data implements Serializable {

	private static final long serialVersionUID = 5331178546929007764L;

	public static final int UNINITIALIZED = -1;
	public static final int ERROR = -2;
	public static final int DOWNLOAD = 1;
	public static final int UPLOAD = 2;
	public static final int ACTIVETEST_SAMPLE = 2;
	public static final int ACTIVETEST_SUMMARY = 3;

	public int status = 0;
        
    public String address = "";
    
    public float max = 0;
    
    public float min = 0;
    
    public float avg = 0;
    
    /** Total amount of transferred data in kBytes. */
    public int totalKBytes = 0;
    
    public float duration = 0;
    
    /** The name of the application. */
    public String appName = "";
    
    /** The package of the application. */
    public String appPackageName = "";
    
    public float appAvg = 0;
    
    public String appEnglishName = null;
    
    public long outSegs = 0; 
    public long retrSegs = 0; 
    public long inSegs = 0;
    public long inErrs = 0;
        
    public int activeTestSubType = BitRateData.UNINITIALIZED;

	public BitRateData() {
		// A new instance starts as UNINITIALIZED rather than the field default of 0.
		status = UNINITIALIZED;
	}

	@Override
	public String toString() {
		// Locale.ROOT keeps the decimal separator a dot whatever the device locale, so 3.14159 is
		// always written as 3.14.
		String resultStr = "BitRateData [status=" + status + ", avg=" + String.format(Locale.ROOT, "%.2f", avg);
		
		// Max and min appear only when positive, so an unset 0 is left out of the text.
		if (max > 0) {
			resultStr +=  ", max=" + String.format(Locale.ROOT, "%.2f", max);
		}
		if (min > 0) {
			resultStr += ", min=" + String.format(Locale.ROOT, "%.2f", min);
		}
		resultStr += ", totalKBytes=" + totalKBytes + ", duration=" + String.format(Locale.ROOT, "%.2f", duration) + "]";

		return resultStr;
	}
    
    @Override
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            if (address != null) {
            	obj.put("address", address);	
            }
            obj.put("max", String.format(Locale.ROOT, "%.2f", max));
            obj.put("min", String.format(Locale.ROOT, "%.2f", min));
            obj.put("avg", String.format(Locale.ROOT, "%.2f", avg));
            
            obj.put("kB", totalKBytes);
            obj.put("dur",String.format(Locale.ROOT,  "%.2f", duration));
            
            if (appName != null) {
            	obj.put("app", appName);
            }
            
            if (appPackageName != null) {
            	obj.put("pkg", appPackageName);
            }
            // appEn is written only when it adds information, so a null value or a name equal to
            // appName is skipped.
            if(appEnglishName != null && !appEnglishName.equals(appName)) {
            	obj.put("appEn", appEnglishName);
            }
            // Each counter pair is sent only when its total (outSegs or inSegs) is positive, so an
            // unmeasured direction adds no keys.
            if (outSegs > 0) {
                obj.put("retrSegs", retrSegs);
                obj.put("outSegs", outSegs);
            }
            if (inSegs > 0) {
                obj.put("inErrs", inErrs);
                obj.put("inSegs", inSegs);
            }
            obj.put("avg", String.format(Locale.ROOT, "%.2f", appAvg));
        } catch (JSONException ignored) {}
        return obj;
    }
    
	@Override
	public boolean isValid() {
		// No field is checked, so every instance counts as valid.
		return true;
	}
}
