/*
 * Stand-in for the Tapjoy ad service, which is not served by a package registry and is not
 * rebuilt: only the members that this project calls. It logs each call under the tag "Tapjoy",
 * and a requested full-screen ad is ready at once.
 */
package com.tapjoy;

import android.util.Log;

public class TapjoyConnect {
    private static final String TAG = "Tapjoy";
    private static final TapjoyConnect instance = new TapjoyConnect();

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void actionComplete(String actionId) {
        Log.i(TAG, "actionComplete " + actionId);
    }

    public void setUserID(String userId) {
        Log.i(TAG, "setUserID " + userId);
    }

    public void getFullScreenAd(TapjoyFullScreenAdNotifier notifier) {
        Log.i(TAG, "getFullScreenAd");
        notifier.getFullScreenAdResponse();
    }

    public void showFullScreenAd() {
        Log.i(TAG, "showFullScreenAd");
    }

    public void showOffers() {
        Log.i(TAG, "showOffers");
    }
}
