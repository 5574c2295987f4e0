package com.galsania.clientes;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;

/** The mascot of the music welcome, drawn from the raw resource mascota_saludo. */
public final class MascotGreeting extends ImageView {
    public MascotGreeting(Activity activity) {
        super(activity);
        setScaleType(ScaleType.FIT_CENTER);
        setContentDescription("Mascota saludando");
        try (InputStream in = getResources().openRawResource(R.raw.mascota_saludo)) {
            setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception ignored) {
            // Without the picture the greeting keeps its text.
        }
    }
}
