/*
 * Builds the launcher with no stored sign-in, using Robolectric's native graphics, and checks that
 * both sign-in buttons and the visible terms link are present. It then renders the whole window
 * into a PNG file.
 */
package me.sonar.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;

import java.io.FileOutputStream;

import me.sonar.android.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app starts signed out on the sign-in screen (also the README's start, which draws it). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Test
    public void launchShowsSignIn() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.splash_fs_button));
        assertNotNull(activity.findViewById(R.id.splash_fb_button));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_terms).getVisibility());

        View root = activity.getWindow().getDecorView();
        // Measuring with EXACTLY specs and then laying out at the same size gives every view
        // bounds that match the 480 by 800 bitmap before draw is called.
        root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream constructor throws.
        FileOutputStream out = new FileOutputStream("target/screen.png");
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
