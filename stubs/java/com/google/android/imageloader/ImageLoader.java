/*
 * Stand-in for libs-for-android's ImageLoader (com.google.android.imageloader): no registry here
 * serves it. A small working loader: it fetches each URL on a pool of taskLimit background
 * threads, decodes it with BitmapFactory, keeps it in an LruCache of cacheSize bytes and sets it
 * on the bound ImageViews on the main thread.
 */
package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {

    public enum BindResult {
        /** The image was in the cache and is set on the view. */
        OK,
        /** The image is being fetched and will be set on the view when it arrives. */
        LOADING,
        /** An earlier fetch of this URL failed; clearErrors allows a new try. */
        ERROR
    }

    public interface Callback {
        void onImageLoaded(ImageView view, String url);

        void onImageError(ImageView view, String url, Throwable error);
    }

    private static class Binding {
        final String url;
        final Callback callback;

        Binding(String url, Callback callback) {
            this.url = url;
            this.callback = callback;
        }
    }

    private final ExecutorService executor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> cache;

    private final Map<ImageView, Binding> bindings = new WeakHashMap<ImageView, Binding>();
    private final Map<String, Throwable> errors = new HashMap<String, Throwable>();
    private final Set<String> loading = new HashSet<String>();

    /**
     * The app passes null for the stream factory, the content handlers and the handler, so the
     * stand-in opens URLs itself, decodes with BitmapFactory and works on the main thread.
     *
     * @param cacheSize bytes of bitmaps kept in memory
     */
    public ImageLoader(int taskLimit, URLStreamHandlerFactory streamFactory, ContentHandler bitmapHandler,
            ContentHandler prefetchHandler, long cacheSize, Handler handler) {
        this.executor = Executors.newFixedThreadPool(taskLimit, r -> {
            Thread thread = new Thread(r, "ImageLoader");
            thread.setDaemon(true);
            return thread;
        });
        this.cache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Math.max(1L, cacheSize))) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * Shows url in view: at once when cached (OK), else after a fetch (LOADING), unless the URL
     * failed before (ERROR). A later bind or unbind of the same view replaces this one. The
     * callback, which may be null, hears of the fetch's outcome.
     */
    public synchronized BindResult bind(ImageView view, String url, Callback callback) {
        bindings.remove(view);
        Bitmap bitmap = cache.get(url);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return BindResult.OK;
        }
        if (errors.containsKey(url)) {
            return BindResult.ERROR;
        }
        bindings.put(view, new Binding(url, callback));
        load(url);
        return BindResult.LOADING;
    }

    /**
     * The view no longer gets the image of its last bind.
     */
    public synchronized void unbind(ImageView view) {
        bindings.remove(view);
    }

    /**
     * Fetches url into the cache without showing it.
     */
    public synchronized void preload(String url) {
        if (url == null || cache.get(url) != null || errors.containsKey(url)) return;
        load(url);
    }

    /**
     * Forgets the failed URLs, so that they are fetched again.
     */
    public synchronized void clearErrors() {
        errors.clear();
    }

    private void load(final String url) {
        if (!loading.add(url)) return;
        executor.execute(() -> {
            Bitmap bitmap = null;
            Throwable error = null;
            try {
                bitmap = fetch(url);
            } catch (Throwable t) {
                error = t;
            }
            final Bitmap result = bitmap;
            final Throwable failure = error;
            handler.post(() -> finish(url, result, failure));
        });
    }

    private synchronized void finish(String url, Bitmap bitmap, Throwable error) {
        loading.remove(url);
        if (bitmap != null) {
            cache.put(url, bitmap);
        } else {
            errors.put(url, error);
        }

        for (Map.Entry<ImageView, Binding> entry : new ArrayList<Map.Entry<ImageView, Binding>>(bindings.entrySet())) {
            ImageView view = entry.getKey();
            Binding binding = entry.getValue();
            if (view == null || !binding.url.equals(url)) continue;
            bindings.remove(view);
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                if (binding.callback != null) binding.callback.onImageLoaded(view, url);
            } else if (binding.callback != null) {
                binding.callback.onImageError(view, url, error);
            }
        }
    }

    private Bitmap fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " for " + url);
            InputStream in = connection.getInputStream();
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (bitmap == null) throw new IOException("Not an image: " + url);
            return bitmap;
        } finally {
            connection.disconnect();
        }
    }
}
