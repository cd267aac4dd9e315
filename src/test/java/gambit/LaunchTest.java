/*
 * Launches GameActivity once and checks the view tree it builds, and that BaseHelper holds its
 * view and activity. It also checks that resuming and pausing reach native code and add and remove
 * both the sensor listener and the media-removed receiver.
 */
package gambit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jallefen.wos.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The launcher starts the game and follows its lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launch() throws Exception {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        // The single child of the content frame is the layout from createView: game view at index
        // 0, video layer at 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(BaseHelper.getView(), root.getChildAt(0));
        assertSame(activity, BaseHelper.getActivity());
        assertNotNull(Native.renderer());
        assertTrue(root.getChildAt(1) instanceof FrameLayout);
        // The video layer stays invisible until a video plays.
        assertEquals(View.INVISIBLE, root.getChildAt(1).getVisibility());
        assertTrue(Native.calls().contains("resume()"));
        assertFalse(OsUtils.getOpenUDID().isEmpty());

        ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
        assertTrue(sensors.hasListener(activity.mSensorListener));
        assertEquals(1, watchers(activity));

        // Pausing and stopping must send pause() and release both the sensor listener and the
        // receiver.
        controller.pause().stop();
        assertTrue(Native.calls().contains("pause()"));
        assertFalse(sensors.hasListener(activity.mSensorListener));
        assertEquals(0, watchers(activity));
    }

    /**
     * Counts receivers on the application whose filter includes ACTION_MEDIA_REMOVED: 1 while
     * resumed, 0 after stop.
     */
    private static long watchers(GameActivity activity) {
        return shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(Intent.ACTION_MEDIA_REMOVED)).count();
    }
}
