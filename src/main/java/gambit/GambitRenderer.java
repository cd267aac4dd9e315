/*
 * Drives the native game from the renderer callbacks. Surface creation and size changes are passed
 * to GameHooks, and while not paused each frame sleeps as needed to cap the frame rate before
 * rendering.
 */
package gambit;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GambitRenderer implements GLSurfaceView.Renderer
{
	private boolean paused = false;
	private int screenWidth;
	private int screenHeight;

	private static final long TARGET_FPS = 30;
	private static long target_dt_ms = 1000 / TARGET_FPS;

	private long last_ms;

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// Uses the size given to setScreenWidthAndHeight, which is 0 by 0 if that was not called
		// first.
		GameHooks.createSurface(screenWidth, screenHeight);
		
		last_ms = System.currentTimeMillis();
	}
	
	public void setScreenWidthAndHeight(int w, int h)
	{
		screenWidth = w;
		screenHeight = h;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		GameHooks.changeSurface(w, h);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		if (!paused)
		{
			long now_ms = System.currentTimeMillis();
			long dt_ms = now_ms - last_ms;
			// At 30 FPS the target is 1000/30 = 33 ms, so a frame arriving 20 ms after the last
			// one sleeps 13 ms. last_ms is taken after the sleep, so render time counts toward the
			// next frame.
			if (dt_ms < target_dt_ms) 
			{
				// sleep a few ms
				try
				{
					long sleep_ms = target_dt_ms - dt_ms;
					Thread.sleep(sleep_ms);
				}
				catch (Exception e) {}
			}
			last_ms = System.currentTimeMillis();

			GameHooks.render();
		}
	}

	public void pauseRenderer(boolean p)
	{
		paused = p;
	}

	public static void setTargetFPS(int FPS)
	{
		target_dt_ms = (long) (1000.0/FPS);
	}
}
