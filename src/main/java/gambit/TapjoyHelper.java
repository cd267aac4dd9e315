/*
 * Thin static wrappers through which native code drives the Tapjoy connect singleton: report
 * completed actions, set the user id, request a fullscreen ad and show the offer wall.
 */
package gambit;

import android.util.Log;

import com.tapjoy.TapjoyConnect;

public class TapjoyHelper {

	public static void tapjoyActionComplete(String cpa) {
		TapjoyConnect.getTapjoyConnectInstance().actionComplete(cpa);
	}

	public static void tapjoySetUserId(String user_id) {
		TapjoyConnect.getTapjoyConnectInstance().setUserID(user_id);
	}
	
	public static void tapjoyRequestAd() {
		
		Log.d(BaseHelper.TAG, "requesting Tapjoy fullscreen ad");
		// The shared notifier instance is passed as the callback that receives the fullscreen ad
		// result.
		GambitAdNotifier adNotifier = GambitAdNotifier.getInstance();
		TapjoyConnect.getTapjoyConnectInstance().getFullScreenAd(adNotifier);
	
	}
	
	public static void tapjoyShowOffers() {
		Log.d(BaseHelper.TAG, "showing Tapjoy offers");
		TapjoyConnect.getTapjoyConnectInstance().showOffers();
		
	}

	//Native methods
	public static native boolean adShown(int state);
}
