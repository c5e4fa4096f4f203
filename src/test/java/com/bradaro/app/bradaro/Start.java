/*
 * Each run resets the host, starts the phone activity, draws its canvas view once a fixed position
 * and heading are set, prints the focused POI and saves the frame. WatchStart reuses locate, draw
 * and show, which is why they take any view or host object.
 */
package com.bradaro.app.bradaro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import net.calrozo.bradaro.projectweltweiser.MainActivityPhoneApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// Starts the phone program from the class the host calls, plays the host's part and writes its screen to target/phone.png.
// Not part of the test run: mvn -B -q test -Dtest=Start#phone (the watch programs: WatchStart)
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Before
    public void host() throws Exception {
        HostPart.new_device(true);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void phone() throws Exception {
        MainActivityPhoneApp app = HostPart.start_phone();
        show("phone", app, draw(HostPart.canvas_view(app)));
    }

    static void locate() {
        HostPart.fix(47.3763, 8.5405);
        HostPart.face(1.2f);
    }

    /**
     * The view must already be laid out, because a width or height of zero makes createBitmap
     * throw.
     */
    static Bitmap draw(View view) {
        locate();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Each round idles the host and then paints over the same bitmap, so the result is the
        // twentieth frame.
        for (int i = 0; i < 20; i++) {
            HostPart.idle(100);
            view.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    static void show(String name, Object host, Bitmap bitmap) throws Exception {
        UserInterface ui = HostPart.ui(host);
        POI poi = HostPart.focus(host);
        System.out.println(name + ": " + HostPart.name(poi) + ", " + Math.round(poi.distance_m) + " m, near " + ui.focus_poi_closest_city.name);
        // The target folder must already exist, or the stream cannot be opened.
        FileOutputStream out = new FileOutputStream("target/" + name + ".png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen: target/" + name + ".png");
    }
}
