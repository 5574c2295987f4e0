package com.galsania.clientes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The launcher, not part of the test suite (mvn -Plaunch test): starts the backend stand-in and
 * MainActivity under Robolectric through create, start and resume, lets the main looper run,
 * prints the texts on screen and writes a PNG of the window to target/launch.png.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Launch {
    @Test public void launch() throws Exception {
        App app = App.launch();
        long end = System.currentTimeMillis() + Long.getLong("launch.millis", 3000);
        while (System.currentTimeMillis() < end) { app.idle(); Thread.sleep(20); }
        System.out.println("Screen texts:");
        for (String text : app.screen().split("\\|")) if (!text.isEmpty()) System.out.println("  " + text);
        View window = app.activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Window picture: " + png.getAbsolutePath());
        app.close();
    }
}
