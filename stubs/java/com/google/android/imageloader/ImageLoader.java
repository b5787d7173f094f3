/*
 * Stand-in for libs-for-android's ImageLoader (com.google.android.imageloader): no registry here
 * serves it. A small working loader: it fetches each URL on a pool of taskLimit background
 * threads, decodes it with BitmapFactory, keeps it in an LruCache of cacheSize bytes and sets it
 * on the bound ImageViews on the handler's thread (the main thread when no handler is given).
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
import java.net.URLConnection;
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
    private final URLStreamHandlerFactory streamFactory;
    private final ContentHandler bitmapHandler;
    private final ContentHandler prefetchHandler;
    private final Handler handler;
    private final LruCache<String, Bitmap> cache;

    private final Map<ImageView, Binding> bindings = new WeakHashMap<ImageView, Binding>();
    private final Map<String, Throwable> errors = new HashMap<String, Throwable>();
    private final Set<String> loading = new HashSet<String>();

    /**
     * @param streamFactory opens the URLs when not null
     * @param bitmapHandler turns a connection into a Bitmap when not null (BitmapFactory otherwise)
     * @param prefetchHandler when not null, preload only fetches through it and caches nothing
     * @param cacheSize bytes of bitmaps kept in memory
     * @param handler thread to set bitmaps and call back on, the main thread when null
     */
    public ImageLoader(int taskLimit, URLStreamHandlerFactory streamFactory, ContentHandler bitmapHandler,
            ContentHandler prefetchHandler, long cacheSize, Handler handler) {
        this.executor = Executors.newFixedThreadPool(taskLimit, r -> {
            Thread thread = new Thread(r, "ImageLoader");
            thread.setDaemon(true);
            return thread;
        });
        this.streamFactory = streamFactory;
        this.bitmapHandler = bitmapHandler;
        this.prefetchHandler = prefetchHandler;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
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
        load(url, false);
        return BindResult.LOADING;
    }

    /**
     * The view no longer gets the image of its last bind.
     */
    public synchronized void unbind(ImageView view) {
        bindings.remove(view);
    }

    /**
     * Fetches url into the cache (or through the prefetch handler) without showing it.
     */
    public synchronized void preload(String url) {
        if (url == null || cache.get(url) != null || errors.containsKey(url)) return;
        load(url, prefetchHandler != null);
    }

    /**
     * Forgets the failed URLs, so that they are fetched again.
     */
    public synchronized void clearErrors() {
        errors.clear();
    }

    private void load(final String url, final boolean prefetchOnly) {
        if (!loading.add(url)) return;
        executor.execute(() -> {
            Bitmap bitmap = null;
            Throwable error = null;
            try {
                bitmap = fetch(url, prefetchOnly);
            } catch (Throwable t) {
                error = t;
            }
            final Bitmap result = bitmap;
            final Throwable failure = error;
            handler.post(() -> finish(url, result, failure, prefetchOnly));
        });
    }

    private synchronized void finish(String url, Bitmap bitmap, Throwable error, boolean prefetchOnly) {
        loading.remove(url);
        if (prefetchOnly && error == null) {
            // The prefetch handler cached nothing here: views bound meanwhile need a fetch of their own.
            for (Binding binding : bindings.values()) {
                if (binding.url.equals(url)) {
                    load(url, false);
                    break;
                }
            }
            return;
        }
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

    private Bitmap fetch(String url, boolean prefetchOnly) throws IOException {
        URL u = streamFactory == null ? new URL(url)
                : new URL(null, url, streamFactory.createURLStreamHandler(url.substring(0, Math.max(0, url.indexOf(':')))));
        URLConnection connection = u.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " for " + url);
            }
            if (prefetchOnly) {
                prefetchHandler.getContent(connection);
                return null;
            }
            Object content;
            if (bitmapHandler != null) {
                content = bitmapHandler.getContent(connection);
            } else {
                InputStream in = connection.getInputStream();
                try {
                    content = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
            if (!(content instanceof Bitmap)) throw new IOException("Not an image: " + url);
            return (Bitmap) content;
        } finally {
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
        }
    }
}
