/*
 * Decides whether a catalog app, or the VOD section, may be used on the current device.
 * detectDevice builds a DeviceProfile from the UI mode, the leanback feature, the build's
 * manufacturer and brand and the SDK level, mapping four SDK levels to a Fire OS generation.
 * evaluate merges the built-in policy table with the app's catalog fields so that, where both give
 * a limit, the stricter one holds, then checks device type, minimum SDK and Fire OS generation in
 * that order and returns the first failure as a blocked Result with an explanation. The download
 * entry points run the same evaluation and log each decision.
 */
package com.project.aio;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Canonical compatibility policy used by both the UI and download entry points. */
public final class CatalogCompatibility {
    /**
     * These two strings are the only device types detectDevice produces and the values the policy
     * sets hold.
     */
    public static final String DEVICE_MOBILE = "mobile";
    public static final String DEVICE_TV = "tv";

    private static final String TAG = "AIO_COMPAT";
    /**
     * Both sets are unmodifiable; deviceTypeExplanation compares a policy's set to TV_ONLY with
     * equals.
     */
    private static final Set<String> TV_ONLY = immutableSet(DEVICE_TV);
    private static final Set<String> MOBILE_AND_TV =
            immutableSet(DEVICE_TV, DEVICE_MOBILE);

    /**
     * One row of the built-in table: minimum Fire OS generation, minimum SDK and the allowed
     * device types.
     */
    private static final class BuiltInPolicy {
        final int minFireOs;
        final int minSdk;
        final Set<String> supportedDeviceTypes;

        BuiltInPolicy(int minFireOs, int minSdk, Set<String> supportedDeviceTypes) {
            this.minFireOs = minFireOs;
            this.minSdk = minSdk;
            this.supportedDeviceTypes = supportedDeviceTypes;
        }
    }

    /**
     * fireOsGeneration is null both on devices that are not Fire OS and on Fire OS devices whose
     * SDK level has no known generation.
     */
    static final class DeviceProfile {
        final String deviceType;
        final int sdk;
        final boolean fireOs;
        final Integer fireOsGeneration;

        DeviceProfile(String deviceType, int sdk, boolean fireOs, Integer fireOsGeneration) {
            this.deviceType = deviceType;
            this.sdk = sdk;
            this.fireOs = fireOs;
            this.fireOsGeneration = fireOsGeneration;
        }
    }

    /**
     * explanation is null when allowed is true and holds user-facing text when it is false.
     */
    public static final class Result {
        public final boolean allowed;
        public final String explanation;

        private Result(boolean allowed, String explanation) {
            this.allowed = allowed;
            this.explanation = explanation;
        }
    }

    // Built-in rules are fallbacks that can only make a built-in app stricter. An external
    // catalog rule also applies, so its values are never silently replaced by this table.
    private static final Map<String, BuiltInPolicy> KNOWN_APPS = createKnownPolicies();

    private CatalogCompatibility() {
    }

    /**
     * Same decision as evaluateForDownload but without logging.
     */
    public static Result evaluate(Context context, CatalogApp app) {
        return evaluate(app, detectDevice(context));
    }

    /**
     * Every unsupported device gets an explanation.
     */
    static Result evaluateVodSection(Context context) {
        return evaluateVodSection(detectDevice(context));
    }

    static Result evaluateVodSection(DeviceProfile device) {
        // Device type is checked first, so a phone or tablet is refused before any OS version is
        // looked at.
        if (!DEVICE_TV.equals(device.deviceType)) {
            return blocked("The VOD section is available only on Android TV and Fire TV. "
                    + "Phones, tablets and Fire tablets are not supported.");
        }
        if (device.fireOs) {
            // Example: a Fire OS TV on SDK 28 maps to generation 7 and is allowed, while one on
            // SDK 29 has no mapped generation and is blocked here.
            if (device.fireOsGeneration == null) {
                return blocked("The Fire OS version on this TV could not be verified. "
                        + "The VOD section requires Fire OS 7 or newer.");
            }
            if (device.fireOsGeneration < 7) {
                return blocked("The VOD section requires Fire OS 7 or newer.");
            }
            return new Result(true, null);
        }
        // Non-Fire OS TVs are judged by SDK level alone.
        if (device.sdk < 28) {
            return blocked("The VOD section requires Android TV API 28 or newer.");
        }
        return new Result(true, null);
    }

