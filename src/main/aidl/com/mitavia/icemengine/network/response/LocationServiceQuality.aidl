package com.mitavia.icemengine.network.response;
parcelable LocationServiceQuality;
