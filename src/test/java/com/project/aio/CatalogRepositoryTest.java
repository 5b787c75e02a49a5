/*
 * Exercises CatalogRepository under Robolectric by writing catalogue JSON to the on-disk cache
 * file and, in some tests, serving a remote copy from TestServer. The load helper issues two loads
 * on one repository, records every IPTV list the first load delivers, and uses the second load's
 * callback as a completion signal. The tests cover rejection of a whole catalogue in favour of the
 * bundled list, per-entry filtering, sorting and metadata marking, precedence between cache and
 * remote, and refusal of a redirect to plain HTTP.
 */
package com.project.aio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.project.aio.CatalogRepository.Section;

import java.io.File;
import java.lang.ref.Reference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogRepositoryTest {
  private static final List<String> BUNDLED =
      Arrays.asList("tvq", "smarters", "xciptv", "paradox", "skyq");
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Cache path that the repository reads and writes; tests seed it directly and later compare its
   * bytes to the remote body.
   */
  private final File cache = new File(context.getFilesDir(), "catalog/catalog.json");

  /**
   * Minimal valid entry, with the id upper-cased as its name and an HTTPS download URL.
   */
  private static JSONObject entry(String id, int order) throws Exception {
    return new JSONObject().put("id", id).put("name", id.toUpperCase())
        .put("downloadUrl", "https://catalog.example/aio/" + id + ".apk")
        .put("order", order).put("enabled", true);
  }

  /**
   * Schema version 1 with an IPTV list and an empty VOD list; tests then change the result to
   * break one rule at a time.
   */
  private static JSONObject catalogue(JSONObject... iptv) throws Exception {
    return new JSONObject().put("schemaVersion", 1)
        .put("iptv", new JSONArray(Arrays.asList(iptv))).put("vod", new JSONArray());
  }

  private void cache(Object json) throws Exception {
    cache.getParentFile().mkdirs();
    Files.write(cache.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** Every IPTV list that one load delivers. */
  private List<List<CatalogApp>> load() throws Exception {
    List<List<CatalogApp>> deliveries = new CopyOnWriteArrayList<>();
    AtomicBoolean done = new AtomicBoolean();
    // Records only the IPTV list of each delivery; the CopyOnWriteArrayList accepts adds from
    // whichever thread delivers them.
    CatalogRepository.Callback callback = data -> deliveries.add(data.get(Section.IPTV));
    CatalogRepository.Callback next = data -> done.set(true);
    CatalogRepository repository = new CatalogRepository(context);
    repository.load(Section.IPTV, callback);
    // One worker runs the loads in turn, so the next load delivers after all of the first's.
    repository.load(Section.IPTV, next);
    TestServer.waitFor(done::get);
    // The repository keeps callbacks weakly, so this fence keeps callback reachable until all of
    // its deliveries have arrived.
    Reference.reachabilityFence(callback);
    repository.shutdown();
    return deliveries;
  }

  private static List<String> ids(List<CatalogApp> apps) {
    List<String> ids = new ArrayList<>();
    for (CatalogApp app : apps) ids.add(app.id);
    return ids;
  }

  @Test
  public void aBadCatalogueIsRejectedWholeForTheBundledOne() throws Exception {
    JSONObject missingSection = catalogue(entry("smarters", 1));
    missingSection.remove("vod");
    // Each case breaks one rule: an unknown schema version, a duplicate id even when one copy is
    // disabled, a 65-character name, a plain-HTTP download URL, a missing VOD section, and text
    // that is not JSON.
    Object[] bad = {
        catalogue(entry("smarters", 1)).put("schemaVersion", 2),
        catalogue(entry("smarters", 1), entry("smarters", 2).put("enabled", false)),
        catalogue(entry("smarters", 1).put("name", "S".repeat(65))),
        catalogue(entry("smarters", 1).put("downloadUrl", "http://catalog.example/s.apk")),
        missingSection,
        "not json",
    };
    for (Object json : bad) {
      cache(json);
      List<List<CatalogApp>> deliveries = load();
      // No server is running, so exactly one delivery arrives and it holds the bundled list; the
      // JSON text serves as the assertion message.
      assertEquals(1, deliveries.size());
      assertEquals(json.toString(), BUNDLED, ids(deliveries.get(0)));
    }
  }

  @Test
  public void entriesAreFilteredSortedAndMarkedForBadCompatibilityData() throws Exception {
    // Expected result: disabled xciptv is dropped and the rest sort by order, with ties in
    // alphabetical order, giving smarters (0), alpha and zeta (1), then tvq (2).
    cache(catalogue(
        entry("zeta", 1).put("minSdk", 21).put("minFireOs", 5)
            .put("supportedDeviceTypes", new JSONArray().put("tv")),
        entry("alpha", 1).put("minSdk", 21),
        entry("tvq", 2).put("minSdk", "21"),
        entry("smarters", 0).put("supportedDeviceTypes", new JSONArray().put("tv").put("tv")),
        entry("xciptv", -1).put("enabled", false)));
    List<CatalogApp> apps = load().get(0);
    assertEquals(Arrays.asList("smarters", "alpha", "zeta", "tvq"), ids(apps));
    // smarters repeats a device type and tvq gives minSdk as a string; zeta, with a numeric
    // minSdk, a minFireOs and a device list, is the only entry marked valid.
    assertFalse(apps.get(0).compatibilityMetadataValid);
    assertFalse(apps.get(1).compatibilityMetadataValid);
    assertTrue(apps.get(2).compatibilityMetadataValid);
    assertFalse(apps.get(3).compatibilityMetadataValid);
  }

  @Test
  public void theCacheIsPreferredWithoutVmqAndADifferentRemoteReplacesIt() throws Exception {
    // With no server running, the cached catalogue is delivered once, and vmq is left out of that
    // cached list.
    JSONObject cached = catalogue(entry("vmq", 1), entry("smarters", 2));
    cache(cached);
    List<List<CatalogApp>> deliveries = load();
    assertEquals(1, deliveries.size());
    assertEquals(Arrays.asList("smarters"), ids(deliveries.get(0)));

    String remote = catalogue(entry("vmq", 1), entry("tvq", 2)).toString();
    try (TestServer server = new TestServer().serve("/aio/catalog.json", 200,
        remote.getBytes(StandardCharsets.UTF_8))) {
      // With a server whose body differs from the cache, the cached list is delivered first and
      // the remote list second, now including vmq, and the remote text replaces the cache file
      // byte for byte.
      deliveries = load();
      assertEquals(2, deliveries.size());
      assertEquals(Arrays.asList("smarters"), ids(deliveries.get(0)));
      assertEquals(Arrays.asList("vmq", "tvq"), ids(deliveries.get(1)));
      assertEquals(remote, new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
    }
  }

  @Test
  public void aRedirectToPlainHttpIsRefused() throws Exception {
    try (TestServer server = new TestServer()) {
      // The catalogue path redirects to a plain-HTTP path on the same server; the redirect is not
      // followed, so only the bundled list arrives and nothing is cached.
      server.serve("/aio/catalog.json", 302, new byte[0], "Location", server.url("/plain.json"))
          .serve("/plain.json", 200, catalogue(entry("tvq", 1)).toString().getBytes());
      List<List<CatalogApp>> deliveries = load();
      assertEquals(1, deliveries.size());
      assertEquals(BUNDLED, ids(deliveries.get(0)));
      assertTrue(server.requests.contains("/aio/catalog.json"));
      assertFalse(server.requests.contains("/plain.json"));
      assertFalse(cache.exists());
    }
  }
}
