/*
 * Declares the native entry points that the Java side calls into the game for lifecycle,
 * rendering, surface size, the back key, touch input and accelerometer readings.
 */
package gambit;

public class GameHooks {
	
	// Native methods
	public static native void pause();
    public static native void resume();
	public static native void destroy();
    public static native void render();
    public static native void back();    
	public static native void createSurface(int w, int h); 
	public static native void changeSurface(int w, int h); 
	
	public static native void input(int type, int id[], float x[], float y[], long timestamp);
	public static native void accel(float x, float y, float z);
}
