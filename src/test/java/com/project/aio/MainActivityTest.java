/*
 * Drives MainActivity, the launcher screen, under Robolectric. Tests cover layout and orientation
 * on phones and wide TV windows, the IPTV and VOD entries, back handling, and each path a typed
 * URL can take. A URL is either downloaded straight away as an APK or, for an HTML page, loaded
 * into a resolver WebView whose link clicks, download callbacks, errors and timeout are simulated
 * here. Downloads come from a local TestServer and end in an installer intent, which installerApk
 * reads back through its content URI.
 */
package com.project.aio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Bytes that the test server returns as the APK; installerApk must read back exactly these.
   */
  private static final byte[] APK = "PK\3\4 a served apk".getBytes();
  private final Application app = RuntimeEnvironment.getApplication();

  /** Starts the home screen from the manifest's launcher entry, as Android does. */
  private ActivityController<MainActivity> launch() {
    // Checks that the manifest's launcher intent names MainActivity, then builds the activity from
    // that same intent.
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  static void tv() {
    // Makes Robolectric's package manager report the leanback feature, which the tests use to
    // stand for a TV.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
  }

  static void allowInstalls(boolean allowed) {
    // Sets canRequestPackageInstalls, which decides whether ApkDownloadManager starts the
    // installer at once or first sends the user to the unknown-apps setting.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setCanRequestPackageInstalls(allowed);
  }

  private static void pressBack(MainActivity activity) {
    // Sends both key down and key up, as a real press would, then idles the looper so that any
    // dialog the back handling posts is shown.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void submit(MainActivity activity, String url) {
    ((EditText) activity.findViewById(R.id.enterUrl)).setText(url);
    activity.findViewById(R.id.goButton).performClick();
  }

  /** Reads the APK through the content URI that the installer intent hands on. */
  static byte[] installerApk(Intent intent) throws Exception {
    // The intent must be a VIEW with the APK MIME type and a read grant, as
    // ApkDownloadManager.startInstaller builds it; its FileProvider URI is then opened through the
    // content resolver.
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    try (InputStream in =
        RuntimeEnvironment.getApplication().getContentResolver().openInputStream(intent.getData())) {
      return in.readAllBytes();
    }
  }

  @Test
  public void homeScreenShowsItsEntriesInLandscapeOnAPhone() {
    MainActivity activity = launch().get();
    // A phone is locked to landscape, while the wide TV test below expects no requested
    // orientation.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    for (int id : new int[] {R.id.button1, R.id.myImageView, R.id.myImageViewText, R.id.button2,
        R.id.myImageView2, R.id.myImageViewText1, R.id.urlEntryGroup, R.id.enterUrl,
        R.id.goButton, R.id.versionText}) {
      // isShown requires the view and every ancestor to be visible, not only the view itself.
      assertTrue(activity.findViewById(id).isShown());
    }
    assertEquals("IPTV", ((TextView) activity.findViewById(R.id.myImageViewText)).getText());
    assertEquals("VOD", ((TextView) activity.findViewById(R.id.myImageViewText1)).getText());
    assertTrue(((TextView) activity.findViewById(R.id.versionText)).getText().toString()
        .contains(BuildConfig.VERSION_NAME));
    // A narrow phone window scales the 150 dp entries down.
    assertTrue(activity.findViewById(R.id.button1).getLayoutParams().width < 150);
  }

  @Test
  @Config(qualifiers = "w960dp-h540dp")
  public void wideTvWindowKeepsFullSizeEntriesAndItsOrientation() {
    tv();
    MainActivity activity = launch().get();
    // At 960 dp wide the entries keep their full 150 dp width and the URL field keeps its 300 dp.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    assertEquals(150, activity.findViewById(R.id.button1).getLayoutParams().width);
    assertEquals(300, activity.findViewById(R.id.enterUrl).getLayoutParams().width);
  }

  @Test
  public void iptvEntryOpensTheIptvCatalogue() {
    MainActivity activity = launch().get();
    activity.findViewById(R.id.button1).performClick();
    assertEquals(SecondActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void vodEntryOnAPhoneExplainsThatVodIsNotAvailable() {
    MainActivity activity = launch().get();
    // The VOD label is clicked here and the image button in the TV test; on a phone the dialog
    // carries exactly the explanation from evaluateVodSection.
    activity.findViewById(R.id.myImageViewText1).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("VOD not available", shadowOf(dialog).getTitle());
    assertEquals(CatalogCompatibility.evaluateVodSection(activity).explanation,
        shadowOf(dialog).getMessage());
    // No activity is started when the VOD section is refused.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void vodEntryOnATvOpensTheVodCatalogue() {
    tv();
    MainActivity activity = launch().get();
    activity.findViewById(R.id.button2).performClick();
    assertEquals(ThirdActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void backEndsUrlEditingThenAsksBeforeClosing() {
    MainActivity activity = launch().get();
    // Clicking the field starts URL editing, and the first back press ends it without any dialog.
    activity.findViewById(R.id.enterUrl).performClick();
    pressBack(activity);
    assertNull(ShadowDialog.getLatestDialog());

    // The second back press asks before closing: NO dismisses the dialog and keeps the activity,
    // while YES finishes it.
    pressBack(activity);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    choice(dialog, "NO").performClick();
    assertFalse(dialog.isShowing());
    assertFalse(activity.isFinishing());

    pressBack(activity);
    choice(ShadowDialog.getLatestDialog(), "YES").performClick();
    assertTrue(activity.isFinishing());
  }

  /**
   * Finds a dialog button by its visible text, searching through the dialog window's decor view.
   */
  private static Button choice(Dialog dialog, String text) {
    ArrayList<View> found = new ArrayList<>();
    dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    return (Button) found.get(0);
  }

  @Test
  public void typedApkUrlIsDownloadedAndHandedToTheInstaller() throws Exception {
    allowInstalls(true);
    // Served with the APK MIME type; the next test serves application/zip and is also downloaded
    // directly.
    try (TestServer server = new TestServer()
        .serve("/app.apk", 200, APK, "Content-Type", "application/vnd.android.package-archive")) {
      MainActivity activity = launch().get();
      submit(activity, server.url("/app.apk"));
      TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
      assertArrayEquals(APK, installerApk(shadowOf(activity).getNextStartedActivity()));
    }
  }

  @Test
  public void installWaitsForTheUnknownAppsSettingAndContinuesOnResume() throws Exception {
    // With installs not allowed, the finished download first sends the user to the unknown-apps
    // setting for this package.
    allowInstalls(false);
    try (TestServer server = new TestServer().serve("/app.apk", 200, APK, "Content-Type", "application/zip")) {
      ActivityController<MainActivity> controller = launch();
      MainActivity activity = controller.get();
      submit(activity, server.url("/app.apk"));
      TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
      Intent settings = shadowOf(activity).getNextStartedActivity();
      assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
      assertEquals("package:com.project.aio", settings.getDataString());

      // A resume while installs are still not allowed starts nothing. Once they are allowed, the
      // next resume starts the installer for the pending file, and a later resume finds nothing
      // pending because resumePendingInstall clears it.
      controller.pause().resume();
      assertNull(shadowOf(activity).getNextStartedActivity());
      allowInstalls(true);
      controller.pause().resume();
      assertArrayEquals(APK, installerApk(shadowOf(activity).getNextStartedActivity()));
      controller.pause().resume();
      assertNull(shadowOf(activity).getNextStartedActivity());
    }
  }

  @Test
  public void urlErrorsAreReported() throws Exception {
    MainActivity activity = launch().get();
    // Blank text and a non-HTTP scheme are both refused with the same toast.
    submit(activity, "  ");
    assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
    submit(activity, "ftp://127.0.0.1/app.apk");
    assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
    try (TestServer server = new TestServer().serve("/missing", 404, new byte[0])) {
      // The second submit arrives while the first is still being prepared and is refused; the
      // first then reports the server's 404.
      submit(activity, server.url("/missing"));
      submit(activity, server.url("/missing"));
      assertEquals("A download is already being prepared", ShadowToast.getTextOfLatestToast());
      TestServer.waitFor(() -> "HTTP error 404".equals(ShadowToast.getTextOfLatestToast()));
    }
  }

  /** Submits a page URL and returns the WebView that resolves its download link. */
  private static WebView resolve(MainActivity activity, String url) throws Exception {
    // Reads the private resolverWebView field, which becomes non-null once a page URL is being
    // resolved.
    Field field = MainActivity.class.getDeclaredField("resolverWebView");
    field.setAccessible(true);
    submit(activity, url);
    TestServer.waitFor(() -> {
      try {
        return field.get(activity) != null;
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    });
    WebView page = (WebView) field.get(activity);
    // The resolver loads exactly the submitted page URL.
    assertEquals(url, shadowOf(page).getLastLoadedUrl());
    return page;
  }

  /**
   * Minimal main-frame GET request with a user gesture, used to feed URLs to the resolver's
   * WebViewClient.
   */
  private static WebResourceRequest mainFrame(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void htmlPagesGoThroughTheWebViewResolver() throws Exception {
    allowInstalls(true);
    try (TestServer server = new TestServer()
        .serve("/page", 200, "<html><a href=/get/app.apk>get</a></html>".getBytes(),
            "Content-Type", "text/html")
        .serve("/get/app.apk", 200, APK)) {
      MainActivity activity = launch().get();
      // The page holds an APK link; the test reaches it by simulating the WebView's navigation
      // instead of rendering the HTML.
      WebView page = resolve(activity, server.url("/page"));
      // Returning true means the resolver took over the navigation to the APK link and downloads
      // it itself.
      assertTrue(shadowOf(page).getWebViewClient()
          .shouldOverrideUrlLoading(page, mainFrame(server.url("/get/app.apk"))));
      TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
      assertArrayEquals(APK, installerApk(shadowOf(activity).getNextStartedActivity()));

      page = resolve(activity, server.url("/page"));
      // A download offered as an inline PDF is not taken as an APK, so the resolver reports that
      // no link was found.
      shadowOf(page).getDownloadListener().onDownloadStart(
          server.url("/get/manual.pdf"), "", "inline", "application/pdf", 10);
      assertEquals("Download link not found", ShadowToast.getTextOfLatestToast());

      page = resolve(activity, server.url("/page"));
      // A load error on the page's main frame ends resolution with its own message.
      shadowOf(page).getWebViewClient().onReceivedError(page, mainFrame(server.url("/page")),
          new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_FAILED"; }
          });
      assertEquals("Could not resolve download link", ShadowToast.getTextOfLatestToast());

      resolve(activity, server.url("/page"));
      // Advancing the main looper 30 seconds without a chosen link triggers the resolver's
      // timeout, and no installer is started.
      ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
      assertEquals("Download link timed out", ShadowToast.getTextOfLatestToast());
      assertNull(shadowOf(activity).getNextStartedActivity());
    }
  }

  @Test
  public void aFailedDownloadIsReportedAndFreesTheSlot() throws Exception {
    allowInstalls(true);
    // Binding port 0 takes a free port; after the socket closes nothing listens there, so a
    // connection to it fails.
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    try (TestServer server = new TestServer()
        .serve("/page", 200, "<html></html>".getBytes(), "Content-Type", "text/html")
        .serve("/get/gone.apk", 404, new byte[0])) {
      MainActivity activity = launch().get();
      // One link answers 404 and the other cannot connect; each must produce Download failed and
      // free the way for the next submission.
      for (String link : new String[] {
          server.url("/get/gone.apk"), "http://127.0.0.1:" + closedPort + "/app.apk"}) {
        WebView page = resolve(activity, server.url("/page"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, mainFrame(link));
        TestServer.waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
      }
      assertNull(shadowOf(activity).getNextStartedActivity());
      // The page was loaded once per link, so the second resolution could start after the first
      // download failed.
      assertEquals(2, server.requests.stream().filter("/page"::equals).count());
    }
  }
}
