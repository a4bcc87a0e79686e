/*
 * Runs one screen as a JUnit test so that Robolectric can load the app, passing the command-line
 * arguments through system properties because a test class takes none. The test opens the screen
 * and alternates idling the main looper with running started services for five rounds. It then
 * draws the window into a PNG and walks the view tree for visible text, and the exit code follows
 * the test result.
 */
package com.ixlerel.dev9333.app1051329;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, which is the host here: launches the manifest's launcher
 * activity, or the screen whose class name is the first argument, runs the services it starts
 * and binds as the host ({@link Host}), saves a screenshot to the second argument
 * (target/screenshot.png) and prints the texts on screen.
 */
public class Start {

    public static void main(String[] args) {
        // An empty value selects the launcher activity; both properties must be set before the
        // run, since Screen.show reads them.
        System.setProperty("start.screen", args.length > 0 ? args[0] : "");
        System.setProperty("start.screenshot", args.length > 1 ? args[1] : "target/screenshot.png");
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 0 only if the test passed, so a calling script sees failures whose traces
        // went to standard error.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void show() throws Exception {
            String screen = System.getProperty("start.screen");
            Intent intent = screen.isEmpty()
                    ? RuntimeEnvironment.getApplication().getPackageManager()
                            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                    : new Intent().setClassName(RuntimeEnvironment.getApplication(), screen);
            // A named screen must be a fully qualified Activity class on the classpath, or
            // Class.forName throws ClassNotFoundException or asSubclass throws ClassCastException.
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Host host = new Host(RuntimeEnvironment.getApplication(), 30000);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // a few rounds, as a service's answer may start another (a playlist loaded, then expanded)
            for (int round = 0; round < 5; round++) {
                ShadowLooper.idleMainLooper();
                host.runStartedServices();
                // The sleep gives threads outside the main looper time to post their results for
                // the next idle; the five rounds wait at least one second in all.
                Thread.sleep(200);
            }
            // Delivers what was posted during the last sleep before drawing.
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            // The decor view must be laid out by now, since a zero width or height makes
            // createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Real pixels come only because the class runs in NATIVE graphics mode.
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(System.getProperty("start.screenshot"))) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + type.getName() + " \"" + activity.getTitle() + "\"");
            printTexts(root);
        }

        /**
         * Prints depth-first with a fixed two-space indent. A view that is not VISIBLE is skipped
         * with all its children, and TextView subclasses such as Button print too, but empty texts
         * do not.
         */
        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
