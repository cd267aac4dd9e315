package gambit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * A one-shot service. It reads the notification details from the start intent, posts the
 * notification and then stops itself.
 */
public class DisplayNotification extends Service {

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        DisplayNotification getService() {
            // Return this instance so clients can call public methods
            return DisplayNotification.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {

        //Retrieve the notification details from the Intent
        int notifID = intent.getExtras().getInt("NotifID");
        int notifIcon = intent.getExtras().getInt("NotifIcon");
        String title = intent.getExtras().getString("NotifTitle");
        String text = intent.getExtras().getString("NotifText");
        String activity_name = intent.getExtras().getString("GameActivity");
        
        try{
        	// The activity class is loaded by the name in the GameActivity extra. An unknown name
        	// throws and ends in the catch, so no notification is shown.
        	Intent i = new Intent(getBaseContext(), getClassLoader().loadClass(activity_name)); 	//My gameActivity class
            // notifID is the notification id, so a later notify with the same id replaces it, the
            // request code that keeps each notification's pending intent apart, and an extra
            // handed back to the game activity.
            i.putExtra("NotifID", notifID);
            PendingIntent detailsIntent = PendingIntent.getActivity(this, notifID, i, 0);

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notif = new Notification(notifIcon, 
            		title, 
            		System.currentTimeMillis());
            notif.defaults |= Notification.DEFAULT_SOUND;
            notif.setLatestEventInfo(this, title, text, detailsIntent);

            // The pattern is wait, vibrate, pause, vibrate in milliseconds: wait 100, on 250, off
            // 100, on 500.
            notif.vibrate = new long[] { 100, 250, 100, 500};

            //Set up the notification within the Manager
            nm.notify(notifID, notif);
            
        } catch (Exception e) {
        	// Failures are only logged. The service still stops itself below.
        	Log.e(BaseHelper.TAG, "There was an error while showing notification. Possibly GameActivity was not found");
        }
        	
        //we are done
        stopSelf();

        return START_STICKY_COMPATIBILITY;
    }
    
}
