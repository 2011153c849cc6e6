package com.ixtenix.pvmake;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import device.Device;

/**
 * Starts the app on the device stand-in with the README's example media, as a new user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** From the home screen to the editor, with the first two photos of the first folder. */
    static final String[] TO_EDITOR = {"click create", "grant", "tap galaryFolder 0", "tap galary 0 iv_image",
            "tap galary 1 iv_image", "click done"};

    Device device;
    String screen;

    @Before
    public void startApp() throws Exception {
        // The app's static state lives as long as its process: each test is a new start.
        FrameActivity.currIm = -1;
        PreviewActivity.outName = null;
        PreviewActivity.isSong = null;
        device = new Device();
        device.insertMedia(new File("example/media"));
        screen = device.launch();
    }

    String steps(String... lines) throws Exception {
        for (String line : lines) {
            screen = device.step(line);
        }
        return screen;
    }

    static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    static boolean near(Bitmap bitmap, int x, int y, int color) {
        return near(bitmap.getPixel(x, y), color);
    }

    /** true when the pixel is within 40 of the colour in each channel. */
    static boolean near(int p, int color) {
        return Math.abs(Color.red(p) - Color.red(color)) < 40 && Math.abs(Color.green(p) - Color.green(color)) < 40
                && Math.abs(Color.blue(p) - Color.blue(color)) < 40;
    }
}
