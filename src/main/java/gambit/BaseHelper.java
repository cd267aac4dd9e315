/*
 * Holds the running activity, its context and the game view in static fields so other classes can
 * reach them without passing references around; each getter returns null until its setter has run,
 * and a later setter call simply overwrites the earlier value.
 */
package gambit;

import android.app.Activity;
import android.content.Context;

/**
 * Convenience class to expose global resources
 */
public class BaseHelper {

    public static String TAG = "gambit";	

    private static Activity activity = null;
    private static Context context = null;
    private static GambitView surface = null;

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity _activity) {
        activity = _activity;
    }

    public static GambitView getView() {
        return surface;
    }

    public static void setView(GambitView _surface) {
        surface = _surface;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context _context) {
        context = _context;
    }

}
