/*
 * Works on one VASTModel parsed from the stub VAST document, with its first media file selected,
 * and stores it in EvriviaCache under different unit names. saveWithMedia saves the model and then
 * writes a 16-byte file at the selected media's path, since a saved model counts as ready only
 * while that media file exists. The tests then check readiness, the fields read back from the
 * file, and the ways an ad stops being ready: release, expiry by file age and delivery.
 */
package ru.evrivia.sdk.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.evrivia.sdk.Evrivia;
import ru.evrivia.sdk.SdkConstants;
import ru.evrivia.sdk.util.LogLevel;
import ru.evrivia.sdk.util.TimeFormatter;
import ru.evrivia.sdk.vast.tracking.MediaFile;
import ru.evrivia.sdk.vast.tracking.TrackingEvent;
import ru.evrivia.sdk.vast.tracking.VASTModel;

/** The ad cache: models kept as files, ready only with their media, until expired or delivered. */
@RunWith(RobolectricTestRunner.class)
public class EvriviaCacheTest {
    private VASTModel model;

    @Before
    public void setUp() throws Exception {
        Evrivia.initialize(RuntimeEnvironment.getApplication(), "sovsport");
        String vast = Files.readString(new File("stubs/data/adv.adserver.example/vast").toPath());
        model = new VASTModel(TimeFormatter.parseDocument(vast, 7L), 7L);
        // The restored model must keep this selection, as the first test checks.
        model.setSelectedMediaFile((MediaFile) model.getMediaFiles().get(0));
    }

    private void saveWithMedia(String unit) throws Exception {
        EvriviaCache.saveModel(unit, model);
        // "sample-1001" is the id of that first media file; the bytes written only need to exist.
        File media = EvriviaCache.getMediaFile("sample-1001");
        media.getParentFile().mkdirs();
        Files.write(media.toPath(), new byte[16]);
    }

    @Test
    public void modelIsReadBackFromItsFileWithMediaSelectedAndServerSettings() throws Exception {
        // Removes media left by an earlier save, so the model alone shows as not ready.
        EvriviaCache.getMediaFile("sample-1001").delete();
        EvriviaCache.saveModel("file", model);
        assertFalse(EvriviaCache.isAdReady("file"));
        saveWithMedia("file");
        assertTrue(EvriviaCache.isAdReady("file"));

        VASTModel restored = EvriviaCache.restoreModel("file");
        // Read back from its file as a new object, not returned from memory.
        assertNotSame(model, restored);
        assertEquals("sample-1001", restored.getSelectedMediaFile().getId());
        // Bitrate, duration, skip time, cost, log level, tracking, click and impression URLs all
        // survive the round trip.
        assertEquals(Integer.valueOf(500), restored.getSelectedMediaFile().getBitrate());
        assertEquals(10000L, restored.getDuration());
        assertEquals(5000L, restored.getSkipTime());
        assertEquals(new BigDecimal("12.50"), restored.getCost());
        assertEquals(LogLevel.FULL, restored.getLogLevel());
        assertEquals(List.of("http://adv.adserver.example/track/complete"), restored.getTrackingUrls().get(TrackingEvent.complete));
        assertEquals("http://adv.adserver.example/landing", restored.getVideoClicks().getClickThrough());
        assertEquals(List.of("http://adv.adserver.example/track/impression"), restored.getImpressions());
        // A document with no Ad has no ad id
        assertNull(new VASTModel(TimeFormatter.parseDocument("<VAST version=\"2.0\"/>", 7L), 7L).getAdId());

        // Released once: the next show needs a new load
        assertEquals("sample-1001", EvriviaCache.releaseModel("file").getSelectedMediaFile().getId());
        assertFalse(EvriviaCache.isAdReady("file"));
    }

    @Test
    public void expiredOrDeliveredAdIsNoLongerReady() throws Exception {
        saveWithMedia("old");
        // The model's file is "vast_" plus the unit name in the app's cache directory.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "vast_old");
        // Backdates the file one minute past CACHE_TTL_MS.
        file.setLastModified(System.currentTimeMillis() - SdkConstants.CACHE_TTL_MS - 60000L);
        assertFalse(EvriviaCache.isAdReady("old"));
        assertNull(EvriviaCache.restoreModel("old"));
        // Reading an expired model returns null and deletes its file.
        assertFalse(file.exists());

        saveWithMedia("shown");
        assertTrue(EvriviaCache.isAdReady("shown"));
        // After delivery the model is no longer ready, but the media file it used remains.
        EvriviaCache.adDelivered("shown");
        assertFalse(EvriviaCache.isAdReady("shown"));
        // The media stays cached for the next ad that plays it
        assertTrue(EvriviaCache.contains("sample-1001"));
    }
}
