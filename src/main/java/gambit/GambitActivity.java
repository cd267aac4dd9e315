/*
 * Hosts the game. onCreate publishes the activity, its context and the game view through
 * BaseHelper, syncs the OpenUDID identifier and creates the media scanner. The lifecycle methods
 * start and stop watching external storage, accelerometer updates and the view's paused state.
 * Back presses go to the view, and destroying the activity ends the whole process.
 */
package gambit;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;

import org.OpenUDID.OpenUDID_manager;

public class GambitActivity extends Activity 
{
    protected static GambitView view;   
    /**
     * Keeps the latest accelerometer reading in public fields for polling. They only update
     * between onResume and onPause.
     */
    public SensorListener mSensorListener = new SensorListener();
    private SensorManager mSensorManager;
    private static GambitMediaScanner	mediaScaner;
    
    public class SensorListener implements SensorEventListener 
    {
        public float x, y, z;
        
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
        @Override
        public void onSensorChanged(SensorEvent event) 
        {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) 
            {
                x = event.values[0];
                y = event.values[1];
                z = event.values[2];
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle icicle) 
    {
      // set base helper first
      BaseHelper.setActivity(this);
      BaseHelper.setContext(this);
      
      // super runs after BaseHelper is filled, so code reached during creation already sees this
      // activity.
      super.onCreate(icicle);
      
      // set unique ID identifier
      try
      {
          OpenUDID_manager.sync(this);
      }
      catch (SecurityException ex)
      {
	  	Log.e(BaseHelper.TAG, "Security exception: " + ex);
      }
      
      mSensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
      // The constructor records this scanner as the instance whose context scanSingleMedia copies.
      // Scans do nothing until this line has run.
      mediaScaner = new GambitMediaScanner(this);
      
      createView();
      
      // register the game surface globally
      BaseHelper.setView( view );
    }
    
    /**
     * Overridable: whatever this assigns to view is what onCreate then registers in BaseHelper.
     */
    protected void createView()
    {
        view = new GambitView(this);
        setContentView(view);
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
      	
      	//------------------------------------
      	// Start watching for external storage
      	//------------------------------------
      	OsUtils.startWatchingExternalStorage();
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
      	
      	//------------------------------------------
      	// Stop watching for external storage change
      	//------------------------------------------
      	OsUtils.stopWatchingExternalStorage();
    }
    
    @Override
    protected void onPause() 
    {
        super.onPause();
        mSensorManager.unregisterListener(mSensorListener);
        view.onPause();
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        view.onResume();
    }
    
    @Override
    public void onBackPressed()
    {
    	// super is not called, so the default back handling does not close the activity; the view
    	// decides what happens.
    	view.onBack();
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Ends the process after destruction, which discards all static state, including
    	// BaseHelper's fields.
    	android.os.Process.killProcess(android.os.Process.myPid());
    }
    public int getRotation()
    {
        Display display = getWindowManager().getDefaultDisplay();
        return display.getRotation();
    }
}
