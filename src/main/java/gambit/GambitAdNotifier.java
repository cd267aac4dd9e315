/*
 * Receives Tapjoy full-screen ad callbacks. A response shows the ad and reports 0 to
 * TapjoyHelper.adShown; a failure reports its error code there instead. getInstance creates one
 * shared notifier lazily, under the class lock.
 */
package gambit;

import android.util.Log;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFullScreenAdNotifier;

public class GambitAdNotifier implements TapjoyFullScreenAdNotifier {
    private static GambitAdNotifier instance = null;

    public void getFullScreenAdResponse() {
        Log.d(BaseHelper.TAG, "Tapjoy fullscreen ad response");
        TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
        TapjoyHelper.adShown(0); // Shown
    }

    public void getFullScreenAdResponseFailed(int error) {
        Log.d(BaseHelper.TAG, "Tapjoy fullscreen ad fail, code " + error);
        TapjoyHelper.adShown(error);
    }

    public static synchronized GambitAdNotifier getInstance() {
        if (instance == null) {
            instance = new GambitAdNotifier();
        }
        return instance;
    }
}
