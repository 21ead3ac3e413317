/*
 * Registers a user's face with a remote server: the user enters a name and either takes a camera
 * photo or picks one from the album, and the image is shrunk and re-encoded as a JPEG before
 * upload. Results from the camera and the album both arrive in onActivityResult, which starts
 * setPhotoAsyncTask to write the compressed copy and, on success, set upFile. Pressing create then
 * sends the name, the device id and upFile as one multipart POST from createUser. The fields
 * photoPath, compressedphotoPath, photoFromAlbum and upFile are shared across these steps, and
 * createImgFile must run before photoPath is used. When the request finishes, the temporary files
 * are deleted and upFile is cleared, so each registration needs a fresh photo.
 */
package com.welmetia.eroadsfacedetect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.base.Request;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RegeistAc extends Activity {

    /**
     * Set only on the pre-N camera path, where this file uri is passed to the camera as its output
     * target.
     */
    private Uri photoUri;
    /**
     * Source image that setPhotoAsyncTask reads: either the fresh capture target chosen by
     * createImgFile or the resolved path of an album file.
     */
    private String photoPath;
    // True while photoPath names a picked album file, which is the user's own and is never deleted.
    private boolean photoFromAlbum;
    /**
     * Destination of the compressed JPEG and so the file that is uploaded; each createImgFile call
     * replaces it.
     */
    private String compressedphotoPath;
    private EditText et_user;
    /**
     * Non-null only once a compressed file has been written; btn_create refuses to upload without
     * it, and onFinish sets it back to null.
     */
    private File upFile = null;
    private ImageView img_user;

    private TextView tv_result;
    /**
     * Used only as a busy indicator during the upload; it is disabled for pull gestures in
     * GoogleRefresh.
     */
    private SwipeRefreshLayout refrushSwipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_regeist);

        // Both setup calls must finish before any click or network callback, because those read
        // the fields set here.
        setViews();
        GoogleRefresh();
    }

    private void setViews() {
        et_user = (EditText) findViewById(R.id.et_user);
        img_user = (ImageView) findViewById(R.id.img_user);
        tv_result = (TextView) findViewById(R.id.tv_result);
    }

    /**
     * Shared click handler that dispatches on the view id; any exception from a branch is printed
     * and swallowed, so a failed click leaves the screen unchanged.
     */
    public void doclick(View v) {
        try{
        switch (v.getId()) {
            case R.id.btn01:

                this.finish();
                break;
            case R.id.img_user:
                setDialog();
                break;
            case R.id.btn_create:
                String str_et_user = et_user.getText().toString();
                // The name is checked before the photo, so an empty name always gets the name hint
                // even when no photo is ready yet.
                if (str_et_user.equals("")) {
                    Toast.makeText(RegeistAc.this, R.string.regeist_edit_hint,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // A null upFile means no photo was chosen, compression failed, or an earlier
                    // upload already consumed and deleted the file.
                    if (upFile != null) {
                        createUser(str_et_user, upFile);
                    } else {
                        Toast.makeText(RegeistAc.this, R.string.toast_not_photo,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void GoogleRefresh() {
        // 谷歌刷新
        refrushSwipe = (SwipeRefreshLayout) findViewById(R.id.refrushSwipe);
        // Scales the spinner while it moves from 20 px above the top to 100 px below it.
        refrushSwipe.setProgressViewOffset(true, -20, 100);
        refrushSwipe.setColorSchemeColors(0xff517efd);
        // With the layout disabled, the spinner is driven only by setRefreshing in the upload
        // callbacks.
        refrushSwipe.setEnabled(false);
    }

    private void setDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegeistAc.this)
                .setTitle(R.string.picture).setMessage(R.string.take_or_album);
        // The negative button starts the camera and the positive button opens the album.
        builder.setNegativeButton(R.string.takephoto,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        takePhoto();
                    }
                });
        builder.setPositiveButton(R.string.album,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getPhoto();
                    }
                });
        // Set dialog to cancelable by users(true->yes/false->no)
        AlertDialog ad = builder.create();
        ad.setCancelable(true);
        // Set whether the dialog will be canceled when touching the dialog
        ad.setCanceledOnTouchOutside(false);
        ad.show();
    }

    private void getPhoto() {
        Intent intent;
        // From KitKat on, OPEN_DOCUMENT returns a document uri, which getPathFromUriStr_method2
        // decodes into a file path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        intent.setType("image/*");
        // Request code 1002 makes onActivityResult resolve the returned uri with
        // getPathFromUriStr_method2.
        startActivityForResult(intent, 1002);
    }

    private void takePhoto() {
        Log.i("tingche","调起相机");
        int currentapiVersion = Build.VERSION.SDK_INT;
        Log.e("currentapiVersion", "currentapiVersion====>" + currentapiVersion);
        if (currentapiVersion < Build.VERSION_CODES.N) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Must run first, so that photoPath names a new empty target before it is turned into
            // the output uri.
            createImgFile();
            photoUri = Uri.fromFile(new File(photoPath));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // The full-size image is read back from photoPath, not from any data in the returned
            // intent.
            intent.putExtra("return-data", false);
            intent.putExtra("noFaceDetection", true);
            // Request code 1003 makes onActivityResult compress whatever the camera wrote to
            // photoPath.
            startActivityForResult(intent, 1003);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            createImgFile();
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(MediaStore.Images.Media.DATA, photoPath);
            Uri uri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    contentValues);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra("return-data", false);
            intent.putExtra("noFaceDetection", true);
            startActivityForResult(intent, 1003);
        }
    }

    /**
     * Picks new paths for the raw capture and its compressed copy, and first deletes the pair from
     * the previous call (but not a picked album photo) so that only one pair is left on disk.
     */
    private void createImgFile() {
        Log.i("tingche","创建文件");
        try {
            // On the first call photoPath and compressedphotoPath are still null, and new
            // File(null) throws a NullPointerException that these empty catches swallow.
            if (!photoFromAlbum) new File(photoPath).delete();
        } catch (Exception e) {

        }
        try {
            new File(compressedphotoPath).delete();
        } catch (Exception e) {

        }
        // The timestamp has one-second resolution, so two calls within the same second give the
        // same name; the exists check below removes any leftover file with that name.
        String fileName = "img_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())
                + ".jpg";
        File tempFile, dir;
        // Uses the external storage root while it is mounted and falls back to the app's own
        // pictures directory otherwise.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            dir = Environment.getExternalStorageDirectory();
        } else {
            dir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        tempFile = new File(dir, fileName);
        try {
            if (tempFile.exists()) {
                tempFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared because photoPath now names this activity's own temporary file, which
        // createImgFile and onFinish may delete.
        photoPath = tempFile.getAbsolutePath();
        photoFromAlbum = false;

        // 压缩后图像路径
        fileName = "compressed_" + fileName;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            dir = Environment.getExternalStorageDirectory();
        } else {
            dir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        tempFile = new File(dir, fileName);
        try {
            if (tempFile.exists()) {
                tempFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        compressedphotoPath = tempFile.getAbsolutePath();
    }

    /**
     * Resolves the local file path of a content uri through the media store.
     *
     * @param selectedImage
     * @return the path, or null if no such file exists
     */
    public String getPathFromUriStr_method1(Uri selectedImage) {
        String picturePath;
        try {
            String[] filePathColumns = {MediaStore.Images.Media.DATA};
            Cursor c = getContentResolver().query(selectedImage,
                    filePathColumns, null, null, null);
            // If the query returns no cursor or no row, the calls here throw and the catch falls
            // back to the uri's own path.
            c.moveToFirst();
            int columnIndex = c.getColumnIndexOrThrow(filePathColumns[0]);
            picturePath = c.getString(columnIndex);
            c.close();
        } catch (Exception e) {
            // Fallback to the path component of the uri, which is kept only if a file really
            // exists there.
            picturePath = selectedImage.getPath();
        }
        // Callers treat null as failure, so a path that does not point at a real file is turned
        // into null here.
        if (!new File(picturePath).exists())
            picturePath = null;
        return picturePath;
    }

    /*
    * Get uri related content real local path (document uris, Android 4.4+)
    */
    public String getPathFromUriStr_method2(Uri selectedImage) {

        String picturePath;
        try {
            // A document id has the form type:rest; for example, primary:DCIM/a.jpg becomes the
            // external storage root plus /DCIM/a.jpg, while image:42 is looked up as the media
            // store row with _ID 42.
            String wholeID = DocumentsContract.getDocumentId(selectedImage);
            String type = wholeID.split(":")[0];
            if ("primary".equalsIgnoreCase(type)) {
                picturePath = Environment.getExternalStorageDirectory() + "/"
                        + wholeID.split(":")[1];
            } else {
                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // The part after the colon is the row id that FileUtils.getDataColumn matches
                // against _ID in the chosen media table.
                String[] selectionArgs = new String[]{wholeID.split(":")[1]};
                picturePath = FileUtils.getDataColumn(this, contentUri,
                        MediaStore.Images.Media._ID + "=?", selectionArgs);
            }
        } catch (Exception e) {
            picturePath = selectedImage.getPath();
        }
        if (!new File(picturePath).exists())
            picturePath = null;
        return picturePath;
    }

    /*
    Called when a launched activity returns; requestCode tells whether the result
    comes from the camera (1003) or from the album (1001/1002).
    */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A camera result carries no path; the image is already at photoPath, which takePhoto set
        // before launching the camera.
        if (requestCode == 1003 && resultCode == RESULT_OK) {
            setPhotoAsyncTask();
        }
        try {
            if ((requestCode == 1001 || requestCode == 1002)
                    && resultCode == RESULT_OK) {
                Uri imageUri = data.getData();
                // 相册返回的路径
                String photoFile = null;
                if (requestCode == 1001)
                    photoFile = getPathFromUriStr_method1(imageUri);
                else
                    photoFile = getPathFromUriStr_method2(imageUri);
                Log.d("RegistAct", "Got picture" + imageUri.getPath()
                        + " realpath:" + photoFile);
                // A null path means the picked item could not be mapped to a local file, so
                // nothing is compressed and upFile keeps its previous value.
                if (photoFile != null) {
                    // createImgFile picks a fresh compressed output path; the picked album file
                    // then stands in photoPath, marked so that it is never deleted.
                    createImgFile();
                    photoPath = photoFile;
                    photoFromAlbum = true;
                    setPhotoAsyncTask();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    public void setPhotoAsyncTask() {

        new AsyncTask<String, Integer, String>() {
            // 方法1：doInBackground(Params…params)后台执行，比较耗时的操作都可以放在这里。注意这里不能直接操作UI。
            @Override
            protected String doInBackground(String... arg0) {
                Bitmap bitmap = null;
                try {

                    BitmapFactory.Options newOpts = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, the first decode reads only the size into
                    // outWidth and outHeight and returns no bitmap.
                    newOpts.inJustDecodeBounds = true;
                    bitmap = BitmapFactory
                            .decodeFile(photoPath, newOpts);
                    Log.e("TingcheActivity",
                            "camera pic:" + photoPath + " " + newOpts.outWidth
                                    + ":" + newOpts.outHeight);

                    newOpts.inJustDecodeBounds = false;
                    int w = newOpts.outWidth;
                    int h = newOpts.outHeight;
                    // 目标最大宽高
                    float hh = 800f;
                    float ww = 800f;
                    int be = 1;
                    // A square image takes the first branch. Example: 3264x2448 gives
                    // 3264 / 800 = 4.08, truncated to 4; a 600x900 image keeps be = 1.
                    if (w >= h && w > ww) {
                        // The factor comes from the longer side so that side ends near 800 px; an
                        // unreadable file reports -1 for both sizes, matches neither branch and
                        // keeps be = 1.
                        be = (int) (newOpts.outWidth / ww);
                    } else if (w < h && h > hh) {
                        be = (int) (newOpts.outHeight / hh);
                    }
                    // Guards the sample factor so it can never be zero or negative when handed to
                    // the decoder.
                    if (be <= 0)
                        be = 1;
                    // The decoder rounds inSampleSize down to a power of two, so be = 4 shrinks
                    // each side by 4 but be = 3 only shrinks it by 2.
                    newOpts.inSampleSize = be;// 设置采样率
                    // If this decode fails it returns null, compress then throws, and the catch
                    // makes the task return null.
                    bitmap = BitmapFactory.decodeFile(photoPath,
                            newOpts);
                    FileOutputStream fileOutStream = new FileOutputStream(
                            compressedphotoPath);
                    // Any failure in this block is swallowed and null is returned; the path is
                    // returned only once the compressed file is written.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50,
                            fileOutStream);
                    fileOutStream.flush();
                    fileOutStream.close();
                    // Recycling releases the pixel memory at once rather than waiting for
                    // collection, which matters for large camera images.
                    if (!bitmap.isRecycled()) {
                        // 回收并且置为null
                        bitmap.recycle();
                        bitmap = null;
                        System.gc();
                    }
                    return compressedphotoPath;
                } catch (Exception e) {

                }
                return null;
            }

            // 方法2：onPreExecute()，该方法会在执行实际的后台操作前被UI thread调用。可以在该方法中做一些准备工作，如在界面上显示一个进度条，或者一些控件的实例化，这个方法可以不用实现。
            @Override
            protected void onPreExecute() {

            }

            // 方法4：onPostExecute(Result result)，在doInBackground 执行完成后，onPostExecute
            // 方法将被UI thread调用，后台的计算结果将通过该方法传递到UI
            // thread.为了正确地更新UI，请在该方法中刷新UI。
            @Override
            protected void onPostExecute(String result) {
                try {
                    try {
                        try {
                            // compressedphotoPath is set by every createImgFile call, so the
                            // preview still loads here even when compression failed.
                            if (compressedphotoPath != null) {
                                Glide.with(RegeistAc.this)
                                        .load(compressedphotoPath).centerCrop()
                                        .into(img_user);
                                Log.i("tingche", compressedphotoPath);
                                // upFile is set only when the background step wrote the file.
                                upFile = result == null ? null : new File(compressedphotoPath);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    } finally {
                        // Runs even if Glide threw, so the user is told whenever no upload file is
                        // ready after this attempt.
                        if (upFile == null)
                            Toast.makeText(RegeistAc.this,
                                    R.string.take_or_album_failed,
                                    Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute("");
    }

    /**
     * Reads the whole image at full size through the content resolver and writes it at quality 100
     * with no downsampling, which makes it heavier than setPhotoAsyncTask.
     */
    public void getPhotoFile(Uri uri) {
        Bitmap bitmap_get;
        try {
            bitmap_get = MediaStore.Images.Media.getBitmap(
                    this.getContentResolver(), uri);
            Log.e("bitmap", "" + bitmap_get.getByteCount());
            createImgFile();
            upFile = saveBitmapFile(bitmap_get,
                    compressedphotoPath);
            try {
                if (upFile == null)
                    Toast.makeText(RegeistAc.this,
                            R.string.take_or_album_failed, Toast.LENGTH_SHORT)
                            .show();
            } catch (Exception e) {
                e.printStackTrace();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The File is returned after the write attempt either way; write exceptions are printed and
     * not rethrown.
     */
    public static File saveBitmapFile(Bitmap bitmap, String filepath) {
        File file = new File(filepath);
        try {
            BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Uses integer division and picks the largest unit that fits: 1536000 gives 1MB, 2048 gives
     * 2KB and 500 gives 500B.
     */
    public String ShowLongFileSzie(Long blockSize) {
        String sizeString = "";
        if (blockSize >= 1024 * 1024) {
            sizeString = blockSize / (1024 * 1024) + "MB";
        } else if (blockSize >= 1024) {
            sizeString = blockSize / 1024 + "KB";
        } else if (blockSize < 1024)
            sizeString = blockSize + "B";
        else
            sizeString = "0KB";
        return sizeString;
    }

    // create user
    private void createUser(String str_user, File file) {
        try {
            // print file details like lastModified time, name, paths and size
            if (file.exists()) {
                // These file details are only printed to standard output and do not affect the
                // request.
                Date date = new Date(file.lastModified());
                String dateFileCreation = new SimpleDateFormat("yyyy-MM-dd").format(date);
                System.out.println("文件文件创建时间" + dateFileCreation);
                System.out.println("文件名称：" + file.getName());
                System.out.println("文件是否存在：" + file.exists());
                System.out.println("文件的相对路径：" + file.getPath());
                System.out.println("文件的绝对路径：" + file.getAbsolutePath());
                System.out.println("文件大小:" + ShowLongFileSzie(file.length()));
                System.out.println("文件大小：" + file.length() + "B");
            }
            // The device id is sent as the group, so every user registered from this device lands
            // in the same group.
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // Requires the phone state permission; without it, the SecurityException is caught by
            // the outer handler, no request is sent and the failure is shown.
            final String str_emie = tm.getDeviceId();
            // Multipart POST with the user id, the group and the image file; tag(this) marks the
            // request so that OkGo can cancel it by this activity.
            OkGo.<String>post(MyApplication.FACEDETECT_SERVER_IP + "/face/insert")//
                    .tag(this)//
                    .params("uid", str_user)//
                    .params("ugroup", str_emie)//
                    .params("imagefile", file)//
                    .execute(new StringCallback() {

                        @Override
                        public void onStart(Request<String, ? extends Request> request) {
                            try {
                                refrushSwipe.setRefreshing(true);
                                Log.i("fisher_http", "onstart");
                                tv_result.setText("");
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onSuccess(Response<String> response) {
                            try {
                                // onsuccess:长度[1]内容：[{"state":"sucess","uid":"","consum":1057}]
                                Log.i("fisher_http", "onsuccess:" + response.body()
                                        .toString());
                                // The raw body is shown first and is replaced below only when it
                                // parses as a JSON object.
                                tv_result.setText(response.body()
                                        .toString());
                                String re = response.body()
                                        .toString();
                                // nextValue picks the JSON type from the first token, so an array
                                // body or a parse failure leaves the raw text on screen.
                                Object json = new JSONTokener(re).nextValue();
                                if (json instanceof JSONArray) {
                                    // arrays are ignored
                                } else if (json instanceof JSONObject) {
                                    JSONObject jsonObject = (JSONObject) json;
                                    String state = jsonObject.getString("state");
                                    // Compares against the literal sucess exactly as it is spelled
                                    // in the server reply; any other state, including success,
                                    // shows the failure text.
                                    if (state.equals("sucess"))
                                        tv_result.setText(R.string.regeist_result_success);
                                    else
                                        tv_result.setText(R.string.regeist_result_faile);
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Response<String> response) {

                            try {
                                // Logs the request line and the exception so failures can be
                                // traced from the log.
                                String rqBody = response.getRawCall()
                                        .request()
                                        .toString();
                                Log.i("fisher_http", "OnError:" + rqBody
                                        + "\n" + "OnError:"
                                        + response.getException()
                                        .toString());
                                // An error response without a body shows the failure text.
                                tv_result.setText(response.body() == null
                                        ? getString(R.string.regeist_result_faile)
                                        : response.body().toString());
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFinish() {
                            try {
                                refrushSwipe.setRefreshing(false);
                                Log.i("fisher_http", "onfinish");
                            }catch(Exception e){
                                e.printStackTrace();
                                return;
                            }try {

                                // A picked album file belongs to the user, so only a camera
                                // capture is deleted here.
                                if (!photoFromAlbum) new File(photoPath).delete();
                            } catch (Exception e) {

                            }
                            try {

                                new File(compressedphotoPath).delete();
                                // Clearing upFile makes btn_create require a new photo before the
                                // next registration.
                                upFile = null;
                            } catch (Exception e) {

                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            tv_result.setText(R.string.regeist_result_faile);
        }
    }

}
