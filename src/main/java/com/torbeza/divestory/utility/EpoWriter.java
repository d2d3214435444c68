/*
 * Downloads an EPO file and writes it to the connected watch over BLE, with each step sent as a
 * message to one Handler whose msg.what holds a TASK ordinal. start() shows a floating status
 * view, and after 500 ms the file path is prepared and an AsyncTask fetches the server file's
 * last-modified time. If a local file exists and that time matches the one stored for the watch's
 * MAC address, the file is written at once. Otherwise it is downloaded, the stored time is
 * updated, the file is zipped if needed, and then written. Empty On... methods report each stage,
 * and stop() clears the handler so later steps send nothing.
 */
package com.torbeza.divestory.utility;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torbeza.divestory.AppBase;
import com.torbeza.divestory.EOC05_File_Writer;
import com.torbeza.divestory.R;
import com.torbeza.divestory.WatchOP_EOC05;
import com.torbeza.divestory.WatchOp;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.syntak.library.FileOp;
import com.syntak.library.HttpOp;
import com.syntak.library.NetOp;
import com.syntak.library.UiOp;

import java.io.IOException;
import java.util.Locale;

import kotlin.Unit;

public class EpoWriter {
    final static String TAG = "EpoWriter";

    private Activity activity;
    private EOC05_File_Writer file_writer;
    /**
     * Both values are in bytes and are set from the writer's callbacks; total_length is the
     * divisor for the percent shown on LENGTH_WRITTEN.
     */
    long written_length;
    long total_length;
    private Context context;
    TextView epo_writer_tv_percent;
    private Handler handler = null;
    /**
     * These three are static, so every EpoWriter instance shares the URL, the downloader and the
     * path; zipping or unzipping rewrites the path.
     */
    private static String epo_url;
    private static HttpOp.AsyncHttpDownloadFile epo_downloader;
    private static String epo_filepath;
    /**
     * Set on the AsyncTask's background thread and read later on the handler thread, both to
     * compare with the stored time and to save it after a download.
     */
    private long epo_url_file_last_modified_time;
    private GetUrlLastModifiedTime task;

    public EpoWriter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the status window, then steps run on the handler thread in order: file path, server
     * time check, then either download and zip or straight to writing the file to the watch.
     */
    public void start() {
        prepare_status_floating_window();
        start_handler();
    }

    /**
     * Stops any running watch write, cancels the pending time lookup, and then drops the handler.
     */
    public void stop() {
        if (file_writer != null) {
            file_writer.stop();
            file_writer = null;
        }

        if (task != null) {
            task.cancel(true);
            task = null;
        }

        // Every send in this class checks handler for null, so clearing it here stops the chain of
        // steps at the next hand-off.
        handler = null;
    }

    /**
     * Builds a floating status view that is always shown. Its layout callback keeps tv_percent so
     * LENGTH_WRITTEN can show progress text, and the listener methods have empty bodies.
     */
    private void prepare_status_floating_window() {
        EasyFloat.with(activity)
                .setLayout(R.layout.popup_autosync, view -> {
                    epo_writer_tv_percent = view.findViewById(R.id.tv_percent);
                })
                .setShowPattern(ShowPattern.ALL_TIME)
                .setSidePattern(SidePattern.RESULT_HORIZONTAL)
                .setTag("EpoWriter")
                .hasEditText(false)
                .setMatchParent(true, false)
                .setLocation(0, 5)
                .setLayoutChangedGravity(Gravity.END)
                .registerCallbacks(new OnFloatCallbacks() {
                    @Override
                    public void createdResult(boolean b, String s, View view) {

                    }

                    @Override
                    public void show(View view) {

                    }

                    @Override
                    public void hide(View view) {

                    }

                    @Override
                    public void dismiss() {

                    }

                    @Override
                    public void touchEvent(View view, MotionEvent motionEvent) {

                    }

                    @Override
                    public void drag(View view, MotionEvent motionEvent) {

                    }

                    @Override
                    public void dragEnd(View view) {

                    }
                })
                .registerCallback(builder -> {
                    builder.createResult((b2, s, view) -> {
                        return Unit.INSTANCE;
                    });
                    builder.dismiss(() -> {
                        return Unit.INSTANCE;
                    });
                    return Unit.INSTANCE;
                }).show();
    }

