package com.welmetia.eroadsfacedetect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {
    private static final byte[] APK = {'P', 'K', 3, 4, 9, 8};

    @Test
    public void buttonsOpenRegisterAndLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_regeist).performClick();
        assertEquals(RegeistAc.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginAc.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Serves a version file with that vercode and an apk, starts the app and waits for the check to end. */
    private MainActivity startWithServedVersion(String vercode) throws Exception {
        Files.write(new File(serverFolder.getRoot(), "version.txt").toPath(),
                ("vercode=" + vercode + "\r\nvername=2.0\r\nverdate=2026-12-01\r\nverurl=x\r\n").getBytes());
        Files.write(new File(serverFolder.getRoot(), "eroadsonfacedetect.apk").toPath(), APK);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.sNewVerURL != null);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void newerVersionIsDownloadedAndInstalledOnConfirm() throws Exception {
        MainActivity main = startWithServedVersion("2");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("[2.0][2026-12-01]"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File apk = new File(MainActivity.getFileSavePath(), "eroadsonfacedetect.apk");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void confirmWithoutWritableStorageIsTold() throws Exception {
        MainActivity main = startWithServedVersion("2");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.ver_nostorage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelDownloadsNothing() throws Exception {
        MainActivity main = startWithServedVersion("2");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(new File(MainActivity.getFileSavePath(), "eroadsonfacedetect.apk").exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        startWithServedVersion("1");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
