package com.mitavia.icemengine.model;

import java.io.Serializable;

/**
 * Serializable copy of one neighbouring cell (android.telephony.NeighboringCellInfo), so that it
 * can be cached with its DataRecord.
 */
public class MyNeighboringCellInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int mCid;
	private int mLac;
	private int mPsc;
	private int mRssi;
	private int mNetworkType;

	public MyNeighboringCellInfo(int cid, int lac, int psc, int rssi, int networkType)
	{
		mCid = cid;
		mLac = lac;
		mPsc = psc;
		mRssi = rssi;
		mNetworkType = networkType;
	}

	@Override
	public String toString()
	{
		return "cid: " + mCid + ", lac: " + mLac + ", psc: " + mPsc + ", rssi: " + mRssi
				+ ", networkType: " + mNetworkType;
	}
}
