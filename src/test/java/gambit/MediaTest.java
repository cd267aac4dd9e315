/*
 * Tests the media scanner and the asset video player, each after launching GameActivity. A test
 * content provider answers media-store calls so that a scan yields a known URI. Robolectric's
 * MediaPlayer and SurfaceView shadows let the video test fire surface, completion and error
 * callbacks by hand while it watches the video layer's visibility and GameVideo.isVideoPlayed.
 */
package gambit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.jallefen.wos.GameActivity;
import com.jallefen.wos.GameVideo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Media scans and asset videos, run from a launched GameActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /** Stands in for the device's media store: answers each scan with a content URI. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }

        /**
         * The remaining overrides are required by ContentProvider and return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void mediaScanOfSavedFile() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        // Registered under the media store's authority, so resolver calls aimed at the media store
        // reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        GambitMediaScanner.scanSingleMedia("/sdcard/Pictures/shot.png");
        // The completion arrives later, so Native.await polls for the line.
        assertEquals("Scaner complete! /sdcard/Pictures/shot.png uri: content://media/external/file/1",
                Native.await("MediaScaner", "Scaner complete!"));
    }

    @Test
    public void videoPlaysFromAssetAndHidesWhenDone() {
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Shadows are kept in creation order, so index 0 is the first video's player and index 1
        // the second's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every data source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        ViewGroup layer = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);

        GameVideo.playVideo("intro.mp4");
        // The main looper is idled so the work started by playVideo runs before the layer is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, layer.getVisibility());
        // Shown but not playing: playback waits for the surface.
        assertFalse(GameVideo.isVideoPlayed());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) layer.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // The shadow holder never creates a surface itself, so the callbacks are called to
            // simulate one.
            callback.surfaceCreated(holder);
        }
        assertTrue(GameVideo.isVideoPlayed());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Completion must hide the layer and clear the played flag.
        players.get(0).invokeCompletionListener();
        assertFalse(GameVideo.isVideoPlayed());
        assertEquals(View.INVISIBLE, layer.getVisibility());
        // Hidden, the view loses its surface; the next video waits for a new one.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }

        GameVideo.playVideo("intro.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GameVideo.isVideoPlayed());
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        // An error, here what 1 and extra 0, ends playback the same way as completion.
        players.get(1).invokeErrorListener(1, 0);
        assertFalse(GameVideo.isVideoPlayed());
        assertEquals(View.INVISIBLE, layer.getVisibility());

        // An asset name with no file behind it never plays and leaves the layer hidden.
        GameVideo.playVideo("missing.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GameVideo.isVideoPlayed());
        assertEquals(View.INVISIBLE, layer.getVisibility());
    }
}
