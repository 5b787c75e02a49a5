/*
 * Forces landscape on an activity when the detected device type is mobile, calling
 * setRequestedOrientation only when landscape is not already requested.
 */
package com.project.aio;

import android.app.Activity;
import android.content.pm.ActivityInfo;

final class DeviceOrientation {
    private DeviceOrientation() {
    }

    static void applyMobileLandscape(Activity activity) {
        if (CatalogCompatibility.DEVICE_MOBILE.equals(
                CatalogCompatibility.detectDevice(activity).deviceType)
                && activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
