package com.torbeza.divestory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;

import com.syntak.library.BleOp;
import com.syntak.library.StandInWatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;
import java.util.function.BiFunction;

/**
 * Reading files off the stand-in watch through WatchOp.bleOp, as AppBase sets it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileReaderTest {
    static final String ADDRESS = "C0:FF:EE:00:00:05";
    // 2 full blocks of 256 packets of 19 bytes and a short one
    byte[] file = new byte[2 * 256 * 19 + 1000];
    File folder = new File(StandInWatch.folder(), "DIVELOG");
    File target;
    Activity activity;
    ArrayList<String> events = new ArrayList<>();
    /**
     * Set only by the buffer form of OnCompleted; the second test expects that form when the
     * target path is null.
     */
    byte[] buffer_read;

    @Before
    public void setUp() throws Exception {
        // Clears files left by earlier runs, so the folder holds just the two files written below.
        TestSupport.delete(folder);
        folder.mkdirs();
        // A fixed seed gives the same bytes on every run.
        new Random(5).nextBytes(file);
        Files.write(new File(folder, "DL000002.BIN").toPath(), file);
        // A ten-byte neighbour, so the assertions also show that index 1 reaches the random file
        // and not this one.
        Files.write(new File(folder, "DL000001.BIN").toPath(), new byte[10]);
        target = File.createTempFile("read", ".bin");
        activity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Starts a reader for the given index with file.length as the length to expect. Each callback
     * becomes one entry in events, in the order the reader calls them, so a test can compare the
     * whole list.
     */
    private EOC05_File_Reader reader(BleOp bleOp, int index, String target_filepath) throws Exception {
        EOC05_File_Reader reader = new EOC05_File_Reader(activity, bleOp, ADDRESS, WatchOP_EOC05.UUID_SERVICE,
                WatchOP_EOC05.UUID_CHARACTERISTIC_3, WatchOP_EOC05.UUID_CHARACTERISTIC_4,
                WatchOP_EOC05.WATCH_FOLDER_DIVELOG, index, file.length, target_filepath) {
            @Override
            public void OnCompleted(String address_, String filename) {
                events.add("completed " + filename);
            }

            @Override
            public void OnCompleted(String address_, byte[] buffer, int length) {
                buffer_read = buffer;
                events.add("completed " + length);
            }

            @Override
            public void OnError(String address_, String filename, String msg) {
                events.add("error " + msg);
            }

            @Override
            public void OnLengthRead(String address_, String filename, int length_read) {
                events.add("read " + length_read);
            }

            @Override
            public void OnDisconnected(String address_) {
                events.add("disconnected");
            }
        };
        reader.start();
        return reader;
    }

    /**
     * A link to the stand-in watch whose received values pass through change.
     */
    private BleOp link(BiFunction<UUID, byte[], byte[]> change) {
        BleOp link = new BleOp(activity) {
            @Override
            public BluetoothGattCharacteristic get_Characteristic_received(String address) {
                BluetoothGattCharacteristic received = super.get_Characteristic_received(address);
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(received.getUuid(), 0, 0);
                characteristic.setValue(change.apply(received.getUuid(), received.getValue().clone()));
                return characteristic;
            }
        };
        // Commands go out through WatchOp.bleOp, so the reader and the commands share the link
        WatchOp.bleOp = link;
        return link;
    }

    private boolean ended() {
        // Completion, error and disconnection all end a read; "read N" progress events do not.
        return events.stream().anyMatch(event -> !event.startsWith("read"));
    }

    @Test
    public void a_file_of_several_blocks_is_read_into_the_target_file() throws Exception {
        EOC05_File_Reader reader = reader(WatchOp.bleOp, 1, target.getPath());

        assertTrue(TestSupport.pump(this::ended, 20000));
        // Each full block is 256 packets of 19 bytes, so 256 × 19 = 4864. The last block carries
        // the remaining 10728 − 2 × 4864 = 1000 bytes.
        assertEquals(java.util.List.of("read 4864", "read 4864", "read 1000", "completed " + target.getPath()), events);
        assertArrayEquals(file, Files.readAllBytes(target.toPath()));

        // stop ends the reader's looper thread
        Field field = EOC05_File_Reader.class.getDeclaredField("threadLooper");
        // threadLooper is private, so setAccessible opens it. The thread is fetched before stop so
        // that join can wait up to five seconds for it to end.
        field.setAccessible(true);
        Thread thread = (Thread) field.get(reader);
        reader.stop();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void without_a_target_the_bytes_are_handed_over() throws Exception {
        reader(WatchOp.bleOp, 1, null);

        assertTrue(TestSupport.pump(this::ended, 20000));
        assertEquals("completed " + file.length, events.get(events.size() - 1));
        assertArrayEquals(file, buffer_read);
    }

    @Test
    public void a_short_block_a_block_with_a_wrong_checksum_and_a_lost_summary_are_asked_for_again() throws Exception {
        // The link loses one packet of the first block, spoils the sum of the second and loses the
        // summary of the third, once each
        int[] packets = {0}, summaries = {0};
        // The counters live in one-element arrays because a lambda can capture only effectively
        // final locals. They keep counting past 7, 3 and 5, so each fault happens just once and
        // the retries can succeed.
        reader(link((uuid, value) -> {
            if (uuid.equals(WatchOP_EOC05.UUID_CHARACTERISTIC_3) && ++packets[0] == 7)
                return new byte[0];
            if (uuid.equals(WatchOP_EOC05.UUID_CHARACTERISTIC_4) && ++summaries[0] == 3)
                value[4]++;
            // Both summary conditions read the same counter. The third summary gets byte 4 raised
            // by one, which breaks its checksum, and the fifth is replaced by an empty value.
            return uuid.equals(WatchOP_EOC05.UUID_CHARACTERISTIC_4) && summaries[0] == 5 ? new byte[0] : value;
        }), 1, target.getPath());

        assertTrue(TestSupport.pump(this::ended, 20000));
        assertEquals("completed " + target.getPath(), events.get(events.size() - 1));
        assertArrayEquals(file, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void a_block_whose_checksum_keeps_failing_ends_in_an_error_after_the_retries() throws Exception {
        // Every summary is spoiled, so no block ever passes its check and no "read" event is ever
        // reported.
        reader(link((uuid, value) -> {
            if (uuid.equals(WatchOP_EOC05.UUID_CHARACTERISTIC_4))
                value[4]++;
            return value;
        }), 1, target.getPath());

        assertTrue(TestSupport.pump(this::ended, 40000));
        assertEquals(java.util.List.of("error Tried 20 times"), events);
    }

    @Test
    public void a_watch_that_stops_answering_ends_in_an_error_after_the_retries() throws Exception {
        reader(WatchOp.bleOp, 7, target.getPath());

        assertTrue(TestSupport.pump(this::ended, 40000));
        assertEquals(java.util.List.of("error Tried 20 times"), events);
    }

    @Test
    public void a_disconnection_reaches_OnDisconnected() throws Exception {
        reader(WatchOp.bleOp, 1, target.getPath());
        WatchOP_EOC05.setAddress(ADDRESS);
        WatchOP_EOC05.reboot();

        assertTrue(TestSupport.pump(() -> events.contains("disconnected"), 5000));
    }
}
