/*
 * Launches GameActivity before each test and then exercises the OsUtils, GambitView,
 * GambitRenderer, DisplayNotification and dialog paths through Robolectric shadows. Results are
 * read either from gambit_game lines through Native, which first drains the GL queue, or from the
 * shadows of the system services involved. Tasks posted to the main looper, such as dialogs and
 * broadcasts, run only when a test idles it.
 */
package gambit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.Surface;

import com.jallefen.wos.GameActivity;
import com.jallefen.wos.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The platform jobs, each run from a launched GameActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private ActivityController<GameActivity> controller;
    private GameActivity activity;

    @Before
    public void launch() {
        // setup leaves the activity resumed, so its sensor listener and media receiver are
        // registered when each test starts.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void framesReachNativeUntilPaused() throws Exception {
        GambitRenderer renderer = Native.renderer();
        GambitView view = BaseHelper.getView();
        // The GL callbacks are called directly with null arguments. createSurface must report the
        // view's own size, while changeSurface reports the width and height passed.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
        // The target rate is set high before drawing; the test expects the first frame to render.
        GambitRenderer.setTargetFPS(1000);
        renderer.onDrawFrame(null);
        // Once paused, a frame draws nothing, so exactly one render() is logged.
        renderer.pauseRenderer(true);
        renderer.onDrawFrame(null);
        List<String> calls = Native.calls();
        assertTrue(calls.contains("createSurface(" + view.getWidth() + ", " + view.getHeight() + ")"));
        assertTrue(calls.contains("changeSurface(640, 480)"));
        assertEquals(1, Collections.frequency(calls, "render()"));
    }

    private static MotionEvent touch(int action, int... idsAndCoords) {
        // idsAndCoords holds one (id, x, y) triple per pointer: six values give two pointers, for
        // example ids 0 and 5.
        int count = idsAndCoords.length / 3;
        PointerProperties[] properties = new PointerProperties[count];
        PointerCoords[] coords = new PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = idsAndCoords[3 * i];
            coords[i] = new PointerCoords();
            coords[i].x = idsAndCoords[3 * i + 1];
            coords[i].y = idsAndCoords[3 * i + 2];
        }
        // The arguments after the coordinates are meta state, button state, x and y precision,
        // device id, edge flags, source and flags, all 0 except the two precisions of 1.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachNativeWithTypesIdsAndCoordinates() throws Exception {
        GambitView view = BaseHelper.getView();
        // Puts pointer index 1 in the action, so POINTER_DOWN and POINTER_UP name the second
        // pointer, id 5.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 20));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 0, 10, 20, 5, 30, 40));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 11, 21, 5, 31, 41));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 0, 11, 21, 5, 31, 41));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 12, 22));
        view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 13, 23));
        // Action types map to 0 for a press, 1 for a move, 3 for a release and 4 for cancel.
        // Presses and releases carry only the acting pointer, while a move carries all of them,
        // for example [0,5], [11,31], [21,41].
        String[] expected = { "input(0, [0], [10], [20]", "input(0, [5], [30], [40]",
                "input(1, [0,5], [11,31], [21,41]", "input(3, [5], [31], [41]",
                "input(3, [0], [12], [22]", "input(4, [0], [13], [23]" };
        List<String> calls = Native.calls();
        // Keeps only the input lines, dropping others such as resume().
        calls.removeIf(line -> !line.startsWith("input("));
        assertEquals(expected.length, calls.size());
        for (int i = 0; i < expected.length; i++) {
            // Only the start of each line is compared; the text after the y list is not checked.
            assertTrue(calls.get(i), calls.get(i).startsWith(expected[i] + ", "));
        }
    }

    @Test
    public void backGoesToNativeAndQuitFinishes() throws Exception {
        // Back is passed to native code and does not finish the activity.
        activity.onBackPressed();
        assertTrue(Native.calls().contains("back()"));
        assertFalse(activity.isFinishing());

        OsUtils.quit();
        Native.calls();
        assertTrue(activity.isFinishing());
        // After quit, frames no longer reach native code.
        Native.renderer().onDrawFrame(null);
        assertFalse(Native.calls().contains("render()"));
    }

    @Test
    public void tiltIsKeptWhileResumedAndRotationRead() {
        ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // While resumed, readings reach the activity's listener.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 3}).build());
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[] {7, 8, 9}).build());
        // Pausing unregisters the listener, so the later 4, 5, 6 reading is ignored; the gyroscope
        // reading also leaves x, y and z at 1, 2, 3.
        controller.pause();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {4, 5, 6}).build());
        GambitActivity.SensorListener tilt = activity.mSensorListener;
        assertArrayEquals(new float[] {1, 2, 3}, new float[] {tilt.x, tilt.y, tilt.z}, 0);

        assertEquals(Surface.ROTATION_0, activity.getRotation());
        // getRotation follows the default display's rotation.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(Surface.ROTATION_90, activity.getRotation());
    }

    @Test
    public void deviceAndAppFacts() throws Exception {
        assertFalse(OsUtils.getAPKPath().isEmpty());
        // getUDID returns a different value on each call, while getOpenUDID keeps its value across
        // a sync.
        assertNotEquals(OsUtils.getUDID(), OsUtils.getUDID());
        assertEquals(android.os.Process.myTid(), OsUtils.getTid());
        assertEquals("en", OsUtils.getLanguage());
        assertEquals("1.0", OsUtils.getVersionName());
        assertEquals(activity.getCacheDir().getPath(), OsUtils.getCacheDirPath());
        assertTrue(OsUtils.getUptimeMillis() >= 0);
        String udid = OsUtils.getOpenUDID();
        org.OpenUDID.OpenUDID_manager.sync(activity);
        assertEquals(udid, OsUtils.getOpenUDID());

        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 1");
        ShadowBuild.setProduct("p1");
        ShadowBuild.setHardware("hw");
        // The model reads as manufacturer, model, then product and hardware in brackets. When the
        // model already begins with the manufacturer, as in 'Acme Phone 1', the name is not
        // doubled.
        assertEquals("Acme Phone 1 (p1, hw)", OsUtils.getDeviceModel());
        ShadowBuild.setModel("Acme Phone 1");
        assertEquals("Acme Phone 1 (p1, hw)", OsUtils.getDeviceModel());

        assertEquals("", OsUtils.getPrimaryEmail());
        AccountManager accounts = AccountManager.get(activity);
        shadowOf(accounts).addAccount(new Account("player", "com.example"));
        shadowOf(accounts).addAccount(new Account("player@example.com", "com.google"));
        // With no accounts the email is empty; of the two added accounts, only the com.google
        // one's name is returned.
        assertEquals("player@example.com", OsUtils.getPrimaryEmail());

        assertTrue(OsUtils.appIsInstalled(activity.getPackageName()));
        assertFalse(OsUtils.appIsInstalled("com.example.absent"));

        // The default active network counts as connected; a disconnected network, or none at all,
        // counts as not connected.
        assertTrue(OsUtils.checkInternetConnection());
        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        assertFalse(OsUtils.checkInternetConnection());
        shadowOf(network).setActiveNetworkInfo(null);
        assertFalse(OsUtils.checkInternetConnection());
    }

    @Test
    public void storagePathsAndMediaBroadcasts() {
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), OsUtils.getExternalFilesStoragePath());
        // Pictures go into a natgeowos folder under the standard Pictures directory.
        assertTrue(OsUtils.getPicturesStoragePath().endsWith(Environment.DIRECTORY_PICTURES + "/natgeowos"));
        assertEquals(activity.getFilesDir().getAbsolutePath(), OsUtils.getInternalFilesStoragePath());

        String[] states = { Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_REMOVED };
        // Each row is {available, writable} for the state at the same index: mounted gives both,
        // read-only gives only available, and removed gives neither.
        boolean[][] flags = { {true, true}, {true, false}, {false, false} };
        for (int i = 0; i < states.length; i++) {
            ShadowEnvironment.setExternalStorageState(states[i]);
            // The first two states are announced as mounted and the last as removed, and the flags
            // are read once idle has delivered the broadcast.
            activity.sendBroadcast(new Intent(i < 2 ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///sdcard")));
            idle();
            assertArrayEquals(states[i], flags[i], new boolean[] {OsUtils.isExternalStorageAvailable(), OsUtils.isExternalStorageWritable()});
        }
    }

    private static String png(int width, int height, int x, int y, int argb) throws Exception {
        // Writes a transparent image of the given size with one pixel set, returning its file URI.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(x, y, argb);
        File file = File.createTempFile("image", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file.toURI().toString();
    }

    @Test
    public void imageFromUrlFillsPowerOfTwoTexture() throws Exception {
        int[] texture = OsUtils.loadImageFromURL(png(3, 5, 1, 2, 0xff112233));
        // A 3 by 5 image becomes a 4 by 8 texture. The result is a header of texture width,
        // texture height, image width and image height, followed by 32 pixels row by row.
        assertEquals(4 + 4 * 8, texture.length);
        assertArrayEquals(new int[] {4, 8, 3, 5}, java.util.Arrays.copyOf(texture, 4));
        // Pixel (1, 2) lands at 4 + 2 * 4 + 1 = 13, and the padding column x = 3 of that row stays
        // 0.
        assertEquals(0xff112233, texture[4 + 2 * 4 + 1]);
        assertEquals(0, texture[4 + 2 * 4 + 3]);

        // A 1 by 5 image gives null, as does a file that is not an image once the shadow decoder
        // is set to refuse invalid data.
        assertNull(OsUtils.loadImageFromURL(png(1, 5, 0, 0, 0xff000000)));
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File bad = File.createTempFile("bad", ".png");
        bad.deleteOnExit();
        Files.write(bad.toPath(), "not an image".getBytes());
        assertNull(OsUtils.loadImageFromURL(bad.toURI().toString()));
    }

    @Test
    public void urlOpensInBrowserAndVibrates() {
        OsUtils.openUrl("http://example.com/page");
        // openUrl starts an ACTION_VIEW intent for the given address.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://example.com/page"), browser.getData());

        OsUtils.vibrate(200);
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }

    /** Starts the service that the alarm's intent names, as the alarm would. */
    private ServiceController<DisplayNotification> fire(Intent intent) {
        // Checks that the intent resolves to DisplayNotification, then creates the service with a
        // copy of it and calls onStartCommand with flags 0 and start id 1.
        assertEquals(DisplayNotification.class.getName(),
                activity.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        return Robolectric.buildService(DisplayNotification.class, new Intent(intent)).create().startCommand(0, 1);
    }

    @Test
    public void notificationAlarmPostsAndIsRemoved() {
        // Both notifications use id 7, and the later one replaces the earlier: the next alarm is
        // at 5000, not 4000, and carries 'Title'.
        OsUtils.addNotification("Old title", "Old text", 4000L, 7);
        OsUtils.addNotification("Title", "Text", 5000L, 7);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm wakes the device at the given wall-clock time in milliseconds.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(5000L, alarm.triggerAtTime);

        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Title", intent.getStringExtra("NotifTitle"));
        ServiceController<DisplayNotification> service = fire(intent);
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        Notification notification = notifications.getNotification(7);
        // The icon is the one GameActivity set on OsUtils in onCreate.
        assertEquals(R.drawable.notification_icon, notification.icon);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the notification opens GameActivity with its id as NotifID, and the service
        // stops itself after posting.
        assertEquals(7, open.getIntExtra("NotifID", 0));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The id comes from the intent: firing with NotifID 9 posts notification 9.
        fire(new Intent(intent).putExtra("NotifID", 9));
        assertEquals(9, shadowOf(notifications.getNotification(9).contentIntent).getSavedIntent().getIntExtra("NotifID", 0));

        // Removing id 7 clears its notification and cancels the alarm; notification 9 stays.
        OsUtils.removeNotification(7);
        assertNull(notifications.getNotification(7));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // When the GameActivity extra names a class that does not exist, nothing is posted, so the
        // count stays at 1. The service still stops itself.
        intent.putExtra("NotifID", 8).putExtra("GameActivity", "com.jallefen.wos.Missing");
        service = fire(intent);
        assertEquals(1, notifications.size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private static void click(int button) {
        // Idling before the click lets the dialog appear, and idling after it lets the answer go
        // out.
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void dialogButtonsAnswerNative() {
        OsUtils.showAlertDialog("Title", "Message", "OK");
        click(DialogInterface.BUTTON_NEUTRAL);
        OsUtils.showAlertDialogQuestion("Title", "Question", "Yes", "No");
        click(DialogInterface.BUTTON_POSITIVE);
        OsUtils.showAlertDialogQuestion("Title", "Question", "Yes", "No");
        click(DialogInterface.BUTTON_NEGATIVE);
        // Neutral answers alertDialogResponse(), positive answers 0 and negative answers 1; the
        // sublist skips the first line, which is logged at launch.
        assertEquals(java.util.Arrays.asList("alertDialogResponse()", "alertDialogQuestionResponse(0)",
                "alertDialogQuestionResponse(1)"), Native.logs("gambit_game").subList(1, 4));
    }
}
