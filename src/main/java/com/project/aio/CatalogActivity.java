/*
 * Shows one catalog section as a grid of cards and starts an APK download when a card is chosen;
 * subclasses supply the layout resource and the section. onCreate may block the VOD section with a
 * dialog; otherwise it sets up insets padding, asks the repository for the catalog and passes a
 * copied list to render. render rebuilds the whole grid, and the layout listener calls it again
 * whenever the scroll view's width changes. On non-mobile devices each card's label is its focus
 * target, D-pad neighbours are linked across rows, and the focused* fields let one card at a time
 * carry focus styling. onDestroy shuts down the loaders and cancels the running download.
 */
package com.project.aio;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/** Cards are focusable tiles; selecting a card starts that app's APK download. */
public abstract class CatalogActivity extends FragmentActivity {

  /**
   * Caps the column count even when the screen is wide enough for more cards.
   */
  private static final int MAX_CARDS_PER_ROW = 5;
  /**
   * Largest card width in dp; a card's height keeps the 120:180 ratio unless the artwork needs
   * more room.
   */
  private static final int CARD_WIDTH_DP = 180;
  private static final int CARD_HEIGHT_DP = 120;
  private static final int ROW_EXTRA_HEIGHT_DP = 24;

  private CatalogRepository repository;
  private CatalogRepository.Callback catalogCallback;
  private CatalogArtworkLoader artworkLoader;
  private ApkDownloadManager.DownloadTask activeDownload;
  private boolean destroyed;
  private ScrollView scrollView;
  private LinearLayout container;
  private List<CatalogApp> loadedApps;
  /**
   * Starts at -1 so the first real width differs from it and the layout listener triggers a
   * render.
   */
  private int lastRenderedWidth = -1;
  /**
   * Padding from the layout, kept so that inset padding is added to it instead of piling up on
   * each insets pass.
   */
  private int baseScrollPaddingLeft;
  private int baseScrollPaddingTop;
  private int baseScrollPaddingRight;
  private int baseScrollPaddingBottom;
  private boolean mobileDevice;
  /**
   * Kept across re-renders, unlike focusedCard, so focus can return to the same app after the grid
   * is rebuilt.
   */
  private String focusedAppId;
  private LinearLayout focusedCard;
  private TextView focusedLabel;
  /**
   * The label's styling from before it gained focus, saved so clearFocusedCard can put it back.
   */
  private float focusedLabelOriginalTextSize;
  private int focusedLabelOriginalTextColor;
  private Typeface focusedLabelOriginalTypeface;

