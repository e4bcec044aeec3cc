/*
 * Callback that receives the parsed result of one ping run.
 */
package com.mitavia.icemengine.detection.ping;

import com.mitavia.icemengine.model.PingData;

public interface IPingObserver {

    void onPingComplete(PingData aResults);
}
