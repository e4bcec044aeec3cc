package com.mitavia.icemengine.model;
parcelable TicketInfo;
