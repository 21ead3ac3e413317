/*
 * Home screen that opens the register or login screen and, on its first resume, checks a remote
 * version text for a newer build. checkUpdate reads the installed versionCode and fetches the text
 * through TaskExecutor. ParseValue then fills the sNewVer fields from its key=value lines. When
 * the remote code is numerically greater, the background task posts message 1001 to handler, which
 * shows the update dialog. Confirming it downloads the APK to external storage with DownloadTool
 * and calls installApk when the download ends.
 */
package com.welmetia.eroadsfacedetect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

public class MainActivity extends Activity {
    /**
     * Limits the update check to the first onResume of this activity instance.
     */
    boolean bIsFirstStart=true;
    /**
     * These fields are written by the background task in checkUpdate and read by handler when it
     * builds the dialog.
     */
    String sNewVerCode = null;
    String sNewVerName = null;
    String sNewVerDate = null;
    String sNewVerURL = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bIsFirstStart) {
            bIsFirstStart = false;
            checkUpdate();
        }
    }


    // 点击事件
    public void doclick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btn_regeist:// 注册页
                    startActivity(new Intent(this, RegeistAc.class));
                    break;
                case R.id.btn_login:// 登录页
                    startActivity(new Intent(this, LoginAc.class));
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 获取当前程序的版本号
     */
    public int getVerCode(Context context) {
        // Stays -1 if the package lookup fails. checkUpdate then compares against "-1", so any
        // positive remote code counts as newer.
        int verCode = -1;
        try {
            verCode = context.getPackageManager().getPackageInfo(
                    getApplication().getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e("XIM", e.getMessage());
        }
        return verCode;
    }

    /**
     * This field is created while the activity is constructed on the main thread, so handleMessage
     * runs there and may show dialogs.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1001:
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("Version");
                        // The message shows the new version name and date, each in square
                        // brackets.
                        builder.setMessage(getResources().getString(R.string.ver_hasnewver) + "[" + sNewVerName + "][" + sNewVerDate + "]," + getResources().getString(R.string.ver_downloadnow));
                        builder.setPositiveButton(getResources().getString(R.string.ver_confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                final String downUrl = MyApplication.APP_DOWNLOAD_URL;
                                final String savePath = MainActivity.getFileSavePath();
                                // getFileSavePath returns null when storage is missing, not
                                // writable, or has 10 MB or less free, so the download is skipped.
                                if (savePath == null) {
                                    Toast.makeText(MainActivity.this, R.string.ver_nostorage, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                final DownloadTool downTool = new DownloadTool(MainActivity.this,savePath+"/eroadsonfacedetect.apk");
                                downTool.setListener(new DownloadTool.DownLoadListener() {
                                    @Override
                                    public void DownLoadOver() {
                                        // Installation starts only after DownloadTool reports that
                                        // the download is over.
                                        downTool.installApk();
                                    }
                                });
                                downTool.download(downUrl);
                            }
                        });
                        builder.setNeutralButton(getResources().getString(R.string.ver_downloadcacel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        try {
                            builder.show();
                            Log.v("eFace","builder.show()");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Returns the trimmed text after the first occurrence of the key, up to whichever of '\r' or
     * '\n' comes first. For "vercode=12\r\nvername=1.2", the key "vercode=" gives "12". A missing
     * key gives "".
     */
    private String ParseValue(String sverinfo, String sIndex) {
        int idx1 = 0;
        int idx2 = 0;
        int idx3 = 0;
        int idxTail = -1;
        String sValue = "";

        idx1 = sverinfo.indexOf(sIndex);
        if (idx1 >= 0) {
            sValue = sverinfo.substring(idx1 + sIndex.length(), sverinfo.length());
            idx2 = sValue.indexOf("\r");
            idx3 = sValue.indexOf("\n");
            if (idx2 >= 0) {
                if (idx3 >= 0) { //有 "\r" , 有 "\n"
                    if (idx3 < idx2) {//优先找 "\n"
                        idxTail = idx3;
                    } else {//优先找 "\r"
                        idxTail = idx2;
                    }
                } else {    //有 "\r" , 无 "\n"
                    idxTail = idx2;
                }
            } else {
                if (idx3 >= 0) { //无 "\r" , 有 "\n"
                    idxTail = idx3;
                } else {  //无 "\r" , 无 "\n"
                    //use default;
                }
            }
            // With no line break after the key, the rest of the text is kept.
            if (idxTail >= 0) {
                sValue = sValue.substring(0, idxTail);
            }
        }
        return sValue.trim();
    }

    //外部存储可写且剩余空间大于10MB时返回其路径，否则返回null
    public static String getFileSavePath() {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) && Environment.getExternalStorageDirectory().canWrite()) {
            String filePath = Environment.getExternalStorageDirectory().getPath();
            try {
                StatFs statf = new StatFs(filePath);
                if (statf != null) {
                    long blockSize = statf.getBlockSize();
                    long blockNum = statf.getAvailableBlocks();
                    // Free space in bytes is the count of available blocks times the block size.
                    long sdFreeMemory = blockNum * blockSize;

                    Log.e("start", "available:" + sdFreeMemory / 1024 / 1024);
                    // 10 MB, that is 10485760 bytes, is the minimum free space accepted.
                    long freeSpace = 10 * 1024 * 1024;
                    if (sdFreeMemory > freeSpace) {
                        return filePath;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    private void checkUpdate() {
        final String sSelfVerCode = String.valueOf(getVerCode(MainActivity.this));
        // No check runs when the version URL is empty.
        if (TextUtils.isEmpty(MyApplication.VERSION_TXT_URL) || TextUtils.isEmpty(sSelfVerCode)) return;
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                // This is a blocking fetch, which is why it runs inside the background task.
                String sverinfo = NetTaskUtil.getDataTaskSync(MyApplication.VERSION_TXT_URL);
                if (sverinfo != null) {
                    sNewVerCode = ParseValue(sverinfo, "vercode=");
                    sNewVerName = ParseValue(sverinfo, "vername=");
                    sNewVerDate = ParseValue(sverinfo, "verdate=");
                    sNewVerURL = ParseValue(sverinfo, "verurl=");
                    Log.v("eFace", "get version info " + sNewVerCode + " " + sNewVerName + " " + sNewVerDate);
                    if (!TextUtils.isEmpty(sNewVerCode)) {
                        // Equal strings skip the check. Otherwise both are parsed as integers, so
                        // "13" against "12" shows the dialog. A non-numeric code throws, is
                        // printed, and shows nothing.
                        if (!sSelfVerCode.equals(sNewVerCode)) {//版本号不匹配
                            try {
                                if (Integer.valueOf(sNewVerCode) > Integer.valueOf(sSelfVerCode)) {
                                    Log.v("eFace", "new version !");
                                    handler.sendEmptyMessage(1001);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }
}
