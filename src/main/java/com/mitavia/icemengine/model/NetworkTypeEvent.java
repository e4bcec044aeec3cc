/*
 * Mutable public record of one network-type period, with every field at -1 until it is filled in.
 */
package com.mitavia.icemengine.model;

public class NetworkTypeEvent {

	public long startTime;
	public long finishTime;
	public int networkType;
	public int generation;
	public long duration;
	
	public NetworkTypeEvent() {
		startTime = -1;
		finishTime = -1;
		networkType = -1;
		generation = -1;
		duration = -1;
	}

}
