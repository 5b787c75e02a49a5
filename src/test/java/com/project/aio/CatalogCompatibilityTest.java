/*
 * Plain unit tests for CatalogCompatibility.evaluate and evaluateVodSection, built on hand-made
 * DeviceProfile values. Each case builds a CatalogApp, evaluates it, and checks either the
 * explanation from the first failing rule or that no explanation was given. Together they fix the
 * order of the checks, how catalogue data combines with each app's built-in rules, and the VOD
 * section's TV, API and Fire OS requirements.
 */
package com.project.aio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.project.aio.CatalogCompatibility.DeviceProfile;

import java.util.List;

import org.junit.Test;

public class CatalogCompatibilityTest {
  /**
   * Both profiles report API 35, are not Fire OS and have no Fire OS generation; they differ only
   * in device type.
   */
  private static final DeviceProfile PHONE = new DeviceProfile("mobile", 35, false, null);
  private static final DeviceProfile TV = new DeviceProfile("tv", 35, false, null);

  /**
   * The display name is the id upper-cased, which is why explanations read TVQ or PARADOX; the
   * last argument marks the compatibility metadata as valid or invalid.
   */
  private static CatalogApp app(String id, Integer minSdk, Integer minFireOs,
      List<String> devices, boolean valid) {
    return new CatalogApp(id, id.toUpperCase(), null, "https://catalog.example/a.apk", 1, true,
        minSdk, minFireOs, devices, valid);
  }

  private static String explain(CatalogApp app, DeviceProfile device) {
    CatalogCompatibility.Result result = CatalogCompatibility.evaluate(app, device);
    // For every case run through this helper, an explanation is present exactly when the app is
    // refused.
    assertEquals(result.explanation == null, result.allowed);
    return result.explanation;
  }

  @Test
  public void checksRunInOrderAndTheFirstFailureExplains() {
    // Invalid metadata decides before the device type.
    assertTrue(explain(app("tvq", null, null, null, false), PHONE)
        .startsWith("Compatibility information for TVQ is missing or invalid"));
    // The device type decides before the minimum SDK.
    assertTrue(explain(app("tvq", null, null, null, true),
        new DeviceProfile("mobile", 10, false, null)).startsWith("TVQ is designed for TV"));
    // The minimum SDK decides before the Fire OS generation.
    assertEquals("PARADOX requires Android API 25 or newer; this device reports API 22.",
        explain(app("paradox", null, null, null, true), new DeviceProfile("tv", 22, true, 5)));
    // minFireOs is null here, so the Fire OS 7 minimum comes from flexi's built-in rules; API 28
    // already passes the SDK minimum of 25.
    assertEquals("FLEXI requires Fire OS 7 or newer; this device is Fire OS 6.",
        explain(app("flexi", 25, null, null, true), new DeviceProfile("tv", 28, true, 6)));
    // Fire OS 7 meets that minimum, so the app is allowed and the explanation is null.
    assertNull(explain(app("flexi", null, null, null, true), new DeviceProfile("tv", 28, true, 7)));
  }

  @Test
  public void theCatalogueMayOnlyTightenABuiltInPolicy() {
    // Device types intersect: the catalogue cannot add phones to a TV-only app...
    assertTrue(explain(app("skyq", null, null, List.of("tv", "mobile"), true), PHONE)
        .startsWith("SKYQ is not compatible"));
    // ...but can remove TVs from an app that supports both.
    assertEquals("SMARTERS is not supported on this device type.",
        explain(app("smarters", null, null, List.of("mobile"), true), TV));
    // The larger minimum wins, whichever side gives it.
    assertTrue(explain(app("xciptv", 21, null, null, true), new DeviceProfile("tv", 24, false, null))
        .contains("requires Android API 25"));
    // Here the catalogue's minimum of 30 is the larger one, above the built-in 25 seen in the
    // previous case.
    assertTrue(explain(app("xciptv", 30, null, null, true), new DeviceProfile("tv", 29, false, null))
        .contains("requires Android API 30"));
    // A catalogue Fire OS minimum of 8 is enforced on a Fire OS 7 device.
    assertTrue(explain(app("xciptv", null, 8, null, true), new DeviceProfile("tv", 28, true, 7))
        .contains("requires Fire OS 8"));
  }

  @Test
  public void anUnknownAppNeedsItsOwnDeviceListAndAKnownFireOsGeneration() {
    // An app with no built-in rules and no device list is refused even on a TV.
    assertEquals("NEW is not supported on this device type.",
        explain(app("new", 21, 5, null, true), TV));
    assertNull(explain(app("new", 21, 5, List.of("mobile"), true), PHONE));
    // A Fire OS device with an unknown generation cannot be checked against the minimum of 5, so
    // it is refused.
    assertTrue(explain(app("new", 21, 5, List.of("tv"), true), new DeviceProfile("tv", 29, true, null))
        .startsWith("The Fire OS generation on this device could not be verified."));
    // With no Fire OS minimum, an unknown generation does not block.
    assertNull(explain(app("new", 21, null, List.of("tv"), true),
        new DeviceProfile("tv", 29, true, null)));
  }

  @Test
  public void theVodSectionIsForTvsOnApi28OrFireOs7() {
    // Each row gives the device type, API level, Fire OS flag, Fire OS generation or null, and the
    // expected start of the explanation, where null means allowed.
    String[][] cases = {
        {"mobile", "35", "false", null, "The VOD section is available only on Android TV"},
        {"tv", "27", "false", null, "The VOD section requires Android TV API 28 or newer."},
        {"tv", "28", "false", null, null},
        {"tv", "29", "true", null, "The Fire OS version on this TV could not be verified."},
        {"tv", "25", "true", "6", "The VOD section requires Fire OS 7 or newer."},
        {"tv", "28", "true", "7", null},
    };
    for (String[] c : cases) {
      CatalogCompatibility.Result result = CatalogCompatibility.evaluateVodSection(
          new DeviceProfile(c[0], Integer.parseInt(c[1]), Boolean.parseBoolean(c[2]),
              c[3] == null ? null : Integer.valueOf(c[3])));
      assertEquals(c[4] == null, result.allowed);
      // Only the start of the explanation is compared, so more text may follow these prefixes.
      assertTrue(c[4] == null || result.explanation.startsWith(c[4]));
    }
  }
}
