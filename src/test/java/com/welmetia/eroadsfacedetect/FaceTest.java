package com.welmetia.eroadsfacedetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FaceTest extends TestSupport {

    @Before
    public void deviceId() {
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(tm).setDeviceId("860000000000001");
    }

    /** Taps img_user, then the dialog's button, and returns what that started for a result. */
    private static ShadowActivity.IntentForResult choosePhotoSource(Activity screen, int button) {
        screen.findViewById(R.id.img_user).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /** Answers that request with RESULT_OK and the given data; waits until img_user shows the photo. */
    private static void answerPhoto(Activity screen, ShadowActivity.IntentForResult request, Intent answer) throws Exception {
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, answer);
        ImageView image = screen.findViewById(R.id.img_user);
        waitFor(() -> image.getDrawable() != null);
    }

    private static void pickFromAlbum(Activity screen, File photo) throws Exception {
        ShadowActivity.IntentForResult pick = choosePhotoSource(screen, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals(1002, pick.requestCode);
        answerPhoto(screen, pick, new Intent().setData(DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:" + photo.getName())));
    }

    private static String result(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_result)).getText().toString();
    }

    private static boolean spinning(Activity screen) {
        return ((SwipeRefreshLayout) screen.findViewById(R.id.refrushSwipe)).isRefreshing();
    }

    /** Registers the name with that photo through RegeistAc; returns once the upload has ended. */
    private static RegeistAc register(String name, File photo) throws Exception {
        RegeistAc screen = Robolectric.buildActivity(RegeistAc.class).setup().get();
        pickFromAlbum(screen, photo);
        ((EditText) screen.findViewById(R.id.et_user)).setText(name);
        screen.findViewById(R.id.btn_create).performClick();
        assertTrue(spinning(screen));
        waitFor(() -> !spinning(screen));
        return screen;
    }

    private static LoginAc logIn(File photo) throws Exception {
        LoginAc screen = Robolectric.buildActivity(LoginAc.class).setup().get();
        pickFromAlbum(screen, photo);
        screen.findViewById(R.id.btn_create).performClick();
        waitFor(() -> !spinning(screen));
        return screen;
    }

    @Test
    public void albumPhotosAreShrunkAndShownAndKept() throws Exception {
        RegeistAc screen = Robolectric.buildActivity(RegeistAc.class).setup().get();
        File first = writePhoto("a.jpg", 0, 1600, 1200);
        pickFromAlbum(screen, first);
        assertCompressedSize(800, 600);
        ((ImageView) screen.findViewById(R.id.img_user)).setImageDrawable(null);
        pickFromAlbum(screen, writePhoto("square.jpg", 0, 1600, 1600));
        assertCompressedSize(800, 800);
        assertTrue(first.exists());
    }

    private static void assertCompressedSize(int width, int height) {
        File[] compressed = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.startsWith("compressed_"));
        assertEquals(1, compressed.length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(compressed[0].getPath(), size);
        assertEquals(width, size.outWidth);
        assertEquals(height, size.outHeight);
    }

    /** The device's media store: keeps the path of an inserted image as image 42 and answers queries for it. */
    public static class Media extends ContentProvider {
        static String path;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            path = values.getAsString(MediaStore.Images.Media.DATA);
            return ContentUris.withAppendedId(uri, 42);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("_id=?".equals(selection) && "42".equals(args[0])) cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public boolean onCreate() { return true; }
        @Override
        public String getType(Uri uri) { return null; }
        @Override
        public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void cameraAndMediaStorePhotosAreUsed() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        LoginAc screen = Robolectric.buildActivity(LoginAc.class).setup().get();
        ShadowActivity.IntentForResult capture = choosePhotoSource(screen, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(1003, capture.requestCode);
        writePhoto(new File(Media.path).getName(), 1, 600, 900);
        answerPhoto(screen, capture, null);

        Media.path = writePhoto("b.jpg", 2, 600, 900).getPath();
        LoginAc second = Robolectric.buildActivity(LoginAc.class).setup().get();
        ShadowActivity.IntentForResult pick = choosePhotoSource(second, DialogInterface.BUTTON_POSITIVE);
        answerPhoto(second, pick, new Intent().setData(DocumentsContract.buildDocumentUri(
                "com.android.providers.media.documents", "image:42")));
    }

    @Test
    public void registerShowsSuccessAndDeletesOnlyItsCopy() throws Exception {
        File photo = writePhoto("a.jpg", 0, 1600, 1200);
        RegeistAc screen = register("alice", photo);
        assertEquals(screen.getString(R.string.regeist_result_success), result(screen));
        assertTrue(photo.exists());
        assertEquals(0, Environment.getExternalStorageDirectory().listFiles((d, n) -> n.startsWith("compressed_")).length);
    }

    @Test
    public void loginFindsTheRegisteredFaceOnly() throws Exception {
        register("alice", writePhoto("a.jpg", 0, 1600, 1200));
        register("bob", writePhoto("b.jpg", 1, 1600, 1200));
        File photo = writePhoto("b.jpg", 1, 1600, 1200);
        LoginAc screen = logIn(photo);
        assertEquals(screen.getString(R.string.login_result) + "\nbob", result(screen));
        assertEquals(screen.getString(R.string.login_result_success), ShadowToast.getTextOfLatestToast());
        assertTrue(photo.exists());

        screen = logIn(writePhoto("c.jpg", 2, 1600, 1200));
        assertEquals(screen.getString(R.string.login_result_faile), result(screen));
    }

    @Test
    public void missingNameOrPhotoIsToldAndNothingSent() {
        RegeistAc register = Robolectric.buildActivity(RegeistAc.class).setup().get();
        register.findViewById(R.id.btn_create).performClick();
        assertEquals(register.getString(R.string.regeist_edit_hint), ShadowToast.getTextOfLatestToast());
        ((EditText) register.findViewById(R.id.et_user)).setText("alice");
        register.findViewById(R.id.btn_create).performClick();
        assertEquals(register.getString(R.string.toast_not_photo), ShadowToast.getTextOfLatestToast());
        assertFalse(spinning(register));

        LoginAc login = Robolectric.buildActivity(LoginAc.class).setup().get();
        login.findViewById(R.id.btn_create).performClick();
        assertEquals(login.getString(R.string.toast_not_photo), ShadowToast.getTextOfLatestToast());
        assertFalse(spinning(login));
    }

    @Test
    public void failedRegistrationIsTold() throws Exception {
        server.stop();
        RegeistAc screen = register("alice", writePhoto("a.jpg", 0, 1600, 1200));
        assertEquals(screen.getString(R.string.regeist_result_faile), result(screen));
        screen.findViewById(R.id.btn_create).performClick();
        assertEquals(screen.getString(R.string.toast_not_photo), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        screen = Robolectric.buildActivity(RegeistAc.class).setup().get();
        pickFromAlbum(screen, writePhoto("b.jpg", 0, 1600, 1200));
        ((EditText) screen.findViewById(R.id.et_user)).setText("alice");
        screen.findViewById(R.id.btn_create).performClick();
        assertEquals(screen.getString(R.string.regeist_result_faile), result(screen));
    }
}
