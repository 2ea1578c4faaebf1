/*
 * Static helpers for the update path: comparing dotted version strings, reading the installed
 * version name, and copying an HTTP response into external storage while a ProgressDialog shows
 * whole kilobytes.
 */
package com.garnovan.cqll.guopan.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Commonutils {

    /**
     * 比较版本号: v1比v2旧返回负数, 相同返回0, 新返回正数; 缺少的部分按0算
     */
    public static int compareVersion(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        // The loop runs to the longer length, so missing parts count as 0: "1.0" against "1.0.0"
        // compares 1=1, 0=0, 0=0 and returns 0.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Parts compare as integers, so "1.0.9" against "1.0.10" gives 9 < 10, a negative
            // result. A non-numeric part makes Integer.parseInt throw NumberFormatException.
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    /**
     * 获取当前版本名
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.0.0";
        }
    }

    /**
     * 下载文件到外部存储, 进度以KB显示在对话框上
     */
    public static File getFileFromServer(String path, ProgressDialog pd, String savepath) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        // Max and progress use integer division by 1024: a 3000-byte body gives a max of 2.
        pd.setMax(conn.getContentLength() / 1024);
        File file = new File(Environment.getExternalStorageDirectory(), savepath);
        InputStream is = conn.getInputStream();
        FileOutputStream fos = new FileOutputStream(file);
        byte[] buffer = new byte[1024];
        int len;
        int total = 0;
        while ((len = is.read(buffer)) != -1) {
            fos.write(buffer, 0, len);
            total += len;
            pd.setProgress(total / 1024);
        }
        fos.close();
        is.close();
        return file;
    }
}
