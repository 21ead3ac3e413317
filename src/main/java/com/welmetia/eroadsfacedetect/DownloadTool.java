package com.welmetia.eroadsfacedetect;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lzy.okgo.OkGo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

//下载文件到指定路径，完成后通知监听者，并可安装下载的apk
public class DownloadTool {

    public interface DownLoadListener {
        void DownLoadOver();
    }

    private final Context context;
    private final String path;
    private DownLoadListener listener;

    public DownloadTool(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public void setListener(DownLoadListener listener) {
        this.listener = listener;
    }

    public void download(final String url) {
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    try (Response response = OkGo.<File>get(url).execute()) {
                        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(path)) {
                            byte[] buf = new byte[8192];
                            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                        }
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.DownLoadOver();
                        }
                    });
                } catch (Exception e) {
                    Log.e("eFace", "download failed: " + url, e);
                }
            }
        });
    }

    public void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
