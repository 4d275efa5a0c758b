/*
 * Resolves the launcher activity through the package manager and starts it with TestSupport.start.
 * It then lets TestSupport.next follow the app to the dashboard and settle its requests before
 * walking and drawing the window's decor view.
 */
package com.draverex.niaoda;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.common.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part of the start (README): the backend stand-in on loopback, hosts.xml for the app,
 * NDApplication created by Robolectric from the manifest, then the manifest's LAUNCHER for a user
 * who has seen the guide before. Prints the texts of the screen it reaches and writes a PNG of it
 * to target/start.png. It asserts nothing; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        // TestSupport.next below requires the next screen to be DashboardActivity, so the
        // first-run flag is cleared before launch.
        SharedPrefs.setBoolean(SharedPrefs.getFirstInKey(), false);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving the intent follows whatever activity the manifest marks as launcher instead of
        // naming one. A null result, meaning no launcher, would throw on the next line.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        TestSupport.start(type, launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        // Fails with an AssertionError naming the screen if the launcher opened anything other
        // than the dashboard.
        Activity screen = TestSupport.next(DashboardActivity.class);
        TestSupport.settle();

        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName());
        printTexts(root);
        // Uses the size the decor view got from layout. A zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to target/start.png");
    }

    private static void printTexts(View view) {
        // Skips invisible and gone views together with their whole subtree. Visible text is
        // printed depth-first in child order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
