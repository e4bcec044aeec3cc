/*
 * Base for model records that subclasses export as JSON and check for validity.
 */
package com.mitavia.icemengine.model;

import org.json.JSONObject;

public abstract class Data {
	
	abstract JSONObject toJSON();
	
	abstract boolean isValid();
}
