package com.mitavia.icemengine.model;
parcelable ICEMServiceInfo;
