/*
 * Loads an image for an ImageView in three steps. exec touches the view, so it belongs on the UI
 * thread: it binds the URL as a tag, then either sets a drawable at once or starts the task.
 * doInBackground tries the cache, then downloads and decodes with downsampling. onPostExecute sets
 * the result only when the view's tag still equals the URL. Options is a chained builder whose
 * cache, mode, drawables and width all three steps read.
 */
package com.oblatix.news.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.oblatix.news.core.R;

import java.io.IOException;
import java.net.URL;

import ru.mobileinfo.shared.StreamUtils;
import uk.co.senab.bitmapcache.BitmapLruCache;

/**
 * Sets an image from a URL into an ImageView: the progress drawable while it loads, then the
 * image from the cache or the network. The view is bound to the URL, so a recycled view that has
 * meanwhile been given another URL keeps that one. A null URL or a failed load shows the no-image
 * drawable.
 */
public class ImageSetAsyncTask extends AsyncTask<Void, Void, Bitmap> {

    private static final String TAG = "NEWS-ImageSetAsyncTask";

    public static class Options {
        private BitmapLruCache mCache;
        private BitmapLruCache.CacheMode mCacheMode;
        private Drawable mNoImageDrawable;
        private Drawable mProgressDrawable;
        private int mTargetWidth;

        public Options cache(BitmapLruCache cache) {
            mCache = cache;
            return this;
        }

        public Options cacheMode(BitmapLruCache.CacheMode cacheMode) {
            mCacheMode = cacheMode;
            return this;
        }

        public Options noImageDrawable(Drawable drawable) {
            mNoImageDrawable = drawable;
            return this;
        }

        public Options progressDrawable(Drawable drawable) {
            mProgressDrawable = drawable;
            return this;
        }

        /** The image is scaled down by powers of two while still at least this wide; 0 keeps it whole. */
        public Options targetWidth(int width) {
            mTargetWidth = width;
            return this;
        }
    }

    private final ImageView mImageView;
    private final String mUrl;
    private final Options mOptions;

    public ImageSetAsyncTask(ImageView imageView, String url, Options options) {
        mImageView = imageView;
        mUrl = url;
        mOptions = options;
    }

    public void exec() {
        mImageView.setTag(R.id.tag_bound_object, mUrl);
        if (mUrl == null) {
            mImageView.setImageDrawable(mOptions.mNoImageDrawable);
            return;
        }
        // Only the memory layer is checked here, synchronously. When a cache is set, mCacheMode is
        // dereferenced, so it needs a value too.
        Bitmap inMemory = ((mOptions.mCache != null) && mOptions.mCacheMode.usesMemory())
                ? mOptions.mCache.getFromMemoryCache(mUrl) : null;
        if (inMemory != null) {
            mImageView.setImageDrawable(new BitmapDrawable(mImageView.getResources(), inMemory));
            return;
        }
        mImageView.setImageDrawable(mOptions.mProgressDrawable);
        // THREAD_POOL_EXECUTOR lets several images load at once rather than one after another.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        if (mOptions.mCache != null) {
            // A full lookup with the configured mode. A hit skips the download.
            Bitmap cached = mOptions.mCache.get(mUrl, mOptions.mCacheMode);
            if (cached != null) {
                return cached;
            }
        }
        try {
            byte[] data = StreamUtils.readStreamAndClose(new URL(mUrl).openStream());
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight, allocating no pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            int sample = 1;
            // Halve while the halved width still reaches the target. With outWidth 1000 and target
            // 200, sample goes to 2 (500), then 4 (250), and stops because 1000/8 = 125 < 200, so
            // the image decodes 250 wide.
            while ((mOptions.mTargetWidth > 0) && (opts.outWidth / (sample * 2) >= mOptions.mTargetWidth)) {
                sample *= 2;
            }
            // A fresh Options object leaves inJustDecodeBounds false, so this pass decodes pixels.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            if ((bitmap != null) && (mOptions.mCache != null)) {
                mOptions.mCache.put(mUrl, bitmap, mOptions.mCacheMode);
            }
            return bitmap;
        } catch (IOException e) {
            Log.w(TAG, "Loading image failed: " + mUrl, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A later exec on this view rebinds the tag, and this stale result is dropped.
        if (!mUrl.equals(mImageView.getTag(R.id.tag_bound_object))) {
            return;
        }
        mImageView.setImageDrawable((bitmap == null) ? mOptions.mNoImageDrawable
                : new BitmapDrawable(mImageView.getResources(), bitmap));
    }
}
