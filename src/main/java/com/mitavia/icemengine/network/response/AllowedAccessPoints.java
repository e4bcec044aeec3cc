/*
 * A response that collects access point BSSID strings one at a time through put and hands back the
 * same live list from getAllowedBSSIDs.
 */
package com.mitavia.icemengine.network.response;

import com.mitavia.icemengine.utils.QDLog;

import java.util.ArrayList;

public class AllowedAccessPoints extends AbstractResponse {
    private static final String TAG = AllowedAccessPoints.class.getSimpleName();

    public ArrayList<String> mAllowedBSSIDs = new ArrayList<>();

    public AllowedAccessPoints() {
        QDLog.d(TAG, "AllowedAccessPoints()", false);
    }

    public void put(String BSSID)  {
        // Duplicates and nulls are kept as given; nothing is checked before adding.
        mAllowedBSSIDs.add(BSSID);
    }

    public ArrayList<String> getAllowedBSSIDs() {
        return mAllowedBSSIDs;
    }
}
