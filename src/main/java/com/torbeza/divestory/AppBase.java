/*
 * Sets up app-wide state once per process: the application context, a download folder under
 * internal files (made if absent), the database helper, and the BLE helper that WatchOp shares.
 */
package com.torbeza.divestory;

import android.app.Application;
import android.content.Context;

import com.syntak.library.BleOp;
import com.syntak.library.FileOp;

import java.io.File;

public class AppBase extends Application {
    public static Context app_context;
    public static String folder_download;
    public static DbOp dbOp;

    @Override
    public void onCreate() {
        super.onCreate();
        app_context = getApplicationContext();
        folder_download = FileOp.combinePath(getFilesDir().getAbsolutePath(), "download");
        new File(folder_download).mkdirs();
        dbOp = new DbOp(this);
        WatchOp.bleOp = new BleOp(this);
    }
}
