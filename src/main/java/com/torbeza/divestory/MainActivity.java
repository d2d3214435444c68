package com.torbeza.divestory;

import android.app.Activity;
import android.os.Bundle;

import com.torbeza.divestory.utility.EpoWriter;

/**
 * The launcher: takes the connected watch from the intent extra "address" and updates its EPO file.
 */
public class MainActivity extends Activity {
    private EpoWriter epoWriter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataStruct.MyWatch watch = new DataStruct.MyWatch();
        // getStringExtra gives null without an "address" extra, and that null becomes the
        // connected watch's mac_address.
        watch.mac_address = getIntent().getStringExtra("address");
        WatchOp.watch_connected = watch;

        epoWriter = new EpoWriter(this);
        epoWriter.start();
    }

    @Override
    protected void onDestroy() {
        // onCreate always creates epoWriter, so it is never null here.
        epoWriter.stop();
        super.onDestroy();
    }
}
