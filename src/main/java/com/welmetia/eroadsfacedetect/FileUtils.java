package com.welmetia.eroadsfacedetect;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

//文件工具类
public class FileUtils {

    //查询uri对应记录的_data列（文件路径），无结果时返回null
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("_data")) : null;
        } finally {
            cursor.close();
        }
    }
}
