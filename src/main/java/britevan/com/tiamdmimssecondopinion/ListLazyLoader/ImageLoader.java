/*
 * DisplayImage records which URL each view should show. It then uses a bitmap from the cache
 * shared by all loaders, or shows the placeholder and starts a PhotoLoadTask. The task downloads
 * and decodes the image on the thread pool and caches it by URL. Back on the main thread, it sets
 * the image only if the view still wants that URL. A failed load leaves the placeholder, and the
 * next DisplayImage for that URL tries again.
 */
package britevan.com.tiamdmimssecondopinion.ListLazyLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import britevan.com.tiamdmimssecondopinion.R;

/**
 * Shows images from URLs in list rows: a placeholder first, then the image, loaded off the main
 * thread and kept in memory once loaded.
 */
public class ImageLoader {

    /**
     * Static, so an image loaded through one loader is found by every loader. The keys are the
     * exact URL strings.
     */
    private static final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    // The URL each view shows last; a recycled row drops the image loaded for its earlier URL.
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void DisplayImage(String url, ImageView imageView) {
        // Recorded before any load starts, so onPostExecute can compare its URL with the view's
        // newest one.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.ic_user_placeholder);
            // The thread pool lets several rows load at once instead of waiting one after another.
            new PhotoLoadTask(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Scales to exactly newWidth by newHeight without keeping the aspect ratio. For example,
     * 200x100 to 50x50 scales x by 0.25 and y by 0.5. Passing false turns off smoothing.
     */
    public Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / bitmap.getWidth(), (float) newHeight / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    private class PhotoLoadTask extends AsyncTask<Void, Void, Bitmap> {
        String url;
        ImageView imageView;

        PhotoLoadTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                InputStream in = new URL(url).openStream();
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null for data it cannot decode. Such a result is not
                    // cached, so the URL is tried again later.
                    if (bitmap != null) {
                        memoryCache.put(url, bitmap);
                    }
                    return bitmap;
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // When the cache was empty for two calls, the same URL can load twice; both results
            // match, so either may be set.
            if (bitmap != null && url.equals(imageViews.get(imageView))) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
