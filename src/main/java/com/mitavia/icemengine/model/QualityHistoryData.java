package com.mitavia.icemengine.model;

import java.io.Serializable;

/**
 * One entry of a ServiceQualityHistory: the hour label ("01".."24") and the quality value (KQI,
 * percent) the server gave for it. Serializable, so Parcel.writeList can carry it.
 */
public class QualityHistoryData implements Serializable {

    private static final long serialVersionUID = 1L;

    public String day;
    public int kqi;

    public QualityHistoryData(String day, int kqi) {
        this.day = day;
        this.kqi = kqi;
    }
}
