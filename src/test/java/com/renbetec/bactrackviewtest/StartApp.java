/*
 * Launches the app once as a launcher tap would and reports what appears. It starts the backend
 * and creates MainActivity from the package's launch intent. It pumps the main looper for about a
 * second while replies arrive, then prints each visible fragment with its visible texts. Last it
 * renders the window's decor view into a 720×1280 PNG; native graphics mode makes the canvas draw
 * real pixels.
 */
package com.renbetec.bactrackviewtest;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbetec.bactrackviewtest.activities.MainActivity;
import com.renbetec.bactrackviewtest.testsupport.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the backend stand-in, launches the app through its launcher
 * intent as a phone would, prints the screen that shows and writes target/start-screen.png.
 * Not a test: its name keeps it out of surefire's default patterns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // This class does not extend AppTest, so it starts the backend itself.
        Backend.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // 100 rounds of idling plus a 10 ms sleep give about one second of real time for
        // background replies to be posted and handled.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        StringBuilder screen = new StringBuilder("Screen of ").append(activity.getClass().getSimpleName()).append('\n');
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments that are added but hidden are left out of the printout.
            if (fragment.isVisible()) {
                screen.append("fragment ").append(fragment.getClass().getSimpleName()).append('\n');
                appendTexts(fragment.getView(), screen);
            }
        }
        System.out.println(screen);

        View root = activity.getWindow().getDecorView();
        // The decor view gets no screen size on its own here, so measure and layout are forced to
        // exactly 720×1280 before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void appendTexts(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Empty text falls back to the hint in brackets, so an empty field with hint
            // "Username" prints "[Username]"; with neither, nothing is printed.
            CharSequence text = textView.getText().length() > 0 ? textView.getText()
                    : textView.getHint() != null ? "[" + textView.getHint() + "]" : "";
            if (text.length() > 0) {
                out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(text).append('\n');
            }
        }
        // Recurses depth first, so texts print in the view tree's child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
