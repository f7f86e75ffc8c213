/*
 * Builds whichever activity the manifest registers as launcher, without naming it in code, and
 * takes it through full setup. It then prints the visible texts in depth-first child order. Last,
 * it renders the same laid-out decor view into a PNG, so the printed list and the picture show one
 * state.
 */
package com.example.gps_test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the manifest's launcher activity, prints the screen's texts and draws it into target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity, which would make the next line
        // throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume and makes the window visible, so layout has run
        // before the width and height are read below; a zero size would make createBitmap throw.
        View window = Robolectric.buildActivity(launcher, launch).setup().get().getWindow().getDecorView();
        System.out.println(launcher.getName() + " shows:");
        printTexts(window);
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The relative path resolves against the working directory, and the target folder must
        // already exist or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // isShown() also requires every ancestor to be visible, so texts inside hidden containers
        // are skipped, as are empty ones.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
