// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), written from
// the app's callers: only the success status that the presence check compares with.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
