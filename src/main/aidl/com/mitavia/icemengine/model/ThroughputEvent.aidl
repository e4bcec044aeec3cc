package com.mitavia.icemengine.model;
parcelable ThroughputEvent;
