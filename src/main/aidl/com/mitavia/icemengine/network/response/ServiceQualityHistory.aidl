package com.mitavia.icemengine.network.response;
parcelable ServiceQualityHistory;
