/*
 * Drives the catalogue screens under Robolectric: each test starts an activity, waits for the card
 * labels to appear, then clicks, focuses or reads them. Other test classes reuse these helpers.
 * start builds an activity through its lifecycle and drains the main looper. cards polls the view
 * tree until the expected number of tagged labels exists, and ids reads each label's tag back as
 * an app id. Downloads go to a local TestServer, and MainActivityTest supplies the TV,
 * install-permission and installer-reading helpers.
 */
package com.project.aio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CatalogActivityTest {
  /**
   * Body that the test server returns for the catalogue download paths; installerApk must read
   * back exactly these bytes.
   */
  private static final byte[] APK = "PK\3\4 smarters".getBytes();

  /**
   * Builds the activity with an explicit intent, runs it through setup to the resumed and visible
   * state, and idles the main looper so that posted work such as dialogs has run before the test
   * looks.
   */
  static <T extends Activity> T start(Class<T> type) {
    T activity = Robolectric.buildActivity(
        type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** The cards' labels, row by row, once the catalogue is shown. */
  static List<TextView> cards(Activity activity, int count) throws InterruptedException {
    List<TextView> labels = new ArrayList<>();
    // Retries the check through TestServer.waitFor until exactly count labels exist; clearing the
    // list first stops one pass's labels from adding to the next pass's.
    TestServer.waitFor(() -> {
      // The repository holds its callback weakly: the screen must keep it through collections.
      System.gc();
      labels.clear();
      collect(activity.findViewById(R.id.catalogContainer), labels);
      return labels.size() == count;
    });
    return labels;
  }

  private static void collect(View view, List<TextView> labels) {
    // Only TextViews that carry a tag count as card labels; the tag holds the app id that ids
    // reads back.
    if (view instanceof TextView && view.getTag() != null) labels.add((TextView) view);
    // The walk is depth-first, so labels come out in layout order, and the order assertions rely
    // on that.
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), labels);
      }
    }
  }

  static List<String> ids(List<TextView> labels) {
    List<String> ids = new ArrayList<>();
    for (TextView label : labels) ids.add((String) label.getTag());
    return ids;
  }

  @Test
  public void iptvCatalogueShowsTheBundledEntriesInOrder() throws Exception {
    SecondActivity activity = start(SecondActivity.class);
    // With no catalogue served or cached, the five bundled IPTV entries are expected in this
    // order.
    List<TextView> cards = cards(activity, 5);
    assertEquals(Arrays.asList("tvq", "smarters", "xciptv", "paradox", "skyq"), ids(cards));
    // The label text is the entry's display name, here SMARTERS for the second card.
    assertEquals("SMARTERS", cards.get(1).getText());
  }

  @Test
  public void selectingACardDownloadsAnAllowedAppAndExplainsABlockedOne() throws Exception {
    // Lets the installer start at once instead of going through the unknown-apps setting.
    MainActivityTest.allowInstalls(true);
    // The /aio/ route answers catalogue download paths such as /aio/smarters.apk, and
    // server.requests records every path requested.
    try (TestServer server = new TestServer().serve("/aio/", 200, APK)) {
      SecondActivity activity = start(SecondActivity.class);
      List<TextView> cards = cards(activity, 5);

      ((View) cards.get(0).getParent()).performClick();
      // tvq is TV-only, so on the default phone profile the click shows an explanation dialog and
      // sends no request.
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(shadowOf(dialog).getMessage().toString().startsWith("TVQ is designed for TV"));
      assertFalse(server.requests.contains("/aio/tvq.apk"));

      ((View) cards.get(1).getParent()).performClick();
      // The download runs on a background thread, so the test polls until the installer intent has
      // been started.
      TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
      Intent installer = shadowOf(activity).getNextStartedActivity();
      assertArrayEquals(APK, MainActivityTest.installerApk(installer));
      // The saved file takes the catalogue's file name, iptv-smarters.apk, not the last segment of
      // the request path.
      assertTrue(installer.getData().getPath().endsWith("/iptv-smarters.apk"));
      assertTrue(server.requests.contains("/aio/smarters.apk"));
    }
  }

  @Test
  public void vodCatalogueOnAPhoneExplainsAndCloses() {
    // On the default phone configuration the VOD section is refused as soon as the screen starts.
    ThirdActivity activity = start(ThirdActivity.class);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("VOD not available", shadowOf(dialog).getTitle());
    // The activity stays open until the user acknowledges the dialog.
    assertFalse(activity.isFinishing());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs what the button click posted to the main looper before checking that the activity is
    // finishing.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  @Config(qualifiers = "w720dp-h540dp")
  public void tvCardsLinkTheDpadToTheNearestCardAndShowFocus() throws Exception {
    // Reports the leanback feature, so the catalogue lays out as a TV grid with D-pad focus links.
    MainActivityTest.tv();
    SecondActivity activity = start(SecondActivity.class);
    // Three columns: tvq smarters xciptv / paradox skyq.
    List<TextView> c = cards(activity, 5);
    // Expected downward targets: tvq and smarters go down to paradox, and xciptv goes down to
    // skyq.
    assertEquals(c.get(3).getId(), c.get(0).getNextFocusDownId());
    assertEquals(c.get(3).getId(), c.get(1).getNextFocusDownId());
    assertEquals(c.get(4).getId(), c.get(2).getNextFocusDownId());
    // Going up, paradox leads to tvq and skyq leads to xciptv.
    assertEquals(c.get(0).getId(), c.get(3).getNextFocusUpId());
    assertEquals(c.get(2).getId(), c.get(4).getNextFocusUpId());
    // Edge links point back at the same card so focus cannot leave the grid: up and left from tvq,
    // right from skyq.
    assertEquals(c.get(0).getId(), c.get(0).getNextFocusUpId());
    assertEquals(c.get(0).getId(), c.get(0).getNextFocusLeftId());
    assertEquals(c.get(4).getId(), c.get(4).getNextFocusRightId());
    // Right from paradox moves to its row neighbour skyq.
    assertEquals(c.get(4).getId(), c.get(3).getNextFocusRightId());

    // The focus highlight is a foreground on the card's parent view, present only while that
    // card's label has focus.
    View first = (View) c.get(0).getParent();
    // The first card takes focus as soon as the catalogue is shown.
    assertTrue(c.get(0).isFocused());
    assertNotNull(first.getForeground());
    // Moving focus clears the old card's foreground and sets the new card's.
    assertTrue(c.get(1).requestFocus());
    assertNull(first.getForeground());
    assertNotNull(((View) c.get(1).getParent()).getForeground());
  }

  @Test
  public void aPhoneGetsABackControlAndOneDownloadAtATime() throws Exception {
    // Phone configuration: the TV feature is not set here.
    SecondActivity activity = start(SecondActivity.class);
    List<TextView> c = cards(activity, 5);
    ((View) c.get(1).getParent()).performClick();
    ((View) c.get(2).getParent()).performClick();
    // The second click arrives while the first download is still running, so it is refused with a
    // toast.
    assertEquals("A download is already in progress", ShadowToast.getTextOfLatestToast());

    // On a phone the catalogue adds a back control, found here by its string resource text;
    // clicking it finishes the activity.
    ArrayList<View> back = new ArrayList<>();
    activity.findViewById(R.id.catalogContainer).findViewsWithText(
        back, activity.getString(R.string.catalog_back), View.FIND_VIEWS_WITH_TEXT);
    back.get(0).performClick();
    assertTrue(activity.isFinishing());
  }
}
