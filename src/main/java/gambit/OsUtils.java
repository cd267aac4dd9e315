/*
 * Static helpers that give native game code access to Android services through the activity held
 * by BaseHelper: file paths, device and package info, network state, dialogs, scheduled
 * notifications and external storage state. init must run before addNotification or
 * removeNotification, because it fills alarmManager, notificationManager and notificationMask. The
 * storage flags change only in updateExternalStorageState, which startWatchingExternalStorage
 * calls once at start and again from a broadcast receiver on each mount or removal. Dialog button
 * presses are passed back to native code through alertDialogResponse and
 * alertDialogQuestionResponse.
 */
package gambit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.util.Patterns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.OpenUDID.OpenUDID_manager;

public class OsUtils {
	/**
	 * Icon resource id put into every notification intent; it stays 0 until set from outside.
	 */
	public static int notification_icon = 0;
	private static NotificationManager notificationManager;
	private static AlarmManager alarmManager;
	/**
	 * Has the same action as the intents built in addNotification and no extras; PendingIntent
	 * matching ignores extras, so it can rebuild the PendingIntent that removeNotification
	 * cancels.
	 */
	private static Intent notificationMask;
	
	/**
	 * Both flags stay false until updateExternalStorageState runs.
	 */
	private static boolean mExternalStorageAvailable = false;
	private static boolean mExternalStorageWriteable = false;
	private static BroadcastReceiver mExternalStorageReceiver;
	
	public static void init() {
		alarmManager = (AlarmManager)BaseHelper.getActivity().getSystemService(Context.ALARM_SERVICE);
		notificationManager = (NotificationManager) BaseHelper.getActivity().getSystemService(Activity.NOTIFICATION_SERVICE);
		// The action is the package name followed by ".GameNotification".
		notificationMask = new Intent(BaseHelper.getActivity().getPackageName()+".GameNotification");
	}
	
