package com.mitavia.icemengine.model;
parcelable PingResultData;
