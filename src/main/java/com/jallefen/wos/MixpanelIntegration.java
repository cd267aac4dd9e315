/*
 * Static wrapper that sends user identity and events to Mixpanel. Init must run first, because
 * each other call does nothing while the client is null. Track parses the JSON string and flushes
 * after every event. Malformed JSON is logged and the event is dropped.
 */
package com.jallefen.wos;

import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import gambit.BaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelIntegration {
    private static MixpanelAPI mixpanel;
    private static String user_id;
    public static void Init() {
        mixpanel = MixpanelAPI.getInstance(BaseHelper.getActivity(), Settings.MIXPANEL_ID);
    }
    
    public static void UserIdentify(String _user_id) 
    {
        if (mixpanel != null) {
            user_id = _user_id;
            mixpanel.identify(user_id);
        }
    }
    
    public static void Track(String event_name, String json_properties)
    {
        if (mixpanel != null) {
            try {
                mixpanel.track(event_name, new JSONObject(json_properties));
                mixpanel.flush();
            } catch (JSONException e) {
                Log.e("mixpanel", "Exception tracking event "+event_name, e);
            }
        }
    }
}