    static Result evaluateForDownload(Context context, CatalogApp app) {
        DeviceProfile device = detectDevice(context);
        Result result = evaluate(app, device);
        logDownloadDecision(device, app.id, result);
        return result;
    }

    /**
     * Evaluates a built-in app by id through the same policy, using a local app model
     * without catalog overrides.
     */
    static Result evaluateKnownAppForDownload(Context context, String appId) {
        DeviceProfile device = detectDevice(context);
        // A null id becomes "", and an id missing from KNOWN_APPS has no built-in policy in
        // evaluate.
        String normalizedId = normalizeId(appId);
        CatalogApp app = new CatalogApp(normalizedId, normalizedId.toUpperCase(Locale.ROOT),
                null, null, 0, true);
        Result result = evaluate(app, device);
        logDownloadDecision(device, normalizedId, result);
        return result;
    }

    private static void logDownloadDecision(
            DeviceProfile device, String appId, Result result) {
        // The log shows "n/a" for non-Fire OS devices and "unknown" when the generation could not
        // be mapped.
        String fireOs = !device.fireOs ? "n/a"
                : device.fireOsGeneration == null ? "unknown"
                : String.valueOf(device.fireOsGeneration);
        Log.i(TAG, "deviceType=" + device.deviceType
                + " sdk=" + device.sdk
                + " fireOsGeneration=" + fireOs
                + " appId=" + appId
                + " decision=" + (result.allowed ? "allow" : "block"));
    }

    static boolean isKnownAppId(String appId) {
        // Lookups trim and lower-case the id, so " TVQ " matches "tvq".
        return KNOWN_APPS.containsKey(normalizeId(appId));
    }

    static Result evaluate(CatalogApp app, DeviceProfile device) {
        // Invalid metadata blocks before any device check.
        if (!app.compatibilityMetadataValid) {
            return blocked("Compatibility information for " + app.name
                    + " is missing or invalid, so its download is unavailable.");
        }

        BuiltInPolicy builtIn = KNOWN_APPS.get(normalizeId(app.id));
        // Copying matters because retainAll below would otherwise mutate the unmodifiable table
        // set and throw.
        Set<String> deviceTypes = builtIn == null
                ? new HashSet<>()
                : new HashSet<>(builtIn.supportedDeviceTypes);
        if (app.supportedDeviceTypes != null) {
            Set<String> externalDeviceTypes = new HashSet<>(app.supportedDeviceTypes);
            // Example: a built-in TV_ONLY app whose catalog lists mobile and tv ends with {tv}; an
            // unknown app with no catalog device types ends with an empty set and is blocked on
            // every device.
            if (builtIn == null) {
                deviceTypes = externalDeviceTypes;
            } else {
                deviceTypes.retainAll(externalDeviceTypes);
            }
        }
        if (!deviceTypes.contains(device.deviceType)) {
            return blocked(deviceTypeExplanation(app, builtIn, device.deviceType));
        }

        // Built-in values are intentionally stricter; the external catalog may only tighten them.
        Integer minSdk = builtIn == null ? null : builtIn.minSdk;
        if (app.minSdk != null) {
            // Example: built-in 25 with catalog 28 gives 28, while catalog 21 leaves 25.
            minSdk = minSdk == null ? app.minSdk : Math.max(minSdk, app.minSdk);
        }
        if (minSdk != null && device.sdk < minSdk) {
            return blocked(app.name + " requires Android API " + minSdk
                    + " or newer; this device reports API " + device.sdk + ".");
        }

        Integer minimumFireOs = builtIn == null ? null : builtIn.minFireOs;
        if (app.minFireOs != null) {
            minimumFireOs = minimumFireOs == null
                    ? app.minFireOs
                    : Math.max(minimumFireOs, app.minFireOs);
        }
        // The Fire OS minimum is ignored on other devices, and a Fire OS device is not checked
        // when neither source gives a minimum.
        if (device.fireOs && minimumFireOs != null) {
            if (device.fireOsGeneration == null) {
                return blocked("The Fire OS generation on this device could not be verified. "
                        + "Compatibility for " + app.name + " cannot be confirmed.");
            }
            if (device.fireOsGeneration < minimumFireOs) {
                return blocked(app.name + " requires Fire OS " + minimumFireOs
                        + " or newer; this device is Fire OS " + device.fireOsGeneration + ".");
            }
        }
        return new Result(true, null);
    }

