/*
 * Renders MainActivity at 411dp by 1400dp with native graphics, so the drawn bitmap holds real
 * pixels, then dumps its texts and picture for inspection.
 */
package com.quanevio.earthheal.stickers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not part of the plain test run: opens the app as Android would, prints the screen's
 * texts top to bottom and writes its picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class Start {
    @Test
    public void start() throws Exception {
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        print(screen);
        // The bitmap matches the decor view's laid-out size, and createBitmap fails if either size
        // is zero.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream does not create the target directory. PNG is lossless, so the quality
        // value 100 has no effect.
        try (OutputStream output = new FileOutputStream("target/screen.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, output); }
    }

    private static void print(View view) {
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        // Walks depth-first, each parent before its children, so texts print in view-tree order.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
