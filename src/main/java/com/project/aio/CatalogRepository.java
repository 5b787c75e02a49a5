/*
 * Loads the app catalogue on one background thread and reports each result to a callback on the
 * main thread. It first uses a cached copy or, failing that, the bundled fallback, then the remote
 * HTTPS source. load runs loadInitial and then loadRemote, and each source goes through parse.
 * parse enforces schema version 1, per-app field checks and a per-section limit, and sorts each
 * section by order and then id. A remote body whose raw text differs from the initial one is
 * written back to the cache file through a temporary file and a backup, so later loads start from
 * it.
 */
package com.project.aio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetches, validates, and persists the optional remote catalogue. */
public final class CatalogRepository {
    /**
     * Picks one of the two catalogue lists; jsonName is the key of that list's array in the root
     * JSON object.
     */
    public enum Section {
        IPTV("iptv"), VOD("vod");
        private final String jsonName;
        Section(String jsonName) { this.jsonName = jsonName; }
    }

    /**
     * Receives catalogue snapshots on the main thread. One load can call it zero, one or two
     * times: once with local data and once with remote data.
     */
    public interface Callback { void onCatalogLoaded(CatalogData data); }

    /**
     * Starting point for loadRemote; each redirect from it must also be an HTTPS URL.
     */
    public static final String REMOTE_CATALOG_URL =
            "https://catalog.example/aio/catalog.json";
    private static final String TAG = "AIO_CATALOG";
    /**
     * Cap that readLimited applies to every source, whether cached, bundled or remote; 512 * 1024
     * = 524288 bytes.
     */
    private static final int MAX_JSON_BYTES = 512 * 1024;
    /**
     * Counts only enabled apps; disabled entries are still validated but are not kept.
     */
    private static final int MAX_APPS_PER_SECTION = 100;
    /**
     * Checked against the untrimmed name, so surrounding whitespace counts toward the 64
     * characters.
     */
    private static final int MAX_APP_NAME_LENGTH = 64;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    /**
     * With 5, loadRemote makes up to 6 requests: the original one plus five redirect hops.
     */
    private static final int MAX_REDIRECTS = 5;

    private final Context appContext;
    /**
     * A single worker thread, so concurrent load calls run one after another and their cache
     * writes never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CatalogRepository(Context context) {
        // Holds the application context rather than the one passed in, so a long-lived repository
        // does not keep an activity referenced.
        appContext = context.getApplicationContext();
    }

    public void load(Section section, Callback callback) {
        // The callback is held weakly. A caller that is garbage-collected before the work finishes
        // gets no delivery, so the caller must keep its own strong reference for as long as it
        // wants results.
        WeakReference<Callback> weakCallback = new WeakReference<>(callback);
        executor.execute(() -> {
            // Local data is delivered before the network is tried. Null here means both the cache
            // and the bundled copy failed.
            LoadedCatalog initial = loadInitial();
            if (initial != null) {
                dispatch(initial.data, weakCallback);
            }
            try {
                LoadedCatalog remote = loadRemote();
                if (remote == null) return;
                // Compares trimmed raw text, not parsed content. With no initial data this is
                // always true, so the remote body is both cached and delivered.
                boolean changed = !sameJson(remote.rawJson, initial);
                if (changed) {
                    saveLastKnownGood(remote.rawJson);
                }
                // A cached copy that had its vmq entry removed is followed by the remote data even
                // when the raw text matches, so the listener then gets the unfiltered list parsed
                // from the same text.
                boolean replacedCached = initial != null && initial.vmqSuppressed;
                if (changed || replacedCached) {
                    dispatch(remote.data, weakCallback);
                }
            } catch (Exception e) {
                // Reached on any failure in the remote step: redirect, HTTP, parse or cache write.
                // A failed cache write also skips delivery of the remote data, and the local data
                // already delivered stays current.
                Log.d(TAG, "remote catalogue unavailable; keeping current data");
            }
        });
    }

    /**
     * Interrupts the worker, and the executor rejects later load calls. Callbacks already posted
     * to the main thread still run.
     */
    public void shutdown() { executor.shutdownNow(); }