    static DeviceProfile detectDevice(Context context) {
        UiModeManager uiModeManager =
                (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A device counts as TV if the current UI mode is television or, failing that, if it
        // declares the leanback feature.
        boolean leanback = uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        if (!leanback) {
            PackageManager packageManager = context.getPackageManager();
            leanback = packageManager != null
                    && packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        }
        // Fire OS is inferred when either the manufacturer or the brand string matches, ignoring
        // case.
        boolean fireOs = isAmazonBuild();
        return new DeviceProfile(
                leanback ? DEVICE_TV : DEVICE_MOBILE,
                Build.VERSION.SDK_INT,
                fireOs,
                fireOs ? fireOsGenerationForSdk(Build.VERSION.SDK_INT) : null);
    }

    private static boolean isAmazonBuild() {
        return "amazon".equalsIgnoreCase(Build.MANUFACTURER)
                || "amazon".equalsIgnoreCase(Build.BRAND);
    }

    private static Integer fireOsGenerationForSdk(int sdk) {
        // Only SDK 22, 25, 28 and 30 map to a generation; any other level, such as 29, returns
        // null.
        switch (sdk) {
            case 22:
                return 5;
            case 25:
                return 6;
            case 28:
                return 7;
            case 30:
                return 8;
            default:
                return null;
        }
    }

    private static String deviceTypeExplanation(
            CatalogApp app, BuiltInPolicy builtIn, String deviceType) {
        String id = normalizeId(app.id);
        // Four ids get tailored text when a mobile device meets their TV-only built-in policy; all
        // other cases fall through to the generic messages below.
        if (DEVICE_MOBILE.equals(deviceType) && builtIn != null
                && builtIn.supportedDeviceTypes.equals(TV_ONLY)) {
            switch (id) {
                case "tvq":
                    return "TVQ is designed for TV devices and is not available on phones "
                            + "or tablets. Please use SMARTERS, XCIPTV, PARADOX or VMQ instead.";
                case "skyq":
                    return "SKYQ is not compatible with mobile or tablet devices.";
                case "flexi":
                    return "FL3XI is currently available only on Android TV and Fire TV devices.";
                case "zenix":
                    return "ZENIX is currently available only on Android TV and Fire TV devices.";
                default:
                    break;
            }
        }
        if (!supportedDevicesContain(builtIn, app, deviceType)) {
            return app.name + " is not supported on this device type.";
        }
        return "The configured compatibility rules do not permit " + app.name
                + " on this device type.";
    }

    /**
     * Applies the same combining rule as evaluate: both sources must list the type when both
     * exist, and the catalog list alone decides for unknown ids.
     */
    private static boolean supportedDevicesContain(
            BuiltInPolicy builtIn, CatalogApp app, String deviceType) {
        if (builtIn == null) {
            return app.supportedDeviceTypes != null
                    && app.supportedDeviceTypes.contains(deviceType);
        }
        if (!builtIn.supportedDeviceTypes.contains(deviceType)) return false;
        return app.supportedDeviceTypes == null
                || app.supportedDeviceTypes.contains(deviceType);
    }

    private static String normalizeId(String id) {
        if (id == null) return "";
        return id.trim().toLowerCase(Locale.ROOT);
    }

    private static Result blocked(String explanation) {
        return new Result(false, explanation);
    }

    private static Set<String> immutableSet(String... values) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }

    private static Map<String, BuiltInPolicy> createKnownPolicies() {
        // Keys are lowercase so they match normalizeId lookups; each row pairs a minimum Fire OS
        // generation with the SDK level that fireOsGenerationForSdk maps to it.
        HashMap<String, BuiltInPolicy> policies = new HashMap<>();
        add(policies, "tvq", 5, 22, TV_ONLY);
        add(policies, "smarters", 5, 22, MOBILE_AND_TV);
        add(policies, "xciptv", 6, 25, MOBILE_AND_TV);
        add(policies, "paradox", 6, 25, MOBILE_AND_TV);
        add(policies, "skyq", 6, 25, TV_ONLY);
        add(policies, "vmq", 6, 25, MOBILE_AND_TV);
        add(policies, "flexi", 7, 28, TV_ONLY);
        add(policies, "zenix", 7, 28, TV_ONLY);
        return Collections.unmodifiableMap(policies);
    }

    private static void add(Map<String, BuiltInPolicy> policies, String id,
            int minFireOs, int minSdk, Set<String> devices) {
        policies.put(id, new BuiltInPolicy(minFireOs, minSdk, devices));
    }

}