  protected abstract int layoutResource();
  protected abstract CatalogRepository.Section catalogSection();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (catalogSection() == CatalogRepository.Section.VOD) {
      CatalogCompatibility.Result vodAccessResult = CatalogCompatibility.evaluateVodSection(this);
      if (!vodAccessResult.allowed) {
        // The dialog cannot be cancelled, and every way of closing it ends the activity.
        new AlertDialog.Builder(this)
            .setTitle("VOD not available")
            .setMessage(vodAccessResult.explanation)
            .setCancelable(false)
            .setPositiveButton("OK", (dialog, which) -> finish())
            .setOnDismissListener(dialog -> {
              // The OK button has already called finish, so this check keeps a dismissal after OK
              // from calling it again.
              if (!isFinishing()) {
                finish();
              }
            })
            .show();
        // Returning here skips all view and loader setup, which is why onDestroy null-checks the
        // repository and loader.
        return;
      }
    }
    DeviceOrientation.applyMobileLandscape(this);
    mobileDevice = CatalogCompatibility.DEVICE_MOBILE.equals(
        CatalogCompatibility.detectDevice(this).deviceType);
    setContentView(layoutResource());
    RelativeLayout root = findViewById(R.id.catalogRoot);
    container = findViewById(R.id.catalogContainer);
    scrollView = findViewById(R.id.catalogScroll);
    // Clipping is turned off so a focused card, scaled to 1.06 and raised, is not cut off at the
    // edges of its parents.
    scrollView.setClipChildren(false);
    scrollView.setClipToPadding(false);
    container.setClipChildren(false);
    container.setClipToPadding(false);
    baseScrollPaddingLeft = scrollView.getPaddingLeft();
    baseScrollPaddingTop = scrollView.getPaddingTop();
    baseScrollPaddingRight = scrollView.getPaddingRight();
    baseScrollPaddingBottom = scrollView.getPaddingBottom();
    ViewCompat.setOnApplyWindowInsetsListener(scrollView, (view, insets) -> {
      // Insets are added to the padding only on API 35 and later; older versions keep the layout's
      // own padding.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        Insets system = insets.getInsets(
            WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
        scrollView.setPadding(
            baseScrollPaddingLeft + system.left,
            baseScrollPaddingTop + system.top,
            baseScrollPaddingRight + system.right,
            baseScrollPaddingBottom + system.bottom);
      }
      // The insets are returned unconsumed, so child views still receive them.
      return insets;
    });
    ViewCompat.requestApplyInsets(root);
    // This re-renders after a width change such as a rotation. Comparing against lastRenderedWidth
    // stops the layout passes that render itself causes from starting another render.
    scrollView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      if (loadedApps != null && scrollView.getWidth() != lastRenderedWidth) {
        render(loadedApps);
      }
    });
    repository = new CatalogRepository(getApplicationContext());
    artworkLoader = new CatalogArtworkLoader(getApplicationContext());
    // The result may arrive after the activity is gone. The list is copied so render works on its
    // own list. The repository holds the callback weakly, so this field keeps it.
    catalogCallback = data -> runOnUiThread(() -> {
      if (!isAlive()) {
        return;
      }
      loadedApps = new ArrayList<>(data.get(catalogSection()));
      render(loadedApps);
    });
    repository.load(catalogSection(), catalogCallback);
  }

  @Override
  protected void onResume() {
    super.onResume();
    ApkDownloadManager.resumePendingInstall(this);
  }

  @Override
  protected void onDestroy() {
    // Set before the shutdowns so callbacks and posted runnables that are still pending see
    // isAlive() as false and do nothing.
    destroyed = true;
    if (repository != null) repository.shutdown();
    if (artworkLoader != null) artworkLoader.shutdown();
    if (activeDownload != null) {
      // Passing true lets the running task be interrupted as well as marked cancelled.
      activeDownload.cancel(true);
      activeDownload = null;
    }
    super.onDestroy();
  }

  private boolean isAlive() {
    return !destroyed && !isFinishing() && !isDestroyed();
  }

  private void render(List<CatalogApp> apps) {
    // Before the first layout the width is 0, so the render is retried after layout, using
    // whatever list is in loadedApps at that time.
    if (scrollView.getWidth() <= 0) {
      scrollView.post(() -> {
        if (!isAlive()) return;
        if (loadedApps != null) render(loadedApps);
      });
      return;
    }
    // Captured before the rebuild, because focusing the new labels will overwrite focusedAppId.
    String retainedAppId = focusedAppId;
    clearFocusedCard();
    container.removeAllViews();
    container.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    scrollView.scrollTo(0, 0);
    // Width left for cards after the padding and a 32dp margin. Example at density 1: width 1000
    // with no padding gives 968.
    int availableWidth = Math.max(
        0,
        scrollView.getWidth()
            - scrollView.getPaddingLeft()
            - scrollView.getPaddingRight()
            - dp(32));
    // Columns are how many full-width cards fit, kept between 1 and 5. For example, 968 / 180 = 5,
    // while 118 / 180 = 0 is raised to 1.
    int columns = Math.max(
        1,
        Math.min(
            MAX_CARDS_PER_ROW,
            availableWidth / Math.max(1, dp(CARD_WIDTH_DP))));
    // A card is shrunk only when a single column is narrower than 180dp. With 968 it stays 180,
    // and with 118 it becomes 118.
    int cardWidth = Math.max(
        1,
        Math.min(dp(CARD_WIDTH_DP), availableWidth / columns));
    // For a 180 card the artwork is 93 tall and the card is max(120, 93 + 24) = 120. For a 118
    // card the artwork is 61 and the card is max(79, 85) = 85.
    int artworkHeight = Math.max(1, Math.round(0.51666665f * cardWidth));
    int cardHeight = Math.max(
        Math.round(cardWidth * ((float) CARD_HEIGHT_DP / CARD_WIDTH_DP)),
        artworkHeight + dp(24));
    int rowHeight = cardHeight + dp(ROW_EXTRA_HEIGHT_DP);
    lastRenderedWidth = scrollView.getWidth();
    // On mobile the back control becomes the container's first child, above every card row.
    if (mobileDevice) {
      addTouchBackControl();
    }
    List<List<TextView>> renderedRows = new ArrayList<>();
    // Apps are taken in chunks of columns, so the last row can hold fewer cards than the others.
    for (int start = 0; start < apps.size(); start += columns) {
      int rowCount = Math.min(columns, apps.size() - start);
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER);
      row.setFocusable(false);
      row.setPadding(dp(16), 0, dp(16), 0);
      row.setClipChildren(false);
      row.setClipToPadding(false);
      container.addView(row, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          rowHeight));
      List<TextView> rowLabels = new ArrayList<>(rowCount);
      for (int column = 0; column < rowCount; column++) {
        CatalogApp app = apps.get(start + column);
        // Here compatibility only shapes the label's accessibility text.
        CatalogCompatibility.Result compatibility =
            CatalogCompatibility.evaluate(this, app);
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setFocusable(false);
        cell.setClipChildren(false);
        cell.setClipToPadding(false);
        // Weight 1 with zero width splits the row evenly between its cells.
        row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        LinearLayout thumb = new LinearLayout(this);
        thumb.setOrientation(LinearLayout.VERTICAL);
        thumb.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        thumb.setFocusable(false);
        thumb.setClipChildren(false);
        thumb.setClipToPadding(false);
        thumb.setBackgroundResource(R.drawable.catalog_card_base);
        cell.addView(thumb, new LinearLayout.LayoutParams(cardWidth, cardHeight));
        // Direct tap/click path: the whole card (artwork + label) starts the APK download.
        thumb.setClickable(true);
        thumb.setOnClickListener(v -> startDownload(app));
        if (mobileDevice) {
          // Returning false leaves the event unconsumed, so the thumb's click listener still fires
          // after the alpha press feedback.
          thumb.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
              v.setAlpha(0.88f);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
              v.setAlpha(1f);
            }
            return false;
          });
        }
        ImageView artwork = new ImageView(this);
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        artwork.setFocusable(false);
        // The artwork and label take about 94% of the card's width, for example 170 of 180.
        int contentWidth = Math.max(1, Math.round(0.9444444f * cardWidth));
        // On mobile the artwork is not clickable, so taps go through to the thumb's listener and
        // its press feedback.
        artwork.setClickable(!mobileDevice);
        if (!mobileDevice) {
          artwork.setOnClickListener(v -> startDownload(app));
        }
        thumb.addView(artwork, new LinearLayout.LayoutParams(contentWidth, artworkHeight));
        TextView name = new TextView(this);
        name.setText(app.name);
        // The app id in the tag is how updateCardFocus and findLabelForAppId match labels to apps.
        name.setTag(app.id);
        name.setContentDescription(
            compatibility.allowed
                ? app.name
                : app.name + ". Not available: " + compatibility.explanation);
        // Text size follows the card width with a floor of 12: a 180dp card gives 14, and a 118dp
        // card gives 9.2, which is raised to 12.
        name.setTextSize(Math.max(12f, 14f * cardWidth / dp(CARD_WIDTH_DP)));
        name.setTextColor(getResources().getColor(R.color.button_tab_text_color));
        name.setGravity(Gravity.CENTER);
        name.setBackgroundColor(Color.rgb(26, 31, 23));
        // On non-mobile devices the label is the only focusable view in a card; rows, cells,
        // thumbs and artwork are all set not focusable.
        name.setFocusable(!mobileDevice);
        name.setFocusableInTouchMode(!mobileDevice);
        name.setClickable(!mobileDevice);
        // A generated id is needed because linkDpadNavigation refers to labels by id.
        name.setId(View.generateViewId());
        if (!mobileDevice) {
          name.setOnClickListener(v -> startDownload(app));
          // mutate gives this card its own copy of the border drawable, so state changes stay on
          // this card.
          Drawable focusBorder = getDrawable(R.drawable.catalog_card_focus).mutate();
          name.setOnFocusChangeListener((v, hasFocus) ->
              updateCardFocus(thumb, name, focusBorder, hasFocus));
        }
        thumb.addView(name, new LinearLayout.LayoutParams(
            contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        rowLabels.add(name);
        artworkLoader.load(
            app.id,
            app.artworkUrl,
            artwork,
            CatalogArtworkLoader.fallbackResource(app.id));
      }
      renderedRows.add(rowLabels);
    }
    if (!mobileDevice) {
      linkDpadNavigation(renderedRows);
    }
    // Adds the 56dp back-control row on mobile, so the fit check covers everything in the
    // container.
    int contentHeight = renderedRows.size() * rowHeight
        + (mobileDevice ? dp(56) : 0);
    // Posted so it runs once the scroll view has a height: content that fits is centred
    // vertically, and taller content starts at the top.
    container.post(() -> {
      if (!isAlive()) return;
      int verticalGravity = contentHeight <= scrollView.getHeight()
          ? Gravity.CENTER_VERTICAL
          : Gravity.TOP;
      container.setGravity(verticalGravity
          | Gravity.CENTER_HORIZONTAL);
      if (!mobileDevice && !renderedRows.isEmpty() && !renderedRows.get(0).isEmpty()) {
        // Focus goes back to the previously focused app if it is still in the grid, otherwise to
        // the first card.
        TextView initialFocus = findLabelForAppId(renderedRows, retainedAppId);
        (initialFocus == null ? renderedRows.get(0).get(0) : initialFocus).requestFocus();
      }
    });
  }

  private void addTouchBackControl() {
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    row.setPadding(dp(16), dp(4), dp(16), dp(4));
    TextView back = new TextView(this);
    back.setText(R.string.catalog_back);
    back.setTextSize(16);
    back.setTextColor(getResources().getColor(R.color.button_tab_text_color));
    back.setGravity(Gravity.CENTER);
    back.setPadding(dp(16), dp(8), dp(16), dp(8));
    back.setBackgroundResource(R.drawable.button_background);
    back.setMinHeight(dp(48));
    back.setClickable(true);
    back.setFocusable(false);
    back.setOnClickListener(v -> finish());
    row.addView(back, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        dp(48)));
    container.addView(row, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dp(56)));
  }

  /**
   * Linear search by tag. A null id, or an app that is no longer listed, gives null.
   */
  private static TextView findLabelForAppId(List<List<TextView>> rows, String appId) {
    if (appId == null) return null;
    for (List<TextView> row : rows) {
      for (TextView label : row) {
        if (appId.equals(label.getTag())) return label;
      }
    }
    return null;
  }

  /** Applies or clears a card's focus styling when its label gains or loses focus. */
  private void updateCardFocus(
      LinearLayout thumb,
      TextView label,
      Drawable focusBorder,
      boolean hasFocus) {
    if (hasFocus) {
      // The original styling is captured only when a different card gains focus. Regaining focus
      // on the same card would otherwise save the bold white state as the original.
      if (focusedCard != thumb) {
        clearFocusedCard();
        focusedCard = thumb;
        focusedLabel = label;
        focusedAppId = (String) label.getTag();
        focusedLabelOriginalTextSize = label.getTextSize();
        focusedLabelOriginalTextColor = label.getCurrentTextColor();
        focusedLabelOriginalTypeface = label.getTypeface();
      }
      setFocusBorder(thumb, focusBorder, true);
      thumb.setElevation(dp(8));
      thumb.animate().cancel();
      thumb.animate().scaleX(1.06f).scaleY(1.06f).setDuration(150).start();
      // This overload takes sp, while the size saved above is in pixels.
      label.setTextSize(15);
      label.setTextColor(Color.WHITE);
      label.setTypeface(Typeface.create(focusedLabelOriginalTypeface, Typeface.BOLD));
    } else if (focusedCard == thumb) {
      clearFocusedCard();
    }
  }

  /**
   * Clears the card and label fields but leaves focusedAppId set, which render relies on to
   * restore focus.
   */
  private void clearFocusedCard() {
    LinearLayout card = focusedCard;
    if (card == null) return;
    TextView label = focusedLabel;
    focusedCard = null;
    focusedLabel = null;
    setFocusBorder(card, null, false);
    card.setElevation(0);
    card.animate().cancel();
    card.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
    if (label != null) {
      // getTextSize returned pixels, so the size is restored in the pixel unit.
      label.setTextSize(TypedValue.COMPLEX_UNIT_PX, focusedLabelOriginalTextSize);
      label.setTextColor(focusedLabelOriginalTextColor);
      label.setTypeface(focusedLabelOriginalTypeface);
    }
  }

  private void setFocusBorder(LinearLayout card, Drawable border, boolean visible) {
    // From API 23 the border is drawn as a foreground; on older versions it is layered over a
    // fresh copy of the base background.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      card.setForeground(visible ? border : null);
    } else if (visible) {
      Drawable base = getDrawable(R.drawable.catalog_card_base).mutate();
      card.setBackground(new LayerDrawable(
          new Drawable[] {base, border}));
    } else {
      card.setBackgroundResource(R.drawable.catalog_card_base);
    }
  }

  private void linkDpadNavigation(List<List<TextView>> rows) {
    for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
      List<TextView> current = rows.get(rowIndex);
      List<TextView> previous = rowIndex > 0 ? rows.get(rowIndex - 1) : null;
      List<TextView> next = rowIndex + 1 < rows.size() ? rows.get(rowIndex + 1) : null;
      for (int column = 0; column < current.size(); column++) {
        TextView label = current.get(column);
        // At the ends of a row, left and right point back to the label itself, so horizontal moves
        // never leave the row.
        label.setNextFocusLeftId(current.get(column > 0 ? column - 1 : column).getId());
        label.setNextFocusRightId(
            current.get(column + 1 < current.size() ? column + 1 : column).getId());
        label.setNextFocusUpId(nearestInRow(current, column, previous));
        label.setNextFocusDownId(nearestInRow(current, column, next));
      }
    }
  }

  /**
   * Picks the label in the target row whose centre, as a fraction of the row, is closest to this
   * label's. Example: column 4 of 5 gives 0.9; a two-card row has centres at 0.25 and 0.75, so
   * index 1 wins. Because the test is strict, a tie goes to the lower index.
   */
  private static int nearestInRow(List<TextView> current, int column, List<TextView> target) {
    // With no row above or below, the label points to itself, so focus stays where it is.
    if (target == null || target.isEmpty()) return current.get(column).getId();
    double fraction = (column + 0.5) / current.size();
    int best = 0;
    double smallest = Double.MAX_VALUE;
    for (int index = 0; index < target.size(); index++) {
      double distance = Math.abs(fraction - ((index + 0.5) / target.size()));
      if (distance < smallest) {
        smallest = distance;
        best = index;
      }
    }
    return target.get(best).getId();
  }

  private void startDownload(CatalogApp app) {
    // Only a task whose status is RUNNING blocks a new download.
    if (activeDownload != null && activeDownload.getStatus() == AsyncTask.Status.RUNNING) {
      Toast.makeText(this, "A download is already in progress", Toast.LENGTH_SHORT).show();
      return;
    }
    String prefix = catalogSection() == CatalogRepository.Section.IPTV ? "iptv-" : "vod-";
    activeDownload = ApkDownloadManager.startFromCatalogEndpoint(
        this,
        app,
        safeFileName(prefix + app.id + ".apk"));
  }

  /**
   * Keeps letters, digits, '-', '_' and '.', and replaces every other character with '_'. For
   * example, "vod-my app.apk" becomes "vod-my_app.apk". Empty input gives "catalog-app.apk".
   */
  private static String safeFileName(String value) {
    StringBuilder safe = new StringBuilder();
    for (int index = 0; index < value.length(); index++) {
      char character = value.charAt(index);
      if (Character.isLetterOrDigit(character)
          || character == '-'
          || character == '_'
          || character == '.') {
        safe.append(character);
      } else {
        safe.append('_');
      }
    }
    return safe.length() == 0 ? "catalog-app.apk" : safe.toString();
  }

  private int dp(int value) {
    // Converts dp to pixels with rounding; for example, at density 2.0, 180 becomes 360.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
