package com.mitavia.icemengine.model;
parcelable ConnectivityResult;
