package com.torbeza.divestory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The error paths of writing a file onto the stand-in watch, with the writer made as
 * EpoWriter.write_epo makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileWriterTest {
    static final String ADDRESS = "C0:FF:EE:00:00:05";
    Activity activity;
    File source;
    ArrayList<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        source = File.createTempFile("cep_pak", ".zip");
        Files.write(source.toPath(), new byte[3000]);
    }

    /**
     * Runs on_first_block only when the reported length equals BLOCK_SIZE_WRITE exactly, so it
     * fires once, at the end of the first block.
     */
    private void write(WatchOP_EOC05.FILE_TYPE type, String source_filepath, Runnable on_first_block) {
        new EOC05_File_Writer(activity, WatchOp.bleOp, ADDRESS, WatchOP_EOC05.UUID_SERVICE, WatchOP_EOC05.UUID_CHARACTERISTIC_2,
                type, source_filepath, null, "MWOS", "cep_pak") {
            @Override
            public void OnFileLengthWritten(String address_, int length_written) {
                if (length_written == WatchOP_EOC05.BLOCK_SIZE_WRITE)
                    on_first_block.run();
            }

            @Override
            public void OnCompleted(String address_) {
                events.add("completed");
            }

            @Override
            public void OnError(String address_, WRITE_TASK task, Error error) {
                events.add(task + " " + error);
            }

            @Override
            public void OnDisconnected(String address_, WRITE_TASK task) {
                events.add("disconnected");
            }
        }.start();
    }

    @Test
    public void an_unreadable_source_is_an_error() throws Exception {
        // Names a file in the temp folder that setUp never creates.
        write(WatchOP_EOC05.FILE_TYPE.SONY_CEP, new File(source.getParent(), "missing.zip").getPath(), () -> { });

        assertTrue(TestSupport.pump(() -> !events.isEmpty(), 5000));
        assertEquals("READ_SOURCE SOURCE_UNREADABLE", events.get(0));
    }

    @Test
    public void a_file_type_the_watch_has_no_folder_for_is_refused() throws Exception {
        write(WatchOP_EOC05.FILE_TYPE.FONT_ZIP, source.getPath(), () -> { });

        assertTrue(TestSupport.pump(() -> !events.isEmpty(), 5000));
        assertEquals("CREATE_OPEN_FILE REFUSED", events.get(0));
    }

    @Test
    public void a_watch_that_stops_acknowledging_is_an_error_after_the_retries() throws Exception {
        // The acknowledgements stop coming once the indication is off
        write(WatchOP_EOC05.FILE_TYPE.SONY_CEP, source.getPath(), () -> WatchOp.bleOp.disable_Notification(ADDRESS,
                WatchOP_EOC05.UUID_SERVICE, WatchOP_EOC05.UUID_CHARACTERISTIC_2));

        // In the stub BleOp, disable_Notification removes the indication as well, so the watch's
        // acknowledgements are dropped before they are sent. The whole-list comparison below shows
        // that the write fails once and that nothing follows.
        assertTrue(TestSupport.pump(() -> !events.isEmpty(), 60000));
        assertEquals("[WRITE_BLOCK NO_RESPONSE]", events.toString());
    }

    @Test
    public void a_disconnection_reaches_OnDisconnected() throws Exception {
        write(WatchOP_EOC05.FILE_TYPE.SONY_CEP, source.getPath(), WatchOP_EOC05::reboot);

        assertTrue(TestSupport.pump(() -> events.contains("disconnected"), 5000));
    }
}
