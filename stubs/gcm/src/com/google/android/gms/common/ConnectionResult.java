// Stand-in for Google Play services' ConnectionResult (com.google.android.gms:play-services, not
// served; Play services is an app on the phone). Holds the result code the app compares with.
package com.google.android.gms.common;

public class ConnectionResult {
    /** Play services is present and working. */
    public static final int SUCCESS = 0;
}
