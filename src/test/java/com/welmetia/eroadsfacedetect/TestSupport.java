package com.welmetia.eroadsfacedetect;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import faceserver.FaceServer;

/** Starts the face server stand-in on a free port, points the app at it and mounts the device's card. */
public abstract class TestSupport {
    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();
    protected FaceServer server;

    @Before
    public void startServerAndMountCard() throws Exception {
        server = new FaceServer(0, serverFolder.getRoot());
        server.start();
        MyApplication.FACEDETECT_SERVER_IP = "http://127.0.0.1:" + server.port();
        MyApplication.VERSION_TXT_URL = MyApplication.FACEDETECT_SERVER_IP + "/version.txt";
        MyApplication.APP_DOWNLOAD_URL = MyApplication.FACEDETECT_SERVER_IP + "/eroadsonfacedetect.apk";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A photo on the card: a horizontal (0), vertical (1) or checkered (2) pattern. */
    static File writePhoto(String name, int pattern, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int v = pattern == 0 ? x * 255 / width : pattern == 1 ? y * 255 / height
                        : ((x * 8 / width + y * 8 / height) % 2) * 255;
                image.setRGB(x, y, v * 0x010101);
            }
        }
        File file = new File(Environment.getExternalStorageDirectory(), name);
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
