/*
 * Tests the built-in app screens, which begin a download by themselves when opened. On a phone,
 * FlexiActivity shows an explanation instead of downloading. On a TV with installs allowed,
 * FlexiActivity and ParadoxActivity each fetch from the URL set in a system property and hand the
 * bytes to the installer.
 */
package com.project.aio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FlexiActivityTest {
  private static final byte[] APK = "PK\3\4 built-in".getBytes();

  @Test
  public void flexiOnAPhoneIsExplainedAndNotDownloaded() {
    CatalogActivityTest.start(FlexiActivity.class);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("FL3XI is currently available only on Android TV and Fire TV devices.",
        shadowOf(dialog).getMessage());
  }

  @Test
  public void builtInAppsDownloadFromTheNativeLibraryUrl() throws Exception {
    MainActivityTest.tv();
    MainActivityTest.allowInstalls(true);
    try (TestServer server = new TestServer().serve("/app", 200, APK)) {
      // These properties point the built-in download URLs at the local server; the finally block
      // clears them so they do not leak into other tests.
      System.setProperty("native-lib.flexi", server.url("/app/flexi"));
      System.setProperty("native-lib.appfour", server.url("/app/paradox"));
      for (Class<? extends Activity> type : List.of(
          FlexiActivity.class, ParadoxActivity.class)) {
        Activity activity = CatalogActivityTest.start(type);
        // The download runs in the background, so the test waits for the installer intent before
        // reading it.
        TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertArrayEquals(APK,
            MainActivityTest.installerApk(shadowOf(activity).getNextStartedActivity()));
      }
      // Exactly one request per activity, in the order the activities were started.
      assertEquals(List.of("/app/flexi", "/app/paradox"), server.requests);
    } finally {
      System.clearProperty("native-lib.flexi");
      System.clearProperty("native-lib.appfour");
    }
  }
}
