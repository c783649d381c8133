/*
 * Stand-in for uk.co.senab.bitmapcache.BitmapLruCache (Maven Central serves only 2.3, which lacks
 * CacheMode). A small bitmap cache by URL: an LRU in memory, sized in bytes, and an LRU folder of PNG
 * files on disk, sized in bytes. Only the members the project calls.
 */
package uk.co.senab.bitmapcache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

public class BitmapLruCache {

    /** Which levels a get or put uses. */
    public enum CacheMode {
        MEMORY,
        DISK,
        BOTH;

        public boolean usesMemory() {
            return this != DISK;
        }

        public boolean usesDisk() {
            return this != MEMORY;
        }
    }

    private final LruCache<String, Bitmap> mMemory;
    private final File mDiskDir;
    private final long mDiskMaxBytes;

    /** A null folder leaves the disk level out. */
    public BitmapLruCache(File diskDir, int memoryMaxBytes, long diskMaxBytes) {
        mMemory = new LruCache<String, Bitmap>(memoryMaxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        mDiskDir = diskDir;
        mDiskMaxBytes = diskMaxBytes;
        if (mDiskDir != null) {
            mDiskDir.mkdirs();
        }
    }

    /** Memory only: quick enough for the main thread. Null when absent. */
    public Bitmap getFromMemoryCache(String url) {
        return (url == null) ? null : mMemory.get(url);
    }

    /** Memory first, then disk (a disk hit is kept in memory too when the mode has memory). Null when absent. */
    public Bitmap get(String url, CacheMode mode) {
        if (url == null) {
            return null;
        }
        if (mode.usesMemory()) {
            Bitmap b = mMemory.get(url);
            if (b != null) {
                return b;
            }
        }
        if (mode.usesDisk() && (mDiskDir != null)) {
            Bitmap b = readFromDisk(url);
            if ((b != null) && mode.usesMemory()) {
                mMemory.put(url, b);
            }
            return b;
        }
        return null;
    }

    public void put(String url, Bitmap bitmap, CacheMode mode) {
        if ((url == null) || (bitmap == null)) {
            return;
        }
        if (mode.usesMemory()) {
            mMemory.put(url, bitmap);
        }
        if (mode.usesDisk() && (mDiskDir != null)) {
            writeToDisk(url, bitmap);
        }
    }

    private synchronized Bitmap readFromDisk(String url) {
        File f = fileFor(url);
        if (!f.isFile()) {
            return null;
        }
        f.setLastModified(System.currentTimeMillis());
        try {
            // Read as bytes: decodeFile needs the file descriptor's internals, closed to the host JVM.
            byte[] data = Files.readAllBytes(f.toPath());
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            return null;
        }
    }

    private synchronized void writeToDisk(String url, Bitmap bitmap) {
        File f = fileFor(url);
        try {
            OutputStream out = new FileOutputStream(f);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            f.delete();
            return;
        }
        trimDisk();
    }

    /** Deletes the least recently used files until the folder fits. */
    private void trimDisk() {
        File[] files = mDiskDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; (i < files.length) && (total > mDiskMaxBytes); i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private File fileFor(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return new File(mDiskDir, String.format("%032x", new BigInteger(1, digest)) + ".png");
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
