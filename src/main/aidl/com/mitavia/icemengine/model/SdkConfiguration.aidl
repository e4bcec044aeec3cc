package com.mitavia.icemengine.model;
parcelable SdkConfiguration;