    /**
     * The weak reference is resolved only when the posted task runs, so a caller collected in the
     * meantime is skipped.
     */
    private void dispatch(CatalogData data, WeakReference<Callback> weakCallback) {
        mainHandler.post(() -> {
            Callback callback = weakCallback.get();
            if (callback != null) callback.onCatalogLoaded(data);
        });
    }

    /**
     * Prefers the cache file. Any read, size or parse failure there falls through to the bundled
     * resource, which is never filtered for vmq. Returns null only if both sources fail.
     */
    private LoadedCatalog loadInitial() {
        File cache = cacheFile();
        if (cache.isFile()) {
            try (FileInputStream in = new FileInputStream(cache)) {
                String raw = readLimited(in, MAX_JSON_BYTES);
                CatalogData parsed = parse(raw);
                // vmq entries are removed from IPTV only for the cached copy; the flag lets load
                // re-deliver the remote data later.
                boolean suppressedVmq = containsVmq(parsed);
                if (suppressedVmq) parsed = withoutVmq(parsed);
                return new LoadedCatalog(parsed, raw, suppressedVmq);
            } catch (Exception ignored) {
                Log.d(TAG, "cached catalogue rejected; using fallback");
            }
        }
        try (InputStream in = appContext.getResources()
                .openRawResource(R.raw.catalog_fallback)) {
            String raw = readLimited(in, MAX_JSON_BYTES);
            return new LoadedCatalog(parse(raw), raw, false);
        } catch (Exception e) {
            Log.d(TAG, "bundled catalogue could not be loaded");
            return null;
        }
    }

