package com.solrodor.racingcourier;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solrodor.racingcourier.backend.LocalBackend;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.HostContextImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (build/start.sh): runs the app under Robolectric, its host here, as Android would from
 * its launcher icon, for racingcourier.start.seconds (default 30), and saves a screenshot of each
 * screen it reaches under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        LocalBackend.start();
        File screens = new File("target/screens");
        screens.mkdirs();
        AppHost host = new AppHost();
        // The device stands in Hangzhou, by the seeded sites.
        host.locate(30.281, 120.165);
        Activity shown = null;
        int count = 0;
        host.launch();
        for (long second = 0; second < Long.getLong("racingcourier.start.seconds", 30); second++) {
            Activity top = host.run(Duration.ofSeconds(1));
            if (top != null && top != shown) {
                shown = top;
                View screen = top.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                File file = new File(screens, String.format("%02d-%s.png", ++count, top.getClass().getSimpleName()));
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screen: " + file);
            }
        }
    }
}
