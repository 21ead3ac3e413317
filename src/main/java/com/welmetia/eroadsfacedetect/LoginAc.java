/*
 * Lets the user take or pick a face photo, shrinks it to a small JPEG in the background, shows it,
 * and posts it to the face server's query endpoint to list the matching user ids. The steps share
 * fields: createImgFile sets new photoPath and compressedphotoPath values before each capture or
 * pick. setPhotoAsyncTask reads photoPath and writes compressedphotoPath, and its onPostExecute
 * sets upFile, which the create button needs before createUser can run. After each query, onFinish
 * deletes the temporary files and clears upFile, so a new photo must be chosen before the next
 * query.
 */
package com.welmetia.eroadsfacedetect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginAc extends Activity {
    private ImageView img_user;//人脸识别图像
    private TextView tv_result;//人脸识别结果
    /**
     * Image to compress: a new file named by createImgFile for the camera, or the resolved
     * original path when a gallery image is picked.
     */
    private String photoPath;
    private boolean photoFromAlbum;//photoPath为相册原图时不删除
    /**
     * Output of the background compression, which is both shown and uploaded; it is deleted before
     * each new capture or pick and again after each query.
     */
    private String compressedphotoPath;
    private String photoCompressPath;
    /**
     * Used only as a progress spinner during the query; GoogleRefresh disables pulling, so only
     * createUser's callbacks toggle it.
     */
    private SwipeRefreshLayout refrushSwipe;
    /**
     * Set only on the pre-N camera path, where the file URI is handed to the camera directly.
     */
    private Uri photoUri;
    /**
     * Non-null only after a compression succeeded; cleared in onFinish once a query completes.
     */
    private File upFile = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated first, because setViews and GoogleRefresh both look up views
        // in it.
        setContentView(R.layout.activity_login);
        setViews();
        GoogleRefresh();
    }


    private void setViews() {
        img_user = (ImageView) findViewById(R.id.img_user);
        tv_result = (TextView) findViewById(R.id.tv_result);
    }

    //点击事件
    public void doclick(View v) {
        try {
            // Routes clicks by view id; any exception is only printed, so a failing action leaves
            // the screen as it was.
            switch (v.getId()) {
                case R.id.btn_create://创建人脸ID
                    // With no compressed photo yet, a toast is shown and no request is made.
                    if (upFile != null)
                        createUser(upFile);
                    else
                        Toast.makeText(this, R.string.toast_not_photo, Toast.LENGTH_SHORT).show();
                    break;
                case R.id.img_user://拍照、相册
                    setDialog();
                    break;
                case R.id.btn_video:
                    startActivity(new Intent(this,CameraActivity.class));
                    break;
                case R.id.btn01://返回
                    finish();
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //下拉刷新
    private void GoogleRefresh() {
        refrushSwipe = (SwipeRefreshLayout) findViewById(R.id.refrushSwipe);
        // Positions the spinner to travel from -20 to 100 pixels, with scaling.
        refrushSwipe.setProgressViewOffset(true, -20, 100);
        refrushSwipe.setColorSchemeColors(0xFF517EFD);
        // Pulling is disabled, so the spinner appears only when code sets it refreshing.
        refrushSwipe.setEnabled(false);
    }

    //拍照、相册
    private void setDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.picture)
                .setMessage(R.string.take_or_album);
        // The negative button opens the camera and the positive button opens the picker.
        builder.setNegativeButton(R.string.takephoto, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                takePhoto();
            }
        });
        builder.setPositiveButton(R.string.album, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getPhoto();
            }
        });
        AlertDialog ad = builder.create();
        ad.setCancelable(true);
        // Back still dismisses the dialog, but a touch outside it does not.
        ad.setCanceledOnTouchOutside(false);
        ad.show();
    }

    //通过查询_data列获取URI对应的文件路径
    public String getPathFromUriStr_method1(Uri selectedImage) {
        String picturePath;
        try {
            // Reads the _data column for the URI; if the query or the column lookup throws, the
            // URI's own path is used instead.
            String[] filePathColumns = {MediaStore.Images.Media.DATA};
            Cursor c = this.getContentResolver().query(selectedImage, filePathColumns, null, null, null);
            c.moveToFirst();
            int columnIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            picturePath = c.getString(columnIndex);
            c.close();
        } catch (Exception e) {
            picturePath = selectedImage.getPath();
        }

        // Returns null when no file exists at the resolved path, so callers must check for null.
        File file = new File(picturePath);
        if (!file.exists()) {
            picturePath = null;
        }
        return picturePath;
    }

    /**
     * Resolves a document URI from its id of the form type:rest. For example, "primary:DCIM/a.jpg"
     * becomes the external storage root plus "/DCIM/a.jpg", and "image:42" looks up row _id 42 in
     * the images table through FileUtils.getDataColumn.
     */
    public String getPathFromUriStr_method2(Uri selectedImage) {
        String picturePath;
        String wholeID = selectedImage.getPath();
        try {
            wholeID = DocumentsContract.getDocumentId(selectedImage);
            String[] idsplit = wholeID.split(":");
            String type = idsplit[0];
            if ("primary".equalsIgnoreCase(type)) {
                picturePath = Environment.getExternalStorageDirectory() + "/" + idsplit[1];
            } else {
                Uri uri = null;
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // The _id column name is shared by the image, video and audio tables, so the same
                // selection serves all three.
                String selection = MediaStore.Images.Media._ID + "=?";
                String[] selectionArgs = new String[]{idsplit[1]};
                picturePath = FileUtils.getDataColumn(this, uri, selection, selectionArgs);
            }
        } catch (Exception e) {
            // A URI that is not a document URI, or an id without a ':' part, ends up here and
            // falls back to the URI path.
            picturePath = selectedImage.getPath();
        }
        File file = new File(picturePath);
        if (!file.exists()) {
            picturePath = null;
        }
        return picturePath;

    }


    //相册读取
    private void getPhoto() {
        Intent intent;
        // Before KitKat the picker uses GET_CONTENT; from KitKat on it uses OPEN_DOCUMENT, whose
        // document URI is what getPathFromUriStr_method2 expects.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        intent.setType("image/*");
        // Request code 1002 sends the result to getPathFromUriStr_method2 in onActivityResult.
        startActivityForResult(intent, 1002);
    }

    //相机读取
    private void takePhoto() {
        Log.i("tingche", "调起相机");
        int currentapiVersion = Build.VERSION.SDK_INT;
        Log.e("currentapiVersion", "currentapiVersion====>" + currentapiVersion);
        if (currentapiVersion < Build.VERSION_CODES.N) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Must run before the URI is built, because it assigns the photoPath used on the next
            // line.
            createImgFile();
            photoUri = Uri.fromFile(new File(photoPath));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.putExtra("return-data", false);
            intent.putExtra("noFaceDetection", true);
            // Request code 1003 makes onActivityResult compress the file the camera wrote at
            // photoPath.
            startActivityForResult(intent, 1003);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            createImgFile();
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(MediaStore.Images.ImageColumns.DATA, photoPath);
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            intent.putExtra("return-data", false);
            intent.putExtra("noFaceDetection", true);
            startActivityForResult(intent, 1003);
        }
    }

    //创建文件
    private void createImgFile() {
        Log.i("tingche", "创建文件");
        try {
            // Removes the previous capture unless it is a gallery original. On the first call the
            // path is still null, and the exception this throws is swallowed.
            File file = new File(photoPath);
            if (!photoFromAlbum) file.delete();
        } catch (Exception e) {

        }

        try {
            File file = new File(compressedphotoPath);
            file.delete();
        } catch (Exception e) {

        }

        // The name is timestamped to the second, so two captures within one second reuse the same
        // name.
        String photoName = "img_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        // Uses the external storage root when it is mounted, otherwise the app's own pictures
        // directory.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            photoPath = new File(Environment.getExternalStorageDirectory(),
                    photoName).getAbsolutePath();
        } else {
            photoPath = new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    photoName).getAbsolutePath();
        }
        // Resets the flag so a later cleanup may delete this new capture file.
        photoFromAlbum = false;
        File photoFile = new File(photoPath);
        try {
            if (photoFile.exists()) {
                //如果存在，就删除
                photoFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The compressed copy sits beside the capture, with a "compressed_" prefix on the same
        // name.
        photoName = "compressed_" + photoName;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            compressedphotoPath = new File(
                    Environment.getExternalStorageDirectory(), photoName)
                    .getAbsolutePath();
        } else {
            compressedphotoPath = new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    photoName).getAbsolutePath();
        }


        File compressedphotoFile = new File(compressedphotoPath);
        try {
            if (compressedphotoFile.exists()) {
                //如果存在，就删除
                compressedphotoFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The one-pass loop lets break skip the gallery branch once a camera result has been
        // handled.
        do {
            // The camera has already written its image to photoPath, so compression can start
            // directly.
            if (requestCode == 1003 && resultCode == RESULT_OK) {
                setPhotoAsyncTask();
                break;
            }
            try {
                if ((requestCode == 1001 || requestCode == 1002) && resultCode == RESULT_OK) {//如果是图册返回
                    Uri u = data.getData();
                    String actualPath = null;
                    if (requestCode == 1001) {
                        actualPath = getPathFromUriStr_method1(u);
                    } else {
                        actualPath = getPathFromUriStr_method2(u);
                    }
                    Log.d("haha", u.getPath() + " realpath:" + actualPath);
                    // A null path, meaning the file was not found, leaves the previous state
                    // untouched.
                    if (actualPath != null) {
                        // createImgFile must run first: it deletes old files, picks a new
                        // compressedphotoPath and resets photoFromAlbum to false. The two lines
                        // after it then replace photoPath with the original and protect it from
                        // deletion.
                        createImgFile();
                        photoPath = actualPath;
                        photoFromAlbum = true;
                        setPhotoAsyncTask();

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (false);

    }


    public void setPhotoAsyncTask() {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... strings) {
                try {
                    BitmapFactory.Options newOpts = new BitmapFactory.Options();
                    // The first decode reads only the width and height, without allocating pixels.
                    newOpts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(photoPath, newOpts);
                    Log.e("TingcheActivity", "camera pic:" + photoPath + " " + newOpts.outWidth + ":" + newOpts.outHeight);
                    newOpts.inJustDecodeBounds = false;

                    int w = newOpts.outWidth;
                    int h = newOpts.outHeight;
                    float hh = 800f;
                    float ww = 800f;
                    int be = 1;
                    // The sample size comes from the longer side over 800. For example, 3000x2000
                    // gives be = 3 and 1200x1600 gives be = 2, while anything up to 800 keeps 1.
                    if (w >= h && w > ww) {
                        be = (int) (newOpts.outWidth / ww);
                    } else if (w < h && h > hh) {

                        be = (int) (newOpts.outHeight / hh);
                    }
                    if (be <= 0) be = 1;
                    newOpts.inSampleSize = be;
                    Bitmap bitmap = BitmapFactory.decodeFile(photoPath, newOpts);

                    FileOutputStream fileOutStream = new FileOutputStream(compressedphotoPath);
                    // The image is written as JPEG at quality 50 into compressedphotoPath, the
                    // file later uploaded.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutStream);
                    fileOutStream.flush();
                    fileOutStream.close();

                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                        System.gc();
                    }
                    // Returns the output path on success; a failed decode (null bitmap) or a
                    // failed write drops to the catch and returns null.
                    return compressedphotoPath;
                } catch (Exception e) {

                }
                return null;
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(String s) {
                try {
                    if (compressedphotoPath != null) {
                        Glide.with(LoginAc.this).load(compressedphotoPath).centerCrop().into(img_user);
                        Log.i("tingche", compressedphotoPath);
                        // upFile depends on the task's result, so a failed compression leaves it
                        // null and the finally block shows the failure toast.
                        upFile = s == null ? null : new File(compressedphotoPath);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (upFile == null) {
                            Toast.makeText(LoginAc.this, R.string.take_or_album_failed, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }.execute("");

    }


    //大小计算
    public String ShowLongFileSzie(Long fileS) {
        // Integer division truncates: 1536000 bytes gives "1MB", 2048 gives "2KB", and 500 gives
        // "500B".
        String fileSizeString = "0KB";
        if (fileS >= 1024 * 1024) {
            fileSizeString = fileS / (1024 * 1024) + "MB";
        } else if (fileS >= 1024) {
            fileSizeString = fileS / 1024 + "KB";
        } else if (fileS < 1024) {
            fileSizeString = fileS + "B";
        }
        return fileSizeString;
    }

    //上传照片，查询人脸对应的用户
    private void createUser(File uFile) {

        try {
            // These lines only print file details and do not affect the request.
            if (uFile.exists()) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date(uFile.lastModified());
                String str = formatter.format(date);
                System.out.println("文件文件创建时间" + str);
                System.out.println("文件名称：" + uFile.getName());
                System.out.println("文件是否存在：" + uFile.exists());
                System.out.println("文件的相对路径：" + uFile.getPath());
                System.out.println("文件的绝对路径：" + uFile.getAbsolutePath());
                System.out.println("文件大小:" + ShowLongFileSzie(uFile.length()));
                System.out.println("文件大小：" + uFile.length() + "B");
            }
            // The device id is sent as the ugroup parameter, so the query is limited to that group
            // on the server.
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            //获取IMEI码，IMEI是唯一的
            String str_emie = tm.getDeviceId();
            // Posts ugroup and the image file to the face/query endpoint; the callbacks below run
            // in turn for start, then success or error, then finish.
            OkGo.<String>post(MyApplication.FACEDETECT_SERVER_IP + "/face/query")
                    .tag(this)
                    .params("ugroup", str_emie)
                    .params("imagefile", uFile)
                    .execute(new StringCallback() {
                        @Override
                        public void onStart(Request<String, ? extends Request> request) {
                            try {
                                refrushSwipe.setRefreshing(true);
                                Log.i("fisher_http", "onstart");
                                tv_result.setText("");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onSuccess(Response<String> response) {
                            try {
                                Log.i("fisher_http", "onsuccess:" + response.body().toString());
                                // The raw body is shown first and stays visible when the reply is
                                // an empty array.
                                tv_result.setText(response.body().toString());
                                String result = response.body().toString();

                                // nextValue yields a JSONObject for a '{' reply and a JSONArray
                                // for a '['. An object reply counts as a failed login.
                                Object ob = new JSONTokener(result).nextValue();

                                if (ob instanceof JSONObject) {
                                    tv_result.setText(R.string.login_result_faile);


                                } else if (ob instanceof JSONArray) {
                                    JSONArray ja = (JSONArray) ob;
                                    if (ja.length() > 0) {
                                        tv_result.setText(R.string.login_result);
                                        // Each match adds its uid on a new line. For example,
                                        // [{"uid":"a"},{"uid":"b"}] shows the success text, then a
                                        // and b on their own lines.
                                        for (int i = 0; i < ja.length(); i++) {
                                            String uid = ja.getJSONObject(i).getString("uid");
                                            tv_result.setText(tv_result.getText().toString() + "\n" + uid);


                                        }
                                        Toast.makeText(LoginAc.this, R.string.login_result_success, Toast.LENGTH_SHORT).show();
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Response<String> response) {
                            try {
                                Log.i("fisher_http", "OnError:" + response.getRawCall().request().toString() + "\nOnError:" + response.getException().toString());
                                // With no body, the failure text is shown; otherwise the server's
                                // error body is shown.
                                tv_result.setText(response.body() == null ? getString(R.string.login_result_faile) : response.body().toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFinish() {
                            try {
                                // Runs after either success or error, so the spinner always stops.
                                refrushSwipe.setRefreshing(false);
                                Log.i("fisher_http", "onfinish");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                File file = new File(photoPath);
                                // The capture file is deleted unless it is a gallery original.
                                if (!photoFromAlbum) file.delete();
                            } catch (Exception e) {

                            }
                            try {
                                File file = new File(compressedphotoPath);
                                file.delete();
                                // Clearing upFile makes the user pick a new photo before querying
                                // again.
                                upFile = null;
                            } catch (Exception e) {

                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            // A failure before the request is queued, such as reading the device id, is reported
            // here.
            tv_result.setText(R.string.login_result_faile);
        }

    }

}
