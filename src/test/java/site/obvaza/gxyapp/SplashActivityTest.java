/*
 * Covers the splash screen reached through the manifest's launcher intent, and holds the static
 * helpers the other test classes import. Robolectric's main looper runs on a paused clock:
 * `idleUntil` moves it to a time measured from `launchedAt` for timed behaviour, while `waitFor`
 * sleeps in real time so work on other threads can finish and post back. The tests rely on
 * `SplashActivity.instance` pointing at the splash that was launched last.
 */
package site.obvaza.gxyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** The main looper's clock when the last launch() began. */
    static long launchedAt;

    /** Starts the manifest's launcher activity, as a device does. */
    static Activity launch() throws Exception {
        // Taken before setup, so every offset passed to `idleUntil` counts from the start of the
        // launch.
        launchedAt = SystemClock.uptimeMillis();
        // Resolving the launcher from the manifest, rather than naming SplashActivity, lets the
        // first test check which activity a device would open.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("site.obvaza.gxyapp");
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and visible.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Runs the main looper until its clock stands this long after the last launch. */
    static void idleUntil(long sinceLaunch) {
        // Launched at 1,000 with sinceLaunch 1,500 and the clock at 1,200, this idles 1,300 ms. If
        // the clock is already past the target, it idles 0 ms and runs only tasks that are due.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(Math.max(0, launchedAt + sinceLaunch - SystemClock.uptimeMillis())));
    }

    /** Runs the main looper, as the real clock goes, until done or 10 s have passed. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit; the condition is checked first, so one that
        // already holds returns at once.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 200);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void launcherShowsSplashThatIgnoresBackAndClosesAfterFifteenSeconds() throws Exception {
        Activity splash = launch();
        assertTrue(splash instanceof SplashActivity);
        // Zero means the status bars are not among the requested visible types, i.e. they are
        // hidden.
        assertEquals(0, splash.getWindow().getInsetsController().getRequestedVisibleTypes()
                & WindowInsets.Type.statusBars());
        idleUntil(1500);
        for (int id : new int[]{R.id.logo_image, R.id.app_name_text, R.id.subtitle_text,
                R.id.loading_text, R.id.progress_bar}) {
            assertEquals(View.VISIBLE, splash.findViewById(id).getVisibility());
        }
        assertEquals("GXYAPP", ((TextView) splash.findViewById(R.id.app_name_text)).getText());
        splash.onBackPressed();
        // The finish has to fall between 14.9 s and 15.1 s, even after a back press.
        idleUntil(14900);
        assertFalse(splash.isFinishing());
        idleUntil(15100);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void closeSplashWaitsForTheMinimumDurationThenClosesAtOnce() throws Exception {
        Activity early = launch();
        // A close asked for at once is held until 2 s after launch.
        SplashActivity.instance.closeSplash();
        idleUntil(1900);
        assertFalse(early.isFinishing());
        idleUntil(2100);
        assertTrue(early.isFinishing());

        Activity late = launch();
        idleUntil(2100);
        assertFalse(late.isFinishing());
        SplashActivity.instance.closeSplash();
        // The clock is already past launch, so this advances nothing and only runs the finish that
        // closeSplash posted.
        idleUntil(0);
        assertTrue(late.isFinishing());
    }
}
