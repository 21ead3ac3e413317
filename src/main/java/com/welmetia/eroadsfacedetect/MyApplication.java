package com.welmetia.eroadsfacedetect;

import android.app.Application;

public class MyApplication extends Application {
    // 人脸服务器地址（无结尾斜杠），默认指向本机的人脸服务器替身
    public static String FACEDETECT_SERVER_IP = "http://127.0.0.1:8080";
    // 版本信息文件
    public static String VERSION_TXT_URL = FACEDETECT_SERVER_IP + "/version.txt";
    // 新版本安装包
    public static String APP_DOWNLOAD_URL = FACEDETECT_SERVER_IP + "/eroadsonfacedetect.apk";
}
