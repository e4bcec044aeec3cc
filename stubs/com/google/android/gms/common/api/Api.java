// Stand-in for Google Play services' Api (com.google.android.gms.common.api), written from the app's
// callers: the token of an API that a GoogleApiClient is built with (here only LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
}
