// Stand-in for Google Play services: ConnectionResult (the link to the phone never fails here, so none is made).
package com.google.android.gms.common;

public class ConnectionResult {
}
