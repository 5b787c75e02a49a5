/*
 * Hands its launch to ApkDownloadManager, downloading the known catalogue app flexi as flexi.apk
 * from the string the native flexi method returns, and resumes any pending install on each resume.
 */
package com.project.aio;

import android.app.Activity;
import android.os.Bundle;

public class FlexiActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApkDownloadManager.startFromKnownCatalogApp(
                this, "flexi", flexi(), "flexi.apk");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApkDownloadManager.resumePendingInstall(this);
    }

    public static native String flexi();

    static {
        System.loadLibrary("native-lib");
    }
}
