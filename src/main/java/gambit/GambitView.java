/*
 * Wraps a GLSurfaceView so that lifecycle, back, quit and touch events reach the native game
 * through GameHooks, each posted with queueEvent so native code runs on the renderer thread and
 * not the UI thread. Touch data is copied out of the MotionEvent into final arrays and locals
 * before posting, because the event object is reused by Android after dispatch. setGambitRenderer
 * must be called before the view gets a size or quit is called, since onSizeChanged and quit both
 * dereference mRenderer.
 */
package gambit;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class GambitView extends GLSurfaceView {
	
    private static final boolean debug = false;
    /**
     * Set in initView to the most recently constructed view.
     */
    private static GambitView mainView;
    /**
     * Event type codes passed as the first argument of GameHooks.input; pointer-up events are
     * reported with INPUT_ENDED, the same as a primary up.
     */
    private static final int INPUT_BEGAN = 0;
    private static final int INPUT_MOVED = 1;
    private static final int INPUT_ENDED = 3;
    private static final int INPUT_CANCELLED = 4;
    
    /**
     * Null until setGambitRenderer is called.
     */
    private GambitRenderer mRenderer;

    public GambitView(Context context) {
        super(context);
        initView();
    }

    public GambitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setGambitRenderer(GambitRenderer renderer) {
        mRenderer = renderer;
        // GLSurfaceView accepts setRenderer only once per view, so this method can be called only
        // once per instance.
        setRenderer(mRenderer);
    }

    protected void initView() {
        // Lets the view take focus when touched.
        setFocusableInTouchMode(true);
        mainView = this;
    }

    @Override
    public void onPause() {
        // The native pause is queued before super.onPause suspends the renderer thread that will
        // run it.
        queueEvent(new Runnable() {
            @Override
            public void run() {
    			GameHooks.pause();
            }
        });
        super.onPause();
    }

    @Override
    public void onResume() {
        // The renderer thread is resumed first so the queued native resume can run on it.
        super.onResume();       

        queueEvent(new Runnable() {
            @Override
            public void run() {
    			GameHooks.resume();
            }
        });        
    }
    
    public void onBack() {
    	
        queueEvent(new Runnable() {
            @Override
            public void run() {
    			GameHooks.back();
            }
        });
    }

    public void quit() {  	
    	
    	// The renderer is paused on the calling thread right away; finish runs later on the GL
    	// thread, after events already queued.
    	mRenderer.pauseRenderer(true);

        queueEvent(new Runnable() {
            @Override
            public void run() {
            	BaseHelper.getActivity().finish();
            }
        });        
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Every pointer in the event is snapshotted so move and cancel can report all of them in
        // one native call.
        int pointerNumber = event.getPointerCount();

        final int[] ids = new int[pointerNumber];
        final float[] xs = new float[pointerNumber];
        final float[] ys = new float[pointerNumber];

        for (int i = 0; i < pointerNumber; i++) {
            ids[i] = event.getPointerId(i);
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);    	  
        }

        // Masking removes the pointer index bits, so a multi-touch action such as 0x0106 matches
        // ACTION_POINTER_UP (6).
        switch (event.getAction()&MotionEvent.ACTION_MASK) {

        case MotionEvent.ACTION_DOWN: {
            // ACTION_DOWN and ACTION_UP only involve one pointer, which is at index 0.
            final int id = event.getPointerId(0);
            final float x = xs[0];
            final float y = ys[0];

            queueEvent(new Runnable() {
                @Override
                public void run() {
                    handleActionDown(id, x, y);
                }
            });
            if (debug) dumpEvent(event);
            break;  
    	  }

        case MotionEvent.ACTION_UP: {
            final int id = event.getPointerId(0);
            final float x = xs[0];
            final float y = ys[0];
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    handleActionUp(id, x, y);
                }
            });
            if (debug) dumpEvent(event);
            break;
    	  }

        // Cancel reports every pointer still down in one call.
        case MotionEvent.ACTION_CANCEL: {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    handleActionCancel(ids, xs, ys);
                }
            });
            if (debug) dumpEvent(event);
            break;
    	  }

        // Moves are not dumped, even in debug mode.
        case MotionEvent.ACTION_MOVE: {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    handleActionMove(ids, xs, ys);
                }
            });
            break;
    	  }
    	  
        case MotionEvent.ACTION_POINTER_UP:
            // Shifting by ACTION_POINTER_ID_SHIFT (8) gives the pointer index, not the id: for
            // action 0x0106 this is 1, and getPointerId then maps index 1 to its stable id.
            final int upPId = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            final int id = event.getPointerId(upPId);
            final float x = event.getX(upPId);	
            final float y = event.getY(upPId);	
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    handleActionUp(id, x, y);
                }
            });            
            if (debug) dumpEvent(event);
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            // Same index extraction as in the pointer-up case; a second finger going down is
            // reported as INPUT_BEGAN.
            final int downPId = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            final int idd = event.getPointerId(downPId);
            final float	xx = event.getX(downPId);	
            final float	yy = event.getY(downPId);	            
            queueEvent(new Runnable() {
                @Override
                public void run() {
                	handleActionDown(idd, xx, yy);
                }
            });            
            if (debug) dumpEvent(event);
            break;
    	    
        }
        // Every event is consumed; otherwise later events of the gesture would not be delivered to
        // this view.
        return true;
    }
    
    private void handleActionDown(int id, float x, float y) {
        // Milliseconds from the monotonic nanosecond clock, truncated: 1,500,000 ns becomes 1 ms.
        long timestamp = (long) (System.nanoTime()/1000000.0);
        GameHooks.input(INPUT_BEGAN, new int[] {id}, new float[] {x}, new float[] {y}, timestamp);
    }
    
    private void handleActionUp(int id, float x, float y) {
        long timestamp = (long) (System.nanoTime()/1000000.0);
        GameHooks.input(INPUT_ENDED, new int[] {id}, new float[] {x}, new float[] {y}, timestamp);
    }
    
    private void handleActionCancel(int[] id, float[] x, float[] y) {
        long timestamp = (long) (System.nanoTime()/1000000.0);
        GameHooks.input(INPUT_CANCELLED, id, x, y, timestamp);
    }
    
    private void handleActionMove(int[] id, float[] x, float[] y) {
        long timestamp = (long) (System.nanoTime()/1000000.0);
        GameHooks.input(INPUT_MOVED, id, x, y, timestamp);
    }    
    
    /**
     * Empty: key presses are not passed to native code.
     */
    public void handleKeyDown(int keyCode) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	// The new pixel size goes to the renderer; the old size is ignored.
    	mRenderer.setScreenWidthAndHeight(w, h);
    }

    // Show an event in the LogCat view, for debugging
    private void dumpEvent(MotionEvent event) {
       // Labels indexed by the masked action code, covering codes 0 to 9.
       String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" , "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
       StringBuilder sb = new StringBuilder();
       int action = event.getAction();
       int actionCode = action & MotionEvent.ACTION_MASK;
       sb.append("event ACTION_" ).append(names[actionCode]);
       if (actionCode == MotionEvent.ACTION_POINTER_DOWN || actionCode == MotionEvent.ACTION_POINTER_UP) {
          // Shows the pointer index for pointer-down and pointer-up actions.
          sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
          sb.append(")" );
       }
       sb.append("[" );
       for (int i = 0; i < event.getPointerCount(); i++) {
          sb.append("#" ).append(i);
          sb.append("(pid " ).append(event.getPointerId(i));
          sb.append( ")=" ).append((int) event.getX(i));
          sb.append( "," ).append((int) event.getY(i));
          if (i + 1 < event.getPointerCount())
             sb.append(";" );
          }
       sb.append( "]" );
       // Written to LogCat under the shared BaseHelper tag.
       Log.d(BaseHelper.TAG, sb.toString());
    }    
    
    //Static Native Methods
    public static native void input(int type, int id[], float x[], float y[], long timestamp);
}
