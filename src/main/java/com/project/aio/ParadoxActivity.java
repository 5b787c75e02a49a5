/*
 * Hands its launch to ApkDownloadManager, downloading the known catalogue app paradox as
 * paradox.apk from the string the native appfour method returns, and resumes any pending install
 * on each resume.
 */
package com.project.aio;

import android.app.Activity;
import android.os.Bundle;

public class ParadoxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApkDownloadManager.startFromKnownCatalogApp(
                this, "paradox", appfour(), "paradox.apk");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApkDownloadManager.resumePendingInstall(this);
    }

    public static native String appfour();

    static {
        System.loadLibrary("native-lib");
    }
}
