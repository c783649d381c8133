package com.oblatix.news.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.BitmapLruCache.CacheMode;

/** The bitmap cache: memory and disk, each an LRU by size. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCacheTest {

    private static Bitmap solid(int color) {
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888); // 400 bytes
        b.eraseColor(color);
        return b;
    }

    @Test
    public void levelsAndEviction() {
        BitmapLruCache shared = Repository.getInstance(RuntimeEnvironment.getApplication()).getBitmapCache();
        Bitmap red = solid(Color.RED);
        shared.put("http://www.newsfeed.example/images/1.png", red, CacheMode.BOTH);
        assertSame(red, shared.getFromMemoryCache("http://www.newsfeed.example/images/1.png"));

        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "test-images");
        BitmapLruCache cache = new BitmapLruCache(dir, 1000, 10000);
        cache.put("a", solid(Color.BLUE), CacheMode.DISK);
        assertNull(cache.getFromMemoryCache("a"));
        assertEquals(Color.BLUE, cache.get("a", CacheMode.BOTH).getPixel(5, 5));
        assertNotNull(cache.getFromMemoryCache("a")); // a disk hit is kept in memory

        // Memory holds two of 400 bytes: the least recently used goes.
        cache.put("b", solid(Color.GREEN), CacheMode.MEMORY);
        cache.getFromMemoryCache("a");
        cache.put("c", solid(Color.GREEN), CacheMode.MEMORY);
        assertNull(cache.getFromMemoryCache("b"));
        assertNotNull(cache.getFromMemoryCache("a"));

        // Disk: another cache on the folder sees it; a tiny one keeps none.
        assertEquals(Color.BLUE, new BitmapLruCache(dir, 1000, 10000).get("a", CacheMode.DISK).getPixel(0, 0));
        assertNull(new BitmapLruCache(dir, 1000, 10000).get("b", CacheMode.DISK));
        BitmapLruCache tiny = new BitmapLruCache(new File(dir, "tiny"), 1000, 10);
        tiny.put("x", solid(Color.RED), CacheMode.DISK);
        assertNull(tiny.get("x", CacheMode.DISK));
        assertNull(cache.get(null, CacheMode.BOTH));
    }
}
