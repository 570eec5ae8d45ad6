/*
 * Reuses SplashActivityTest's `launch` and `idleUntil`, polls in real time for a dialog, and then
 * prints each visible view tree through a depth-first `print`.
 */
package site.obvaza.gxyapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start in its host, not a test (the build's test run leaves it out): Robolectric launches
 * the manifest's launcher activity as a device does, lets it run for 3 s, then prints the views that
 * show, and the update dialog if the update server offered one. README: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = SplashActivityTest.launch();
        // Up to 60 rounds of 50 ms, ending as soon as any dialog exists; idling each round runs
        // what the update check posted back from its thread.
        for (int i = 0; i < 60 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This is the same point at which SplashActivityTest finds every splash view visible.
        SplashActivityTest.idleUntil(1500);
        System.out.println(activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog may have been created and then dismissed, so only one still showing is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("update dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // A view that is not visible hides its whole subtree as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only leaf views with a real id are printed. Groups are walked but not listed, and
        // View.NO_ID is -1, which has no resource entry name.
        if (!(view instanceof ViewGroup) && view.getId() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId())
                    + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
