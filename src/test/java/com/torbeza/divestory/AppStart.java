package com.torbeza.divestory;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;
import com.syntak.library.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import epo.EpoServer;

/**
 * The README's start: serves -Depo.file (else a made-up EPO file) from the stand-in EPO server,
 * launches MainActivity for the watch -Daddress through AppBase as Android does, runs until the
 * EPO update ends, and prints its log and where the file landed on the stand-in watch.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Run with -Daddress to target another watch; the default is the address DataStructTest
        // uses too.
        String address = System.getProperty("address", "C0:FF:EE:00:00:05");
        File served_root = Files.createTempDirectory("epo-server").toFile();
        File served = new File(served_root, "divestory/epo/cep_pak.zip");
        served.getParentFile().mkdirs();
        if (System.getProperty("epo.file") != null) {
            Files.copy(new File(System.getProperty("epo.file")).toPath(), served.toPath());
        } else {
            // 20000 random bytes, not a real EPO file: only the transfer and the byte-for-byte
            // copy are checked.
            byte[] epo = new byte[20000];
            new Random().nextBytes(epo);
            Files.write(served.toPath(), epo);
        }
        HttpsServer server = EpoServer.start(served_root);

        // Robolectric reports each broadcast on stderr; the app's own log goes to stdout
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        ShadowLog.stream = System.out;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("address", address);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The update counts as ended at the first log line under the tag "EpoWriter", within
        // 120000 ms.
        boolean ended = TestSupport.pump(() -> ShadowLog.getLogsForTag("EpoWriter").size() > 0, 120000);
        // A condition that is never true pumps the full 1500 ms, so work queued after that log
        // line runs before results are read.
        TestSupport.pump(() -> false, 1500);
        ShadowLog.stream = null;
        System.setErr(err);
        server.stop(0);

        File on_watch = new File(StandInWatch.folder(), "MWOS/cep_pak.zip");
        System.out.println("Status window shown: " + ((TextView) activity.findViewById(R.id.tv_percent)).getText());
        System.out.println("EPO file from " + WatchOP_EOC05.EPO_DOWNLOAD_LINK + " downloaded to " + AppBase.folder_download
                + ", server time " + AppBase.dbOp.getMyWatchEpoFileLastModifiedTime(address) + " stored for " + address);
        System.out.println("EPO file on the stand-in watch: " + on_watch.getAbsolutePath() + " (" + on_watch.length() + " bytes, "
                + (Arrays.equals(Files.readAllBytes(served.toPath()), Files.readAllBytes(on_watch.toPath())) ? "identical to" : "NOT identical to")
                + " the server's)");
        // Cleanup comes before assertTrue, so a timed-out run still removes the served files.
        TestSupport.delete(served_root);
        assertTrue(ended);
    }
}
