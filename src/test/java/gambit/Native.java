package gambit;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/**
 * Test helper: reads what reached the native stand-in, and other log lines.
 */
final class Native {
    /** The messages logged under a tag, oldest first. */
    static List<String> logs(String tag) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Lets the GL thread run all it has been given so far, then returns the stand-in's lines. */
    static List<String> calls() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        BaseHelper.getView().queueEvent(done::countDown);
        assertTrue(done.await(10, SECONDS));
        return logs("gambit_game");
    }

    /** For results that other threads hand on: runs the main looper and the GL queue until done. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            calls();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for a line under tag that starts with prefix, and returns it. */
    static String await(String tag, String prefix) throws InterruptedException {
        until(() -> find(tag, prefix) != null);
        return find(tag, prefix);
    }

    private static String find(String tag, String prefix) {
        for (String line : logs(tag)) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    /** The renderer that the view hands the GL host. */
    static GambitRenderer renderer() throws ReflectiveOperationException {
        java.lang.reflect.Field field = GambitView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        return (GambitRenderer) field.get(BaseHelper.getView());
    }
}
