/*
 * Follows the launcher intent through each activity that finishes at once and starts another,
 * stopping at the first one that stays. It then walks that screen's view tree depth-first and
 * prints the text of visible views.
 */
package cc.fss.health;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does (MainApplication, then the manifest's launcher activity) and prints the
 * activity that shows and its visible text. Not part of the test run: README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = TestApp.startActivity(launch).get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Stops at the first activity that stays open, or at one that started nothing.
        while (activity.isFinishing() && next != null) {
            activity = TestApp.startActivity(next).get();
            next = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("Showing: " + activity.getClass().getName());
        printText(activity.getWindow().getDecorView());
    }

    private static void printText(View view) {
        // A hidden or gone view hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView subclasses such as buttons print their text as well.
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
