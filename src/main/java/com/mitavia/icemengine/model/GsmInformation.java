/*
 * Holds the serving cell details (cell id, lac, psc, network type and operator ids) and converts
 * them to and from a JSON object. The value -1 for numbers and null for strings mark unset values:
 * toJSON omits them, and fromJson restores them for absent keys. The operator name is kept in
 * memory only, because neither toJSON nor fromJson touches it, so it is lost on a round trip. The
 * SIM operator id has a setter but no getter here, so it is read back only through the "simopid"
 * key.
 */
package com.mitavia.icemengine.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GsmInformation extends Data implements Serializable {
	private static final long serialVersionUID = -1145974713749253289L;
	
	private int cellId = -1;
	private int lac = -1;
	private int psc = -1;
	private int networkType = -1;
	private String operatorId = null;
	private String operatorName = null;
	private String simOperatorId = null;
	
	public int getCellId() {
		return cellId;
	}
	public void setCellId(int cellId) {
		this.cellId = cellId;
	}
	public int getLac() {
		return lac;
	}
	public void setLac(int lac) {
		this.lac = lac;
	}
	public int getPsc() {
		return psc;
	}
	public void setPsc(int psc) {
		this.psc = psc;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject jObj = new JSONObject();
		try {
			if(cellId != -1)
				jObj.put("cellid", cellId);
			if(lac != -1)
				jObj.put("lac", lac);
			if(psc != -1)
				jObj.put("psc", psc);
			if(networkType != -1)
				jObj.put("nw", networkType);
			if(operatorId != null)
				jObj.put("opid", operatorId);
			if(simOperatorId != null)
				jObj.put("simopid", simOperatorId);
		} catch (JSONException e) {
			// do nothing
		}
		return jObj;
	}
	/**
	 * Returns null for null or unparseable input, and each missing key becomes -1 or null.
	 */
	public static GsmInformation fromJson(String json) {
		if(json == null)
			return null;
		
		try {
			JSONObject jObj = new JSONObject(json);
			GsmInformation gsm = new GsmInformation();
			
			gsm.cellId = jObj.optInt("cellid", -1);
			gsm.lac = jObj.optInt("lac", -1);
			gsm.psc = jObj.optInt("psc", -1);
			gsm.networkType = jObj.optInt("nw", -1);
			gsm.operatorId = jObj.optString("opid", null);
			gsm.simOperatorId = jObj.optString("simopid", null);
			return gsm;
		} catch(JSONException e) {
			return null;
		}
		
	}
	/**
	 * Only the cell id decides validity, so lac, psc and the rest may still be -1 or null.
	 */
	public boolean isValid() {
		return !(cellId == -1);
	}
	public void setNetworkType(int networkType) {
		this.networkType = networkType;
	}
	public int getNetworkType() {
		return networkType;
	}
	public String getOperatorId() {
		return operatorId;
	}
	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}
	public String getOperatorName() {
		return operatorName;
	}
	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}
	public void setSimOperatorId(String simOperatorId) {
		this.simOperatorId = simOperatorId;
		
	}
}
