/*
 * load submits the read to a pool shared by every instance. On the worker, decode picks HTTP or
 * file input by the URL prefix, and a decoded bitmap is posted through a Handler built on the
 * context's main looper. release is the only way to stop a load: it clears the volatile listener
 * and cancels the Future that load stored.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import util.AppLog;

/**
 * Loads one image for one id. The image is read and decoded off the main thread, and the bitmap
 * is reported to the listener on the main looper. A failed load is only logged.
 */
public class ImageLoadContract {

    private static final String TAG = "ImageLoadContract";

    /**
     * Shared by every loader, so a long list does not start one thread per image.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);

    private final int id;
    private final Handler handler;
    /**
     * volatile because release may clear it on one thread while the main thread reads it at
     * delivery.
     */
    private volatile BitmapListener listener;
    /**
     * Holds only the latest load's Future, the one release cancels.
     */
    private Future<?> pending;

    public ImageLoadContract(Context context, int id, BitmapListener listener) {
        this.id = id;
        this.listener = listener;
        this.handler = new Handler(context.getMainLooper());
    }

    /**
     * Reads an http(s) URL, a file: URL or a plain file path.
     */
    public void load(final String url) {
        pending = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                // An IOException and a null bitmap both end the task with a log line, so the
                // listener hears nothing and the image stays unset.
                try {
                    bitmap = decode(url);
                } catch (IOException e) {
                    AppLog.error(TAG, "image load failed: " + url + " " + e.getMessage());
                    return;
                }
                if (bitmap == null) {
                    AppLog.error(TAG, "image decode failed: " + url);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Read here, so a release before delivery drops the bitmap.
                        BitmapListener target = listener;
                        if (target != null) {
                            target.onBitmapLoaded(id, bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Cancels a pending load and drops the listener, so nothing is reported afterwards.
     */
    public void release() {
        listener = null;
        if (pending != null) {
            // cancel(true) removes a load still queued and interrupts one already running; a
            // bitmap already posted is stopped by the null listener instead.
            pending.cancel(true);
        }
    }

    private static Bitmap decode(String url) throws IOException {
        if (url == null) {
            throw new IOException("no url");
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status but 200 fails, e.g. 404 throws HTTP 404; the finally disconnects on
                // every path, including that throw.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    // decodeStream returns null for data it cannot decode, which load logs as a
                    // decode failure.
                    return BitmapFactory.decodeStream(in);
                }
            } finally {
                connection.disconnect();
            }
        }
        String path = url.startsWith("file:") ? Uri.parse(url).getPath() : url;
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    public interface BitmapListener {
        void onBitmapLoaded(int id, Bitmap bitmap);
    }
}