    /**
     * Follows redirects by hand so each hop is checked for HTTPS before it is contacted. A
     * relative Location is resolved against the current URL, so a path-only value keeps the
     * current scheme and host.
     */
    private LoadedCatalog loadRemote() throws Exception {
        URL url = requireHttpsUrl(REMOTE_CATALOG_URL);
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            HttpURLConnection conn = null;
            try {
                conn = open(url);
                int code = conn.getResponseCode();
                // Any 3xx code is treated as a redirect. One without a usable Location ends the
                // load with an error.
                if (code >= 300 && code < 400) {
                    String location = conn.getHeaderField("Location");
                    if (location == null || location.trim().length() == 0) {
                        throw new IOException("catalogue redirect missing location");
                    }
                    url = requireHttpsUrl(new URL(url, location).toExternalForm());
                    continue;
                }
                if (code < 200 || code >= 300) {
                    throw new IOException("catalogue HTTP " + code);
                }
                // Rechecks the protocol of the URL the connection actually ended on before the
                // body is read.
                if (!"https".equalsIgnoreCase(conn.getURL().getProtocol())) {
                    throw new IOException("catalogue redirect was not HTTPS");
                }
                String raw = readLimited(conn.getInputStream(), MAX_JSON_BYTES);
                return new LoadedCatalog(parse(raw), raw, false);
            } catch (IOException e) {
                LegacyTlsCompat.logIfSslFailure("catalogue retrieval", url, e);
                throw e;
            } finally {
                // Also runs on the redirect path, closing each hop before the next connection is
                // opened.
                if (conn != null) conn.disconnect();
            }
        }
        throw new IOException("too many catalogue redirects");
    }

    /**
     * TLS setup is applied only to HTTPS connections and before any request is sent. Automatic
     * redirects are off so loadRemote can check every hop itself.
     */
    private HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (conn instanceof HttpsURLConnection) {
            LegacyTlsCompat.configure((HttpsURLConnection) conn, appContext);
        }
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setRequestProperty("User-Agent", "AIO/1.0 (Android)");
        conn.setRequestProperty("Accept", "application/json");
        return conn;
    }

    /**
     * Requires schemaVersion 1 and both section arrays. An error in either section rejects the
     * whole catalogue.
     */
    private CatalogData parse(String raw) throws Exception {
        JSONObject root = new JSONObject(raw);
        if (root.getInt("schemaVersion") != 1) {
            throw new IOException("unsupported catalogue schema");
        }
        List<CatalogApp> iptv = parseSection(root.getJSONArray(Section.IPTV.jsonName));
        List<CatalogApp> vod = parseSection(root.getJSONArray(Section.VOD.jsonName));
        return new CatalogData(iptv, vod);
    }

    /**
     * Each entry is fully validated even when it is disabled, so a malformed disabled entry still
     * rejects the catalogue. Ids must be unique across all entries of the section, whether enabled
     * or not.
     */
    private List<CatalogApp> parseSection(JSONArray array) throws Exception {
        List<CatalogApp> apps = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            String id = requiredString(o, "id");
            // Ids are compared after trimming, so "a" and " a " count as duplicates.
            if (!seen.add(id)) throw new IOException("duplicate catalogue id");
            String name = o.getString("name");
            if (name.length() > MAX_APP_NAME_LENGTH) {
                throw new IOException("catalogue app name is too long");
            }
            name = name.trim();
            if (name.length() == 0) {
                throw new IOException("empty catalogue field");
            }
            String artworkUrl = optionalHttpsString(o, "artworkUrl");
            String downloadUrl = requiredHttpsString(o, "downloadUrl");
            int order = o.getInt("order");
            boolean enabled = o.getBoolean("enabled");
            // Compatibility problems never reject the catalogue. They produce metadata marked
            // invalid, which is stored with the app.
            CompatibilityMetadata compatibility = parseCompatibility(o, id);
            if (enabled) {
                // The check runs before the add, so the 101st enabled app fails the whole section.
                if (apps.size() >= MAX_APPS_PER_SECTION) {
                    throw new IOException("catalogue section contains too many apps");
                }
                apps.add(new CatalogApp(id, name, artworkUrl, downloadUrl, order, true,
                        compatibility.minSdk, compatibility.minFireOs,
                        compatibility.supportedDeviceTypes, compatibility.valid));
            }
        }
        // Ties in order fall back to id. For example, two apps with order 1 and ids "b" and "a"
        // end up as a, b.
        Collections.sort(apps, new Comparator<CatalogApp>() {
            @Override public int compare(CatalogApp a, CatalogApp b) {
                int order = Integer.compare(a.order, b.order);
                return order != 0 ? order : a.id.compareTo(b.id);
            }
        });
        return apps;
    }

    /**
     * Matches the id case-insensitively and looks only at the IPTV section.
     */
    private static boolean containsVmq(CatalogData data) {
        for (CatalogApp app : data.get(Section.IPTV)) {
            if ("vmq".equalsIgnoreCase(app.id)) return true;
        }
        return false;
    }

    /**
     * Builds new data and leaves the input unchanged; VOD passes through as it is.
     */
    private static CatalogData withoutVmq(CatalogData data) {
        List<CatalogApp> apps = new ArrayList<>();
        for (CatalogApp app : data.get(Section.IPTV)) {
            if (!"vmq".equalsIgnoreCase(app.id)) apps.add(app);
        }
        return new CatalogData(apps, data.get(Section.VOD));
    }

    /**
     * Ids for which CatalogCompatibility.isKnownAppId is true may omit any of the three fields,
     * which are then null. Other ids need all three or get invalid metadata. A present field that
     * fails its check makes the whole metadata invalid instead of throwing.
     */
    private static CompatibilityMetadata parseCompatibility(JSONObject o, String id) {
        boolean hasMinSdk = o.has("minSdk");
        boolean hasMinFireOs = o.has("minFireOs");
        boolean hasDevices = o.has("supportedDeviceTypes");
        // Unknown apps must declare the full compatibility metadata.
        if (!CatalogCompatibility.isKnownAppId(id)
                && (!hasMinSdk || !hasMinFireOs || !hasDevices)) {
            return CompatibilityMetadata.invalid();
        }
        try {
            Integer minSdk = hasMinSdk
                    ? requiredCompatibilityInteger(o, "minSdk", 1, 100) : null;
            Integer minFireOs = hasMinFireOs
                    ? requiredCompatibilityInteger(o, "minFireOs", 1, 20) : null;
            List<String> devices = hasDevices
                    ? requiredDeviceTypes(o, "supportedDeviceTypes") : null;
            return new CompatibilityMetadata(minSdk, minFireOs, devices, true);
        } catch (Exception ignored) {
            return CompatibilityMetadata.invalid();
        }
    }

    /**
     * Accepts only integral JSON numbers, so a decimal or a quoted value is rejected. Bounds are
     * inclusive: for minSdk, 100 passes and 101 fails.
     */
    private static Integer requiredCompatibilityInteger(
            JSONObject o, String name, int min, int max) throws Exception {
        Object value = o.get(name);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IOException("invalid compatibility integer");
        }
        long parsed = ((Number) value).longValue();
        if (parsed < min || parsed > max) {
            throw new IOException("compatibility integer out of range");
        }
        return (int) parsed;
    }

    /**
     * Requires a non-empty array of unique strings, each equal to DEVICE_TV or DEVICE_MOBILE. The
     * order from the JSON is kept.
     */
    private static List<String> requiredDeviceTypes(JSONObject o, String name)
            throws Exception {
        Object value = o.get(name);
        if (!(value instanceof JSONArray)) {
            throw new IOException("invalid compatibility device types");
        }
        JSONArray array = (JSONArray) value;
        if (array.length() == 0) {
            throw new IOException("empty compatibility device types");
        }
        List<String> devices = new ArrayList<>(array.length());
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            if (!(item instanceof String)) {
                throw new IOException("invalid compatibility device type");
            }
            String device = (String) item;
            if (!CatalogCompatibility.DEVICE_TV.equals(device)
                    && !CatalogCompatibility.DEVICE_MOBILE.equals(device)) {
                throw new IOException("unsupported compatibility device type");
            }
            if (!seen.add(device)) {
                throw new IOException("duplicate compatibility device type");
            }
            devices.add(device);
        }
        return devices;
    }

    /**
     * Trims before testing, so a whitespace-only value counts as empty and is rejected.
     */
    private static String requiredString(JSONObject o, String name) throws Exception {
        String value = o.getString(name).trim();
        if (value.length() == 0) throw new IOException("empty catalogue field");
        return value;
    }

    private static String requiredHttpsString(JSONObject o, String name) throws Exception {
        String value = requiredString(o, name);
        requireHttpsUrl(value);
        return value;
    }

    /**
     * A missing value, JSON null or blank text all yield null; anything else must be an HTTPS URL.
     */
    private static String optionalHttpsString(JSONObject o, String name) throws Exception {
        if (!o.has(name) || o.isNull(name)) return null;
        String value = o.getString(name).trim();
        if (value.length() == 0) return null;
        requireHttpsUrl(value);
        return value;
    }

    /**
     * Tests the scheme case-insensitively and also rejects a URL whose host is empty.
     */
    private static URL requireHttpsUrl(String value) throws MalformedURLException {
        URL url = new URL(value);
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || url.getHost().length() == 0) {
            throw new MalformedURLException("HTTPS URL required");
        }
        return url;
    }

    private File cacheFile() {
        // The one cache location, a catalog subfolder of the app's internal files directory.
        return new File(new File(appContext.getFilesDir(), "catalog"), "catalog.json");
    }

    /**
     * Synchronized on the repository. The data is synced to catalog.json.tmp, the current file is
     * moved to catalog.json.bak, and then the temporary file is renamed into place. If that last
     * rename fails, the backup is renamed back, restoring the previous catalog.json when that
     * rename succeeds.
     */
    private synchronized void saveLastKnownGood(String raw) throws IOException {
        File directory = cacheFile().getParentFile();
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("catalogue cache directory unavailable");
        }
        File destination = cacheFile();
        File temporary = new File(directory, "catalog.json.tmp");
        File backup = new File(directory, "catalog.json.bak");
        // Leftovers from an interrupted earlier write are removed first, so the renames below do
        // not collide with them.
        if (temporary.exists() && !temporary.delete()) {
            throw new IOException("old catalogue temporary file could not be removed");
        }
        if (backup.exists() && !backup.delete()) {
            throw new IOException("old catalogue backup could not be removed");
        }

        boolean usedBackup = false;
        try (FileOutputStream out = new FileOutputStream(temporary, false)) {
            out.write(raw.getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Forces the bytes to storage before the rename makes them visible as the cache.
            out.getFD().sync();
        }
        if (destination.exists()) {
            if (!destination.renameTo(backup)) {
                temporary.delete();
                throw new IOException("catalogue cache could not be staged");
            }
            usedBackup = true;
        }
        if (!temporary.renameTo(destination)) {
            if (usedBackup) backup.renameTo(destination);
            temporary.delete();
            throw new IOException("catalogue cache could not be committed");
        }
        // The backup is only needed until the commit succeeds.
        if (backup.exists()) {
            backup.delete();
        }
    }

    /**
     * A null current catalogue counts as different. Surrounding whitespace is ignored, but any
     * other formatting difference is not.
     */
    private static boolean sameJson(String newJson, LoadedCatalog current) {
        return current != null && current.rawJson.trim().equals(newJson.trim());
    }

    /**
     * Closes the stream it is given. The running byte total is checked as data arrives, so a body
     * of exactly 524288 bytes passes and one of 524289 bytes fails. The whole buffer is decoded as
     * UTF-8 at the end.
     */
    private static String readLimited(InputStream in, int maxBytes) throws IOException {
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > maxBytes) throw new IOException("catalogue response too large");
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * The constructor copies both lists and wraps them as unmodifiable, so receivers cannot change
     * a delivered snapshot. get returns VOD for any section other than IPTV.
     */
    public static final class CatalogData {
        private final List<CatalogApp> iptv;
        private final List<CatalogApp> vod;

        private CatalogData(List<CatalogApp> iptv, List<CatalogApp> vod) {
            this.iptv = Collections.unmodifiableList(new ArrayList<>(iptv));
            this.vod = Collections.unmodifiableList(new ArrayList<>(vod));
        }

        public List<CatalogApp> get(Section section) {
            return section == Section.IPTV ? iptv : vod;
        }
    }

    /**
     * Keeps the raw text next to the parsed data so load can compare it with the remote body.
     * vmqSuppressed marks a cached copy that was filtered.
     */
    private static final class LoadedCatalog {
        final CatalogData data;
        final String rawJson;
        final boolean vmqSuppressed;
        LoadedCatalog(CatalogData data, String rawJson, boolean vmqSuppressed) {
            this.data = data;
            this.rawJson = rawJson;
            this.vmqSuppressed = vmqSuppressed;
        }
    }

    /**
     * When valid is false, the metadata was missing or malformed and all three values are null.
     */
    private static final class CompatibilityMetadata {
        final Integer minSdk;
        final Integer minFireOs;
        final List<String> supportedDeviceTypes;
        final boolean valid;

        CompatibilityMetadata(Integer minSdk, Integer minFireOs,
                List<String> supportedDeviceTypes, boolean valid) {
            this.minSdk = minSdk;
            this.minFireOs = minFireOs;
            this.supportedDeviceTypes = supportedDeviceTypes;
            this.valid = valid;
        }

        static CompatibilityMetadata invalid() {
            return new CompatibilityMetadata(null, null, null, false);
        }
    }
}