    private void start_handler() {
        // The no-argument Handler binds to the Looper of the calling thread, so start() must run
        // on a thread that has one, such as the UI thread. Every step and UI update then runs
        // there.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                // An index past the end of TASK leaves task as ERROR, which toasts whatever
                // msg.obj carries.
                int task_index = msg.what;
                TASK task = EpoWriter.TASK.ERROR;
                if (task_index < EpoWriter.TASK.values().length) {
                    task = EpoWriter.TASK.values()[task_index];
                }

                switch (task) {
                    case PREPARE_EPO_FILEPATH:
                        prepare_epo_filepath();
                        break;
                    // The time in msg.obj is not read here; the field filled by the AsyncTask is
                    // used instead.
                    case EPO_URL_LAST_MODIFIED_TIME_FOUND:
                        // load the stored epo file last modified time for this watch mac address
                        WatchOp.watch_connected.epo_file_last_modified_time = AppBase.dbOp.getMyWatchEpoFileLastModifiedTime(WatchOp.watch_connected.mac_address);

                        // check if the local epo file exists, if not, download the epo file;
                        // if exists, check if the local epo file last modified time is the same with the url epo file last modified time,
                        // if same, write this epo file; if no, download the epo file
                        OnEpoUrlLastModifiedTimeFound(epo_url_file_last_modified_time);
                        // For example, if the file is present and the stored time equals the
                        // server time, the next step is WRITE_EPO. A missing file or any
                        // difference in time leads to DOWNLOAD_EPO.
                        if (FileOp.checkFileExist(epo_filepath) && epo_url_file_last_modified_time == WatchOp.watch_connected.epo_file_last_modified_time) {
                            if (handler != null) handler.obtainMessage(TASK.WRITE_EPO.ordinal()).sendToTarget();
                        } else {
                            if (handler != null) handler.obtainMessage(TASK.DOWNLOAD_EPO.ordinal()).sendToTarget();
                        }
                        break;
                    case DOWNLOAD_EPO:
                        download_epo();
                        break;
                    // The server time is saved both on the in-memory watch object and in the
                    // database, so a later run can skip the download while the server file is
                    // unchanged.
                    case EPO_DOWNLOADED:
                        // update the local epo file last modified time for this watch mac address
                        WatchOp.watch_connected.epo_file_last_modified_time = epo_url_file_last_modified_time;
                        OnEpoDownloaded();
                        AppBase.dbOp.updateMyWatchEpoFileLastModifiedTime(WatchOp.watch_connected.mac_address, epo_url_file_last_modified_time);

                        if (handler != null)
                            handler.obtainMessage(TASK.CHECK_AND_ZIP.ordinal()).sendToTarget();
                        break;
                    // After a download, a non-zip file is zipped before it is written.
                    case CHECK_AND_ZIP:
                        check_epo_and_zip();
                        OnEpoZipped();

                        if (handler != null)
                            handler.obtainMessage(TASK.WRITE_EPO.ordinal()).sendToTarget();
                        break;
                    // This branch unzips instead, then goes on to the same write step.
                    case CHECK_AND_UNZIP:
                        check_epo_and_unzip();
                        OnEpoUnzipped();

                        if (handler != null)
                            handler.obtainMessage(TASK.WRITE_EPO.ordinal()).sendToTarget();
                        break;
                    case WRITE_EPO:
                        write_epo();
                        break;
                    case LENGTH_WRITTEN:
                        // The writer sends length_written boxed as an Integer, so this cast
                        // unboxes it.
                        int epo_length = (int) msg.obj;
                        // Multiplying by 100L does the math in long, so large byte counts cannot
                        // overflow int. For example, 51200 of 204800 bytes gives 25%, and a total
                        // of 0 shows 100%.
                        epo_writer_tv_percent.setText(String.format(Locale.ENGLISH, "%d%%", total_length > 0 ? epo_length * 100L / total_length : 100));
                        OnLengthWritten(epo_length);
                        break;
                    case REBOOT:
                        Log.d(TAG, "reboot");
                        WatchOP_EOC05.reboot();
                        break;
                    case COMPLETED:
                        OnCompleted();
                        break;
                    case ERROR:
                        String error = (String) msg.obj;
                        UiOp.toast_message(activity, error, true);
                        break;
                    case ERROR_TASK:
                        UiOp.toast_message(activity, "Wrong task index: " + task_index, true);
                        break;
                }
            }
        };

        // The first step waits 500 ms after the status view is requested. The null check skips the
        // step if stop() ran in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (handler != null)
                    handler.obtainMessage(TASK.PREPARE_EPO_FILEPATH.ordinal()).sendToTarget();
            }
        }, 500);

    }

    /**
     * The local name takes its base from EPO_FILENAME and its extension from the download URL, so
     * a URL ending in .zip gives the base name plus .zip in the download folder. The server time
     * lookup then starts in the background.
     */
    public void prepare_epo_filepath() {
        // get epo file extension
        epo_url = WatchOP_EOC05.EPO_DOWNLOAD_LINK;
        String epo_file_extension = FileOp.getFileExtension(epo_url);
        String epo_filename = FileOp.getPrimaryFilename(WatchOP_EOC05.EPO_FILENAME);
        epo_filename += "." + epo_file_extension;
        epo_filepath = FileOp.combinePath(AppBase.folder_download, epo_filename);

        task = new GetUrlLastModifiedTime();
        task.execute(epo_url);
    }

    public void download_epo() {
        // Only the exact response "HTTP OK" sets the shared downloaded flag and sends
        // EPO_DOWNLOADED. Any other response is only logged, and no further step is sent.
        epo_downloader = new HttpOp.AsyncHttpDownloadFile(epo_url, epo_filepath) {
            @Override
            public void OnBackgroundResponse(String response) {
                if (response.equals("HTTP OK")) {
                    WatchOP_EOC05.is_epo_downloaded = true;
                    if (EpoWriter.this.handler != null)
                        EpoWriter.this.handler.obtainMessage(TASK.EPO_DOWNLOADED.ordinal()).sendToTarget();
                    epo_downloader = null;
                } else {
                    Log.d(EpoWriter.TAG, String.format(Locale.ENGLISH, "Download fail: %s", response));
                }
            }
        };
    }

    /**
     * The extension check ignores case, so ZIP also counts. On success the path points at
     * EPO_FILENAME in the download folder. An IOException is logged and leaves the path unchanged,
     * so the write uses the original file.
     */
    public void check_epo_and_unzip() {
        // check the epo file extension, if zip, unzip it
        String epo_file_extension = FileOp.getFileExtension(epo_filepath);
        if (epo_file_extension.toLowerCase().equals("zip")) {
            try {
                FileOp.unzip(epo_filepath, AppBase.folder_download);
                epo_filepath = FileOp.combinePath(AppBase.folder_download, WatchOP_EOC05.EPO_FILENAME);
            } catch (IOException e) {
                Log.d(TAG, String.format(Locale.ENGLISH, "UnZip fail: %s", e.toString()));
            }
        }
    }

    /**
     * A file whose extension is not zip, in any case, is zipped into the download folder, and the
     * path then becomes EPO_FILENAME in that folder. A .zip file is left as it is.
     */
    public void check_epo_and_zip() {
        // check the epo file extension, if not zip, zip it
        String epo_file_extension = FileOp.getFileExtension(epo_filepath);
        if (!epo_file_extension.toLowerCase().equals("zip")) {
            FileOp.zip(epo_filepath, AppBase.folder_download);
            epo_filepath = FileOp.combinePath(AppBase.folder_download, WatchOP_EOC05.EPO_FILENAME);
        }
    }

    /**
     * Starts a BLE write of epo_filepath to the watch's EPO folder, named with the primary part of
     * EPO_FILENAME and typed SONY_CEP. Progress and completion reach the status view only through
     * handler messages.
     */
    public void write_epo() {
        file_writer = new EOC05_File_Writer(activity, WatchOp.bleOp, WatchOp.watch_connected.mac_address, WatchOP_EOC05.UUID_SERVICE,
                WatchOP_EOC05.UUID_CHARACTERISTIC_2, WatchOP_EOC05.FILE_TYPE.SONY_CEP, epo_filepath, null, WatchOP_EOC05.WATCH_FOLDER_EPO,
                FileOp.getPrimaryFilename(WatchOP_EOC05.EPO_FILENAME)) {
            @Override
            public void OnDisconnected(String watch_mac_address, WRITE_TASK task) {
                EpoWriter.this.OnDisconnected();
                Log.d(EpoWriter.TAG, "disconnected");
            }

            @Override
            public void OnError(String watch_mac_address, WRITE_TASK task, Error error) {
                EpoWriter.this.OnError(error);
                Log.d(EpoWriter.TAG, String.format(Locale.ENGLISH, "Write fail: %s", error.toString()));
            }

            @Override
            public void OnSourceReadSuccess(String watch_mac_address, int source_length) {
                EpoWriter.this.OnSourceRead(source_length);
                // total_length is stored in bytes as reported by the writer; the percent view is
                // computed from it on LENGTH_WRITTEN.
                EpoWriter.this.total_length = source_length;
            }

            @Override
            public void OnFileLengthWritten(String watch_mac_address, int length_written) {
                // written_length is kept as the last reported count, while the handler computes
                // the percent from the value carried in the message.
                EpoWriter.this.written_length = length_written;
                if (EpoWriter.this.handler != null)
                    EpoWriter.this.handler.obtainMessage(TASK.LENGTH_WRITTEN.ordinal(), length_written).sendToTarget();
            }

            @Override
            public void OnCompleted(String watch_mac_address) {
                // COMPLETED is sent one second later, but the writer is stopped and released right
                // away.
                if (EpoWriter.this.handler != null)
                    EpoWriter.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (EpoWriter.this.handler != null)
                                EpoWriter.this.handler.obtainMessage(TASK.COMPLETED.ordinal()).sendToTarget();
                        }
                    }, 1000);
                EpoWriter.this.file_writer.stop();
                EpoWriter.this.file_writer = null;
                Log.d(EpoWriter.TAG, "completed");
            }
        }.start();
    }

    /**
     * Senders and the handler both map messages through ordinal(), so the declaration order here
     * decides every msg.what value.
     */
    enum TASK {
        PREPARE_EPO_FILEPATH,
        EPO_URL_LAST_MODIFIED_TIME_FOUND,
        DOWNLOAD_EPO,
        EPO_DOWNLOADED,
        CHECK_AND_ZIP,
        CHECK_AND_UNZIP,
        WRITE_EPO,
        LENGTH_WRITTEN,
        REBOOT,
        COMPLETED,
        ERROR,
        ERROR_TASK,
    }

    private class GetUrlLastModifiedTime extends AsyncTask<String, Integer, Long> {

        @Override
        protected Long doInBackground(String... params) {
            // Without a connection it returns -1 and skips the server. onPostExecute turns any
            // value that is not positive into the "No internet connection!" error.
            if (!NetOp.isInternetConnected(AppBase.app_context)) return -1L;
            String url = params[0];
            epo_url_file_last_modified_time = HttpOp.getUrlLastModifiedTime(url);
            return epo_url_file_last_modified_time;
        }

        protected void onProgressUpdate() {
            return;
        }

        /**
         * Runs on the UI thread after the lookup. A positive time moves on to the comparison step,
         * with the time also carried in msg.obj.
         */
        protected void onPostExecute(Long last_modified) {
            if (handler != null) {
                if (last_modified > 0)
                    handler.obtainMessage(TASK.EPO_URL_LAST_MODIFIED_TIME_FOUND.ordinal(), last_modified).sendToTarget();
                else
                    handler.obtainMessage(TASK.ERROR.ordinal(), "No internet connection!").sendToTarget();
            }
        }
    }

    /**
     * These On... methods do nothing here; a subclass can override them to follow each stage. They
     * are called from handler steps or from the writer's callbacks.
     */
    public void OnDisconnected() {
    }

    public void OnSourceRead(int epo_length) {
    }

    public void OnLengthWritten(int epo_length) {
    }

    public void OnError(EOC05_File_Writer.Error error) {
    }

    public void OnCompleted() {
    }

    public void OnEpoUrlLastModifiedTimeFound(long epo_url_file_last_modified_time) {
    }

    public void OnEpoDownloaded() {
    }

    public void OnEpoZipped() {
    }

    public void OnEpoUnzipped() {
    }
}