	public static String getAPKPath() {
		String mPackageName = BaseHelper.getActivity().getApplication().getPackageName();
		PackageManager mPackageManager = BaseHelper.getActivity().getApplication().getPackageManager();
		
		ApplicationInfo appInfo;
		try {
			appInfo = mPackageManager.getApplicationInfo( mPackageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A missing package becomes an unchecked exception, so callers never receive a null
			// path.
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		return appInfo.sourceDir;
	}
	
	// Returns a new random UUID on every call.
	public static String getUDID(){
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Get the Calling Thread Id.
	 * @return the Calling Thread ID
	 */
	public static int getTid() {
		int tid = 0;
		try {
			// Returns 0 if the call throws.
			tid = android.os.Process.myTid();
		}catch (Exception ex) {
			Log.e(BaseHelper.TAG, ex.getMessage());
		}
		return tid;
	}
	
	/**
	 * Get the device's language.
	 * @return Two-letter ISO 639-1 language code in lowercase or an empty string.
	 */
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
    public static boolean isExternalStorageAvailable() {
        return mExternalStorageAvailable;
    }
    
    public static boolean isExternalStorageWritable() {
        return mExternalStorageWriteable;
    }
	
	/**
	 * Returns the absolute path to the application specific files directory on external storage.
	 * @return An absolute path or an empty string.
	 */
	public static String getExternalFilesStoragePath() {
		
		String result = "";
		try {
			// getExternalFilesDir returns null when external storage is not available; that case
			// gives an empty string.
			final File dir = BaseHelper.getContext().getExternalFilesDir(null);
			if (dir != null) {
				result = dir.getAbsolutePath();
			}
		}catch(Exception ex) {
			result = "";
		}
		return result;
	}
	
	
	public static String getPicturesStoragePath() {
		final File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final File dir = new File(base.getAbsolutePath(), "/natgeowos/");
		
		// The result of mkdirs is not checked; whether the directory can be written decides the
		// result, and an empty string means it cannot.
		dir.mkdirs();
		String path = "";
		if (dir.canWrite()) {
			path = dir.getAbsolutePath();
		}
		return path;
	}
	
	public static String getInternalFilesStoragePath() {
		String result = "";
		
		try{
			final File dir = BaseHelper.getContext().getFilesDir();
			if (dir != null) {
				result = dir.getAbsolutePath();
			}
		}catch(Exception ex) {
			result = "";
		}
		
		// Fallback when getFilesDir failed: the path is built by hand, e.g. a data directory of
		// "/data" gives "/data/data/<package>/files".
		if (result.equals("")) {
			File dataDir = Environment.getDataDirectory();
			String dataStr = "/data";
			if (dataDir != null) {
				dataStr = dataDir.getAbsolutePath();
			}
			String pkg = BaseHelper.getActivity().getPackageName();
			result = dataStr + "/data/" + pkg + "/files";			
		}	
		return result;
	}
	
	
	public static int[] loadImageFromURL(String urlStr) {
		try {
			URL url = new URL(urlStr);
			url.openConnection();
			InputStream in = url.openConnection().getInputStream();
			Bitmap bm =  BitmapFactory.decodeStream(in);
			in.close();
			if (bm == null) return null;
			// Texture size is rounded up to the next power of two
			Integer texWidth = (int) Math.pow(2.0, Math.ceil( Math.log(bm.getWidth())/Math.log(2) ) );
			Integer texHeight = (int) Math.pow(2.0, Math.ceil( Math.log(bm.getHeight())/Math.log(2) ) );
			int w = bm.getWidth();
			int h = bm.getHeight();
			// A side of 1 pixel or less is rejected and returns null.
			if (w<=1 || h<=1) return null;
			// First four entries hold texture and image sizes, pixels follow
			int[] pixels = new int[texWidth * texHeight + 4];
			// Rows are written from offset 4 with stride texWidth, so for w = 300 and texWidth =
			// 512, row r starts at 4 + 512r and entries 300 to 511 of each row stay 0 as padding.
			bm.getPixels( pixels, 4, texWidth, 0, 0, w, h );
			pixels[0] = texWidth;
			pixels[1] = texHeight;
			pixels[2] = w;
			pixels[3] = h;
			return pixels;
		} catch (Exception e){
			Log.e(BaseHelper.TAG, e.toString());
		}  
		return null;
	}
	
	
	public static String getVersionName() {
		Activity activity = BaseHelper.getActivity();
		String versionName = "";
    	try {
			PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		     versionName= pinfo.versionName;
		} catch (Exception e) {
			Log.e(BaseHelper.TAG, e.toString());
			// A lookup failure returns this marker string instead of throwing.
			versionName = "0.0 Error";
		}
		return versionName;
	}
	
	
	public static void vibrate(int duration_ms) {
		
        Vibrator vi = (Vibrator)BaseHelper.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		vi.vibrate(duration_ms);
	}
	
	public static long getUptimeMillis() {
		// Counts milliseconds since boot, including time spent in deep sleep.
		return android.os.SystemClock.elapsedRealtime();
	}
	
	public static void addNotification(String title, String text, long millis, int notifId) {
		Intent i = new Intent(BaseHelper.getActivity().getPackageName()+".GameNotification");
		i.putExtra("NotifID", notifId);
		i.putExtra("NotifIcon", notification_icon);
		i.putExtra("NotifTitle", title);
		i.putExtra("NotifText", text);
		// The extras carry the fully qualified activity name, built from the package name.
		i.putExtra("GameActivity", BaseHelper.getActivity().getPackageName()+".GameActivity");
		// Request code notifId together with the action identifies the alarm. Setting it again
		// with the same id replaces the earlier alarm and its extras.
		PendingIntent p = PendingIntent.getService(BaseHelper.getContext(), 
				notifId, i, PendingIntent.FLAG_UPDATE_CURRENT);		
		// RTC_WAKEUP treats millis as wall-clock milliseconds since the epoch and wakes the device
		// when the alarm fires.
		alarmManager.set(AlarmManager.RTC_WAKEUP, millis, p);
		Log.i(BaseHelper.TAG, "Alarm is set with id " + notifId + " at " + millis);	
	}

	public static void removeNotification(int notifId) {
		Log.i(BaseHelper.TAG, "Cancelling note with id " + notifId);	
		// Removes both a notification already shown and its pending alarm; the PendingIntent is
		// matched by request code notifId plus the action from notificationMask.
		notificationManager.cancel(notifId);
        alarmManager.cancel(PendingIntent.getService(BaseHelper.getContext(), 
				notifId, notificationMask, 0));
        Log.i(BaseHelper.TAG, "Done!");
	}
	
	public static void openUrl(String url) {
		Activity activity = BaseHelper.getActivity();
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(browserIntent);
	}
	
	public static boolean checkInternetConnection() {
		Activity activity = BaseHelper.getActivity();
		boolean res = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null)
			{
				if (cm.getActiveNetworkInfo() != null)
				{
					// Only a network that is both available and connected counts; a missing
					// service, a missing network or an exception gives false.
					if (cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected())
					{
						res = true;
					}
				}
		
			}
		}catch (Exception ex) {
			res = false;
		}
		return res;
	}
	
	
	/**
	 * The dialog is built on the calling thread but created and shown on the UI thread. It cannot
	 * be cancelled, so only the button closes it and reports back.
	 */
	public static void showAlertDialog(String title, String message, String buttontitle) {
		final Activity activity = BaseHelper.getActivity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setNeutralButton(buttontitle, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				OsUtils.alertDialogResponse();
			}
		});
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					AlertDialog alert = builder.create();
					alert.setOwnerActivity(activity);
					alert.show();        
				}catch(Exception ex) {
					Log.e("mygame", ex.toString());
				}
			}
		});
	}
	

	public static void showAlertDialogQuestion(String title, String message, String yes, String no) {
		final Activity activity = BaseHelper.getActivity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The positive button reports 0 and the negative button reports 1.
				OsUtils.alertDialogQuestionResponse(0);
			}
		});
		builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				OsUtils.alertDialogQuestionResponse(1);
			}
		});
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					AlertDialog alert = builder.create();
					alert.setOwnerActivity(activity);
					alert.show();        
				}catch(Exception ex) {
					Log.e("mygame", ex.toString());
				}
			}
		});
	}
	

	public static String getCacheDirPath() {
		Activity activity = BaseHelper.getActivity();
		File file = activity.getCacheDir();
		return file.getPath();
	}
	
	public static String getDeviceModel() {
		String result = "";
		// This avoids repeating the maker: with a model that already starts with the manufacturer
		// name, the result is only the model plus product and hardware in parentheses.
		if (android.os.Build.MODEL.startsWith(android.os.Build.MANUFACTURER) ) {
			result = android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ", " + android.os.Build.HARDWARE + ")";
		}else {
			result= android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ", " + android.os.Build.HARDWARE + ")";
		}
		return result;
	}
	
	
	/**
	 * Returns the first account name that matches the email pattern, or an empty string if none
	 * does.
	 */
	public static String getPrimaryEmail() {
		String email= "";
    	Pattern email_pattern = Patterns.EMAIL_ADDRESS;
    	AccountManager manager = (AccountManager)BaseHelper.getActivity().getSystemService(Context.ACCOUNT_SERVICE);
    	Account[] accounts = manager.getAccounts();
    	for(Account account : accounts)
    	{
    		if(email_pattern.matcher(account.name).matches())
    		{
    			email = account.name;
    			break;
    		}
    	} 
		return email;
	}
	
	
	public static String getOpenUDID() {
		String udid ="";
		// Gives an empty string until the OpenUDID manager has finished initializing.
		if(!OpenUDID_manager.isInitialized()) {
			udid = "";
		}else {
			udid = OpenUDID_manager.getOpenUDID();
		}
		
		return udid;
	}
	
	public static boolean appIsInstalled(String packageName) {
		PackageManager pm = BaseHelper.getActivity().getPackageManager();
		boolean app_installed = false;
		try {
			// If the package is not found, the exception leaves app_installed false.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		return app_installed;
	}
	
	
	/**
	 * Empty: no update check is done.
	 */
	public static void checkUpdates() {
	}
	

	public static void quit() {

		// Goes through the view, so the renderer pauses before the activity finishes.
		BaseHelper.getView().quit();
	}
	
	
	 public static void updateExternalStorageState() {
	     String state = Environment.getExternalStorageState();
	     if (Environment.MEDIA_MOUNTED.equals(state)) {
	         // A mounted medium is both readable and writable; read-only mounts set only the
	         // availability flag.
	         mExternalStorageAvailable = mExternalStorageWriteable = true;
	     } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	         mExternalStorageAvailable = true;
	         mExternalStorageWriteable = false;
	     } else {
	         mExternalStorageAvailable = mExternalStorageWriteable = false;
	     }
	 }
	 
	 public static void startWatchingExternalStorage() {
	     mExternalStorageReceiver = new BroadcastReceiver() {
	         @Override
	         public void onReceive(Context context, Intent intent) {
	             updateExternalStorageState();
	         }
	     };
	     IntentFilter filter = new IntentFilter();
	     filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	     filter.addAction(Intent.ACTION_MEDIA_REMOVED);
	     // Media broadcasts carry a file: data URI, and a filter without a data scheme would not
	     // match them.
	     filter.addDataScheme("file");
	     BaseHelper.getActivity().registerReceiver(mExternalStorageReceiver, filter);
	     // The state is read once now, because the receiver only fires on later changes.
	     updateExternalStorageState();
	 }

	 public static void stopWatchingExternalStorage() {
	     // Must follow startWatchingExternalStorage; unregistering a receiver that was never
	     // registered throws.
	     BaseHelper.getActivity().unregisterReceiver(mExternalStorageReceiver);
	 } 
	
	//Native methods	
	public static native void alertDialogResponse();
	public static native void alertDialogQuestionResponse(int id);
	

	//Inner classes
	private static class Installation {
		/**
		 * Installation ID cached for the process after the first successful read.
		 */
		private static String sID = null;
		private static final String INSTALLATION = "INSTALLATION";

		/**
		 * Synchronized so concurrent first calls create and read the file only once. The file is
		 * located through BaseHelper's context.
		 */
		public synchronized static String id(Context context) {
			if (sID == null) {
				File installation = new File(BaseHelper.getContext().getFilesDir(),
						INSTALLATION);
				try {
					// The first run writes a new ID; later runs and later processes read back the
					// same value. Any I/O error becomes an unchecked exception.
					if (!installation.exists())
						writeInstallationFile(installation);
					sID = readInstallationFile(installation);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			return sID;
		}

		private static String readInstallationFile(File installation)
				throws IOException {
			RandomAccessFile f = new RandomAccessFile(installation, "r");
			// The whole file is read into memory; its length is cast to int.
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			f.close();
			return new String(bytes);
		}

		private static void writeInstallationFile(File installation)
				throws IOException {
			FileOutputStream out = new FileOutputStream(installation);
			// A random UUID string of 36 ASCII characters is stored as raw bytes.
			String id = UUID.randomUUID().toString();
			out.write(id.getBytes());
			out.close();
		}
	}
}
