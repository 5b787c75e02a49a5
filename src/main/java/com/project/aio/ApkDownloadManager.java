package com.project.aio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads an APK into the app's own storage and hands it to the system installer. Catalogue
 * downloads pass CatalogCompatibility first; a URL the user typed does not.
 */
public final class ApkDownloadManager {
    /** Called on the main thread when a task ends, whether it succeeded, failed or was cancelled. */
    public interface Callback { void onFinished(DownloadTask task); }

    private static final String TAG = "AIO_DOWNLOAD";
    private static final String USER_AGENT = "AIO/1.0 (Android)";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /** The downloaded APK that waits until the user allows this app to install packages. */
    private static File pendingInstall;

    private ApkDownloadManager() {
    }

    /** Returns null when the app is blocked on this device; its explanation is shown instead. */
    public static DownloadTask startFromCatalogEndpoint(Activity activity, CatalogApp app,
            String fileName) {
        return startIfAllowed(activity, CatalogCompatibility.evaluateForDownload(activity, app),
                app.downloadUrl, fileName);
    }

    public static DownloadTask startFromKnownCatalogApp(Activity activity, String appId,
            String url, String fileName) {
        return startIfAllowed(activity,
                CatalogCompatibility.evaluateKnownAppForDownload(activity, appId), url, fileName);
    }

    /** The user chose the URL, so no compatibility check applies. */
    public static DownloadTask startDirect(Activity activity, String url, String fileName,
            Callback callback) {
        DownloadTask task = new DownloadTask(activity, fileName, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return task;
    }

    private static DownloadTask startIfAllowed(Activity activity,
            CatalogCompatibility.Result result, String url, String fileName) {
        if (!result.allowed) {
            new AlertDialog.Builder(activity)
                    .setTitle("Not available")
                    .setMessage(result.explanation)
                    .setPositiveButton("OK", null)
                    .show();
            return null;
        }
        return startDirect(activity, url, fileName, null);
    }

    /** Starts the installer for a pending APK once this app may install packages. */
    public static void resumePendingInstall(Activity activity) {
        File apk = pendingInstall;
        if (apk == null || !canInstall(activity)) return;
        pendingInstall = null;
        startInstaller(activity, apk);
    }

    /**
     * Where installs are not yet allowed, the APK is kept as pending and the user is sent to the
     * "install unknown apps" setting; resumePendingInstall continues when an activity resumes.
     */
    private static void install(Activity activity, File apk) {
        if (canInstall(activity)) {
            startInstaller(activity, apk);
            return;
        }
        pendingInstall = apk;
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
    }

    private static boolean canInstall(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || context.getPackageManager().canRequestPackageInstalls();
    }

    /** Installers before API 24 take only file:// URIs, read as another app; later ones a grant. */
    private static void startInstaller(Activity activity, File apk) {
        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            apk.setReadable(true, false);
            apk.getParentFile().setExecutable(true, false);
            uri = Uri.fromFile(apk);
        } else {
            uri = FileProvider.getUriForFile(
                    activity, activity.getPackageName() + ".fileprovider", apk);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * One GET that follows redirects; the body is written to a part file and renamed to fileName
     * under files/apk when complete. A progress dialog shows while it runs.
     */
    public static final class DownloadTask extends AsyncTask<String, Void, File> {
        private final WeakReference<Activity> activityReference;
        private final Context appContext;
        private final String fileName;
        private final Callback callback;
        private final ProgressDialog progressDialog;

        private DownloadTask(Activity activity, String fileName, Callback callback) {
            activityReference = new WeakReference<>(activity);
            appContext = activity.getApplicationContext();
            this.fileName = fileName;
            this.callback = callback;
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle("Downloading...");
            progressDialog.setMessage(fileName);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected File doInBackground(String... urls) {
            File directory = new File(appContext.getFilesDir(), "apk");
            File target = new File(directory, fileName);
            File partial = new File(directory, fileName + ".part");
            URL url = null;
            HttpURLConnection connection = null;
            try {
                url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                if (connection instanceof HttpsURLConnection) {
                    LegacyTlsCompat.configure((HttpsURLConnection) connection, appContext);
                }
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("APK download HTTP " + code);
                }
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("APK directory unavailable");
                }
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream output = new FileOutputStream(partial, false)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (isCancelled()) throw new IOException("APK download cancelled");
                        output.write(buffer, 0, read);
                    }
                }
                if (target.exists() && !target.delete() || !partial.renameTo(target)) {
                    throw new IOException("APK could not be saved");
                }
                return target;
            } catch (Exception e) {
                LegacyTlsCompat.logIfSslFailure("APK download", url, e);
                Log.d(TAG, "APK download failed: " + e.getClass().getSimpleName());
                partial.delete();
                return null;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(File apk) {
            Activity activity = end();
            if (activity != null && !activity.isFinishing()) {
                if (apk == null) {
                    Toast.makeText(activity, "Download failed", Toast.LENGTH_SHORT).show();
                } else {
                    install(activity, apk);
                }
            }
            if (callback != null) callback.onFinished(this);
        }

        @Override
        protected void onCancelled(File apk) {
            end();
            if (callback != null) callback.onFinished(this);
        }

        /** Dismisses the dialog while its activity still has a window, and returns that activity. */
        private Activity end() {
            Activity activity = activityReference.get();
            if (activity == null || activity.isDestroyed()) return null;
            progressDialog.dismiss();
            return activity;
        }
    }
}
