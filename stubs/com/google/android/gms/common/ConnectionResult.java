// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), written from
// the app's callers: the success status that the presence check compares with, and the status of a
// device without Play services.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
