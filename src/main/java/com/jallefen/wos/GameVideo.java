/*
 * Plays a video asset on a SurfaceView placed behind the other children of the given layout,
 * letterboxed to keep its aspect ratio. playVideo stores the requested path under the instance
 * lock and posts work to the UI thread, which drops any current player, calls the activity's
 * showVideo, and plays at once if a surface exists. Otherwise surfaceCreated picks up the stored
 * path later. Completion, error and surface destruction each release the player and asset
 * descriptor, and releasing calls the activity's hideVideo. Every callback must run on the main
 * thread, and the static methods act on the most recently constructed object.
 */
package com.jallefen.wos;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import gambit.BaseHelper;

import java.io.IOException;

public class GameVideo implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    
    private SurfaceView view = null;
    private MediaPlayer media_player = null;
    private AssetFileDescriptor asset_fd = null;
    private AssetManager asset_manager = null;
    private String request_play_path = null;
    private GameActivity activity = null;
    private FrameLayout layout = null;
    private Rect screen = null;
    private boolean surface_created = false;

    /**
     * Set by the constructor, so the last object built wins; the static methods do nothing while
     * it is null.
     */
    static private GameVideo instance = null;
   
    // Exits the process when called off the UI thread
    private void checkLoop() {
        // myLooper() is null on a thread that has no looper, so that case counts as off the UI
        // thread too.
        if ( Looper.myLooper() == null || Looper.getMainLooper() != Looper.myLooper() ) {
            Log.v(BaseHelper.TAG, "Is not UI thread");
            System.exit(100);
        }
    }

    public GameVideo(GameActivity _activity, FrameLayout _layout, AssetManager _asset_manager ) {
        layout = _layout;
        activity = _activity;
        view = new SurfaceView( activity.getApplication() );
        layout.addView(view, 0);
        view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        view.getHolder().addCallback(this);
        asset_manager = _asset_manager;
        instance = this;
        // Starts hidden until a video is requested.
        hide();
    }
    
    public void show() {
        layout.setVisibility(View.VISIBLE);
        view.setVisibility(View.VISIBLE);
        Log.v(BaseHelper.TAG, "show video");
    }
    
    public void hide() {
        layout.setVisibility(View.INVISIBLE);
        view.setVisibility(View.INVISIBLE);
        Log.v(BaseHelper.TAG, "hide video");
    }
    
    static public boolean isVideoPlayed() {
        // True from player creation in _playVideo until release, including while prepare() is
        // still running.
        return (instance != null && instance.media_player != null);
    }
    
    static public void playVideo(final String path) { 
        if ( instance == null || instance.view == null )
            return;
        
        synchronized (instance) {
            instance.request_play_path = path;
        }
        instance.activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Log.v(BaseHelper.TAG, "playVideo run");
                instance.checkLoop();
                // Null here means an earlier _playVideo already took this request, so nothing is
                // restarted.
                if ( instance.request_play_path != null ) {
                    instance._releaseVideo();
                    instance.activity.showVideo();
                    // Without a surface the path stays stored for surfaceCreated.
                    if ( instance.surface_created )
                        instance._playVideo();
                }
            }
        });
       
    }
    
    public void stop() {
            _releaseVideo();
    }
    
    private void _releaseVideo() {
        // The descriptor is closed only when a player exists; _playVideo creates the player before
        // opening the descriptor.
        if ( media_player != null ) {
            media_player.release();
            media_player = null;
            activity.hideVideo();
            
            try {
                if ( asset_fd != null ) {
                    asset_fd.close();
                    asset_fd = null;
                }
            } catch (IOException e) {
                Log.v(BaseHelper.TAG, "Close afd exception: " + e.toString());
            }
        }
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        checkLoop();
        // Ignores callbacks from a player that has already been replaced.
        if ( media_player == mp )
            _releaseVideo();
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        checkLoop();
        Log.v(BaseHelper.TAG, "Media player error (what: " +what+ ", extra: "+extra+")");
        if ( media_player == mp )
            _releaseVideo();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
    private void _playVideo() {
        if ( request_play_path != null ) {
            String path;
            // Cleared before the attempt, so a failing path is not retried on the next
            // surfaceCreated. Taken and cleared together, so a path stored meanwhile is not lost.
            synchronized (this) {
                path = request_play_path;
                request_play_path = null;
            }
            try {
                media_player = new MediaPlayer();
                asset_fd = asset_manager.openFd(path);
                media_player.setDataSource( asset_fd.getFileDescriptor(), asset_fd.getStartOffset(), asset_fd.getLength() );
                media_player.setDisplay(view.getHolder());
                // prepare() is synchronous and blocks the UI thread until the asset is ready.
                media_player.prepare();
                media_player.setOnCompletionListener(this);
                media_player.setOnErrorListener(this);
                media_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                layout.setPadding(0,0,0,0);
                
                // The first surface frame is cached, so later changes to the surface size are not
                // picked up.
                if ( screen == null ) {
                    screen = new Rect( view.getHolder().getSurfaceFrame() );
                }
                
                float vw = media_player.getVideoWidth();
                float vh = media_player.getVideoHeight();
                float sw = screen.width();
                float sh = screen.height();
                
                // Fit the video into the screen keeping its aspect ratio
                float scale = Math.min(sw/vw, sh/vh);
                
                // Example: a 640x480 video on a 1280x800 screen gives scale min(2.0, 1.667) =
                // 1.667, so 1066x800.
                int w = (int)(vw*scale);
                int h = (int)(vh*scale);
                
                Log.v(
                    BaseHelper.TAG, 
                    "Scale: " + scale + 
                    " " + w + "x" + h +
                    " " + vw +"x"+vh +
                    " " + sw+"x"+sh 
                );
                
                // The float difference is cast to int before halving: (1280-1066)/2 = 107 on each
                // side, and 0 vertically.
                int woffset = (int)(sw - w)/2;
                int hoffset = (int)(sh - h)/2;
                // Padding narrows the area the SurfaceView gets, which centres it inside the
                // layout.
                layout.setPadding(woffset, hoffset, woffset, hoffset);
                
                media_player.start();
            } catch ( Exception e ) {
                Log.v(BaseHelper.TAG, "Play video exception: " + e.toString());
                _releaseVideo();
            }
        }
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        checkLoop();
        surface_created = true;
        _playVideo();
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        checkLoop();
        // The player cannot render without a surface; the next video waits for a new one.
        surface_created = false;
        _releaseVideo();
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Size changes are ignored because the scaling uses the cached screen.
        checkLoop();
    }
}
