/*
 * Holds a data connection state code and an activity code, both -1 until set; toJSON writes each
 * one only when it is not -1.
 */
package com.mitavia.icemengine.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DataState extends Data implements Serializable
{
	private static final long serialVersionUID = -2760872832385226067L;
	private int mDataState = -1;
	private int mDataActivity = -1;

	public DataState()
	{
	}

	public int getmDataState()
	{
		return mDataState;
	}

	public void setmDataState(int dataState)
	{
		this.mDataState = dataState;
	}

	public int getmDataActivity()
	{
		return mDataActivity;
	}

	public void setmDataActivity(int dataActivity)
	{
		this.mDataActivity = dataActivity;
	}
    
    /**
     * An unset object serializes as an empty JSON object, and JSON errors are swallowed.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            if (mDataState != -1) json.put("state", mDataState);
            if (mDataActivity != -1) json.put("activity", mDataActivity);
        } catch (JSONException e) { }
        return json;
    }
    
    /**
     * Always true, so callers that check isValid never skip a data state.
     */
    public boolean isValid() {
        return true;
    }
}
