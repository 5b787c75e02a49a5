/*
 * Loads catalog card artwork into an ImageView in the background while the fallback drawable shows
 * at once. load sets the fallback and returns early for apps with packaged artwork or URLs that
 * are not HTTPS; otherwise it queues loadBitmap on a two-thread pool. loadBitmap reuses a file in
 * the app's catalog-artwork directory named by a SHA-256 hash of the URL, or downloads it into a
 * per-thread part file that is renamed into place, then decodes it with a power-of-two sample
 * size. The bitmap is posted to the main thread and applied only if the view still carries the
 * same URL tag and is attached.
 */
package com.project.aio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CatalogArtworkLoader {
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    /**
     * Download cap of 4 MiB (4,194,304 bytes); larger responses are abandoned before they can
     * become a cache file.
     */
    private static final int MAX_IMAGE_BYTES = 4 * 1024 * 1024;
    /**
     * Card size in dp; load multiplies it by screen density and the two scale factors below to get
     * the minimum decoded size.
     */
    private static final int IMAGE_WIDTH_DP = 170;
    private static final int IMAGE_HEIGHT_DP = 93;
    private static final float FOCUSED_CARD_SCALE = 1.06f;
    private static final float RENDERING_SAFETY_MARGIN = 1.10f;

    private final Context appContext;
    /**
     * Two threads, so at most two downloads or decodes run at once and further loads queue in
     * order.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Bound to the main looper so bitmaps are set on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CatalogArtworkLoader(Context context) {
        // Only the application context is kept; it is used solely for getFilesDir in loadBitmap.
        appContext = context.getApplicationContext();
    }

    public void load(String appId, String imageUrl, ImageView target, int fallbackDrawable) {
        // The tag marks which URL this view wants now; a later load on the same view replaces it,
        // so an older load's result fails the equals check below and is dropped.
        target.setTag(imageUrl);
        target.setImageResource(fallbackDrawable);
        // Apps with packaged artwork keep their bundled drawable; only HTTPS artwork is fetched.
        if (hasPackagedArtwork(appId) || !isHttps(imageUrl)) return;

        float density = target.getResources().getDisplayMetrics().density;
        // A zero or negative density would make the requested size zero, so it is treated as 1.
        if (density <= 0f) density = 1f;
        // Example at density 2: 170 × 2 × 1.06 × 1.10 ≈ 396.44, rounded up to 397 px wide, and 93
        // gives ≈ 216.88, so 217 px high.
        int reqWidth = (int) Math.ceil(
                IMAGE_WIDTH_DP * density * FOCUSED_CARD_SCALE * RENDERING_SAFETY_MARGIN);
        int reqHeight = (int) Math.ceil(
                IMAGE_HEIGHT_DP * density * FOCUSED_CARD_SCALE * RENDERING_SAFETY_MARGIN);
        // The queued task holds the view only weakly, so a discarded view can be collected and its
        // result is then ignored.
        WeakReference<ImageView> reference = new WeakReference<>(target);
        executor.execute(() -> {
            Bitmap bitmap = loadBitmap(imageUrl, reqWidth, reqHeight);
            // On any failure the fallback drawable set above stays in place.
            if (bitmap == null) return;
            mainHandler.post(() -> {
                ImageView view = reference.get();
                if (view != null
                        && imageUrl.equals(view.getTag())
                        && view.getParent() != null) {
                    view.setImageBitmap(bitmap);
                }
            });
        });
    }

    public void shutdown() {
        // Interrupts running tasks and drops queued ones; their results are never posted, and
        // execute after this throws RejectedExecutionException.
        executor.shutdownNow();
    }

    /**
     * Ids without their own case, including "vmq", map to the button drawable; a null appId throws
     * NullPointerException from the string switch.
     */
    public static int fallbackResource(String appId) {
        return switch (appId) {
            case "paradox" -> R.drawable.paradox;
            case "xciptv" -> R.drawable.xc;
            case "smarters" -> R.drawable.smart;
            case "tvq" -> R.drawable.tvq;
            case "skyq" -> R.drawable.tivi;
            case "flexi" -> R.drawable.flexi;
            case "zenix" -> R.drawable.zenix;
            case "vmq" -> R.drawable.button;
            default -> R.drawable.button;
        };
    }

    /**
     * These ids always keep their bundled drawable; other ids, "vmq" among them, go on to the
     * HTTPS fetch.
     */
    private static boolean hasPackagedArtwork(String appId) {
        return switch (appId) {
            case "skyq", "flexi", "zenix", "tvq", "paradox", "xciptv", "smarters" -> true;
            default -> false;
        };
    }

    private Bitmap loadBitmap(String imageUrl, int reqWidth, int reqHeight) {
        File directory = new File(appContext.getFilesDir(), "catalog-artwork");
        File target = new File(directory, cacheName(imageUrl));
        // Each pool thread has its own part file, so two loads of one URL never share one.
        File partial = new File(directory,
                target.getName() + "." + Thread.currentThread().getId() + ".part");
        try {
            if (!directory.exists() && !directory.mkdirs()) return null;
            // A file already at the hashed name is treated as cached and decoded without any
            // network request.
            if (!target.isFile() && !download(imageUrl, partial, target)) {
                // Never leave a part file where a later startup could mistake it for cache.
                partial.delete();
                return null;
            }
            Bitmap bitmap = decodeSampled(target, reqWidth, reqHeight);
            // A cache file that no longer decodes is corrupt; remove it so the next view can recover.
            if (bitmap == null) target.delete();
            return bitmap;
        } catch (Exception ignored) {
            partial.delete();
            return null;
        }
    }

    /**
     * Returns true only when the target file now holds a complete response of at most
     * MAX_IMAGE_BYTES; every false leads loadBitmap to delete the part file.
     */
    private boolean download(String imageUrl, File partial, File target) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "AIO/1.0 (Android)");
            connection.setRequestProperty("Accept", "image/*");
            int code = connection.getResponseCode();
            // Only 2xx responses are stored; for example 304 or 404 returns false.
            if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                return false;
            }
            // A stale part file that cannot be removed stops the download and leaves the cache file
            // unchanged.
            if (partial.exists() && !partial.delete()) return false;

            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream output = new FileOutputStream(partial, false)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The cap is checked before writing, so returning here leaves at most the
                    // bytes up to the previous chunk in the part file while try-with-resources
                    // closes both streams.
                    if (total > MAX_IMAGE_BYTES) return false;
                    output.write(buffer, 0, read);
                }
                output.flush();
            }
            // The complete cache file is never deleted before its replacement exists.
            if (target.exists() && !target.delete()) return false;
            // A failed rename returns false, and the caller then removes the part file.
            return partial.renameTo(target);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * First pass reads only the dimensions; the second decodes with a sample size chosen from
     * them, so large images are never decoded at full size.
     */
    private static Bitmap decodeSampled(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // Non-positive dimensions mean the file is not a decodable image; the caller then deletes
        // it.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, reqWidth, reqHeight);
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Doubles the divisor while the halved image still meets both required sizes. Example:
     * 1920×1080 with 397×217 gives 2 (960×540), then 4 (480×270), and stops because 240 < 397,
     * returning 4.
     */
    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int size = 1;
        // Stops doubling before size * 2 could overflow int.
        while (size <= Integer.MAX_VALUE / 2
                && width / (size * 2) >= reqWidth
                && height / (size * 2) >= reqHeight) {
            size *= 2;
        }
        return size;
    }

    private static boolean isHttps(String value) {
        if (value == null || value.length() == 0) return false;
        try {
            URL url = new URL(value);
            // Requires the https scheme, in any letter case, and a non-empty host.
            return "https".equalsIgnoreCase(url.getProtocol()) && url.getHost().length() > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String cacheName(String value) {
        try {
            // Yields 64 lowercase hex characters plus ".img", so any URL maps to a fixed-length
            // file name.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte item : bytes) {
                // Masking with 0xff makes negative bytes format as two hex digits instead of a
                // sign-extended value.
                result.append(String.format("%02x", item & 0xff));
            }
            return result.toString() + ".img";
        } catch (Exception ignored) {
            // If the digest cannot be created, the string hash is used instead.
            return Integer.toHexString(value.hashCode()) + ".img";
        }
    }
}
