/*
 * Checks the file logger: the level and filter given to Logger.setLogSettings decide which lines
 * reach the log directory, and processLogSending finishes the active file so that an upload task
 * can post and delete it. The first test takes its level from a parsed VAST document and holds the
 * upload in a captured executor until the file has been read. The second checks that a brief log
 * is kept only when sending is asked with true after an error. A local HTTP server set as proxy
 * receives the upload, and tearDown resets the settings to null so no test inherits a level.
 */
package ru.evrivia.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.evrivia.sdk.Evrivia;
import ru.evrivia.sdk.vast.tracking.VASTModel;
import standin.StandInServer;
import testutil.Wait;

/** The log file: level and filter from the VAST model, finished and handed to LogUploadTask. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(new File("stubs/data"), 0).start().useAsProxy();
        Evrivia.initialize(RuntimeEnvironment.getApplication(), "sovsport");
    }

    @After
    public void tearDown() {
        server.stop();
        Logger.setLogSettings(null, null);
    }

    private File[] logs() {
        File[] files = Logger.getLoggingDir().listFiles();
        // listFiles gives null when the directory does not exist, which counts here as no logs.
        return files == null ? new File[0] : files;
    }

    private String text(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    @Test
    public void serverLogLevelDecidesWhatIsWrittenAndTheFinishedLogIsUploaded() throws Exception {
        String vast = Files.readString(new File("stubs/data/adv.adserver.example/vast").toPath())
                .replace(">FULL<", ">full<");
        VASTModel model = new VASTModel(TimeFormatter.parseDocument(vast, 3L), 3L);
        assertEquals(LogLevel.FULL, model.getLogLevel());
        Logger.setLogSettings(model.getLogLevel(), model.getLogFilter());

        // The upload waits until the written file has been read here
        List<Runnable> uploads = new ArrayList<>();
        // AsyncTask work is collected in uploads instead of run, so the finished file stays on
        // disk to be read.
        ShadowPausedAsyncTask.overrideExecutor(uploads::add);
        Logger.d("Test", "debug line");
        Logger.v("Test", "verbose line");
        Logger.processLogSending(false);

        // processLogSending finished the active file
        File log = Arrays.stream(logs()).filter(f -> !f.getName().endsWith(".tmp")).findFirst().get();
        assertTrue(text(log).contains("D/Test: debug line"));
        // At FULL the debug line is written and the verbose one is not.
        assertFalse(text(log).contains("verbose line"));
        // LogUploadTask posts the finished file to the server and deletes it after the 200
        new Thread(uploads.get(0)).start();
        Wait.until(() -> !log.exists());
        assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith("POST adv.adnetwork.example /appdata/ ")));
    }

    @Test
    public void briefLogIsSentOnlyAfterAnErrorAndFilterKeepsMatchingLines() throws Exception {
        Logger.setLogSettings(LogLevel.BRIEF, "VastAdLoader|Player");
        Logger.i("VastAdLoader", "first");
        Logger.processLogSending(false);
        // With BRIEF and the false argument, nothing is left in the directory.
        assertEquals(0, logs().length);

        Logger.d("VastAdLoader", "debug line");
        Logger.e("Other", "unfiltered error");
        Logger.e("VASTPlayer", "player error");
        Logger.processLogSending(true);

        assertEquals(1, logs().length);
        assertTrue(text(logs()[0]).endsWith("E/VASTPlayer: player error\n"));
        // Of the three lines only the error whose tag contains Player is kept: the VastAdLoader
        // line is debug, and the Other tag misses the filter, so the file holds one line.
        assertEquals(1, text(logs()[0]).split("\n").length);
    }
}
