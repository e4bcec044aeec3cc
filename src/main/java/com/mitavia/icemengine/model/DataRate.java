/*
 * Holds one rate measurement as a Serializable record. status starts at NOT_READY, and the two
 * ready constants mark a download or an upload rate. The other fields hold address, max, min and
 * average rate, total bytes and duration.
 */
package com.mitavia.icemengine.model;

import java.io.Serializable;

public class DataRate implements Serializable {

	private static final long serialVersionUID = 5331178546929005469L;

	public static final int NOT_READY = -1;
    public static final int DOWNLOAD_RATE_READY = 1;
    public static final int UPLOAD_RATE_READY = 2;

    public int status = 0;
        
    public String address = "";
    
    public float max = 0;
    
    public float min = 0;
    
    public float avg = 0;
    
    public long totalBytes = 0;
    
    public int duration = 0;

	public DataRate() {
		super();
		status = NOT_READY;
	}

	@Override
	public String toString() {
		// Lists every field, with floats in Java's default formatting rather than the two-decimal
		// form BitRateData uses.
		return "DataRate [status=" + status + ", address=" + address + ", max=" + max + ", min=" + min + ", avg=" + avg + ", totalBytes=" + totalBytes
				+ ", duration=" + duration + "]";
	}
}
