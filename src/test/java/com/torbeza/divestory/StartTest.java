package com.torbeza.divestory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;
import com.syntak.library.StandInWatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import epo.EpoServer;

/**
 * The start and the EPO update, from MainActivity through AppBase as Android runs them, against the
 * stand-in EPO server and the stand-in watch.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static final String ADDRESS = "C0:FF:EE:00:00:05";
    File served_root;
    File served;
    File on_watch = new File(StandInWatch.folder(), "MWOS/cep_pak.zip");
    HttpsServer server;

    @Before
    public void setUp() throws Exception {
        served_root = Files.createTempDirectory("epo").toFile();
        served = new File(served_root, "divestory/epo/cep_pak.zip");
        served.getParentFile().mkdirs();
        serve(3000, 1_700_000_000_000L);
        // Deleted first, so a file left by an earlier test cannot pass the byte comparisons.
        on_watch.delete();
        server = EpoServer.start(served_root);
    }

    @After
    public void tearDown() {
        server.stop(0);
        TestSupport.delete(served_root);
    }

    /**
     * Seeding Random with the time gives different content for each timestamp. The bytes are read
     * back from disk, so the caller compares against exactly what is served.
     */
    private byte[] serve(int length, long time) throws Exception {
        byte[] epo = new byte[length];
        new Random(time).nextBytes(epo);
        Files.write(served.toPath(), epo);
        served.setLastModified(time);
        return Files.readAllBytes(served.toPath());
    }

    /**
     * ShadowLog keeps logs across activity starts within one test, so the count grows by one for
     * each finished update: 1, 2, then 3 in the reuse test.
     */
    private long completed() {
        return ShadowLog.getLogsForTag("EpoWriter").stream().filter(log -> log.msg.equals("completed")).count();
    }

    private ActivityController<MainActivity> start_and_wait(int completed) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("address", ADDRESS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertTrue(TestSupport.pump(() -> completed() == completed, 60000));
        return controller;
    }

    @Test
    public void start_downloads_the_epo_file_and_writes_it_onto_the_watch() throws Exception {
        byte[] epo = Files.readAllBytes(served.toPath());
        MainActivity activity = start_and_wait(1).get();

        assertTrue(new File(AppBase.folder_download).isDirectory());
        assertNotNull(WatchOp.bleOp);
        assertEquals(ADDRESS, WatchOp.watch_connected.mac_address);
        assertEquals("100%", ((TextView) activity.findViewById(R.id.tv_percent)).getText().toString());
        assertArrayEquals(epo, Files.readAllBytes(new File(AppBase.folder_download, "cep_pak.zip").toPath()));
        assertArrayEquals(epo, Files.readAllBytes(on_watch.toPath()));
        assertEquals(1_700_000_000_000L, AppBase.dbOp.getMyWatchEpoFileLastModifiedTime(ADDRESS));
        // Another address was never updated, so its stored time is 0.
        assertEquals(0, AppBase.dbOp.getMyWatchEpoFileLastModifiedTime("C0:FF:EE:00:00:06"));
    }

    @Test
    public void an_empty_epo_file_is_written_whole() throws Exception {
        serve(0, 1_700_000_000_000L);
        MainActivity activity = start_and_wait(1).get();

        assertEquals("100%", ((TextView) activity.findViewById(R.id.tv_percent)).getText().toString());
        assertEquals(0, on_watch.length());
    }

    @Test
    public void the_local_file_is_reused_until_the_server_has_a_newer_one() throws Exception {
        // The first activity is torn down before the next start builds a new one.
        start_and_wait(1).pause().stop().destroy();
        byte[] local = new byte[2000];
        Files.write(new File(AppBase.folder_download, "cep_pak.zip").toPath(), local);

        // The server still has the same timestamp, so the second start is expected to write the
        // 2000 local zero bytes rather than download again.
        start_and_wait(2).pause().stop().destroy();
        assertArrayEquals(local, Files.readAllBytes(on_watch.toPath()));

        // This timestamp is 100000 ms later than the first, so the third start downloads again and
        // stores the new time.
        byte[] newer = serve(5000, 1_700_000_100_000L);
        start_and_wait(3);
        assertArrayEquals(newer, Files.readAllBytes(on_watch.toPath()));
        assertEquals(1_700_000_100_000L, AppBase.dbOp.getMyWatchEpoFileLastModifiedTime(ADDRESS));
    }

    @Test
    public void without_network_the_update_says_so() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the update ends in the toast and stores no time.
        shadowOf(manager).setActiveNetworkInfo(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("address", ADDRESS);
        Robolectric.buildActivity(MainActivity.class, intent).setup();

        assertTrue(TestSupport.pump(() -> "No internet connection!".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(0, AppBase.dbOp.getMyWatchEpoFileLastModifiedTime(ADDRESS));
    }
}
