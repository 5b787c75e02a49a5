/*
 * Runs the home screen: the IPTV and VOD entries open their own screens, and a URL field with a Go
 * button fetches an APK from a web address. A submitted URL must be http or https and is probed
 * off the UI thread by UrlProbeTask. A direct file goes to ApkDownloadManager; an HTML page is
 * loaded in a WebView that is never attached to a layout, whose navigations and download events
 * are watched until a package link appears, the page fails, or a 30-second timeout fires. The
 * flags resolverActive and probeActive and the activeDownload field together allow only one
 * preparation at a time. Insets, layout and global-layout listeners infer soft-keyboard
 * visibility, lift the URL row above the keyboard and move focus to Go once it closes, while
 * adaptHomeLayout sizes the entries to the window.
 */
package com.project.aio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.RequiresApi;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

public class MainActivity extends FragmentActivity {
    /**
     * Sent as the User-Agent header by the probe connection and as the user agent string of the
     * resolver WebView, so both requests identify the same way.
     */
    private static final String USER_AGENT = "AIO/1.0 (Android)";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * The connect and read timeouts bound only the HTTP probe; the WebView stage is bounded as a
     * whole by RESOLVER_TIMEOUT_MS, 30 seconds from the moment loading starts.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final long RESOLVER_TIMEOUT_MS = 30000L;

    /**
     * Set once in onCreate; when true the entry labels leave focus navigation and adaptHomeLayout
     * always takes the compact branch, whatever the window width.
     */
    private boolean mobileDevice;
    private EditText editText;
    private Button goButton;
    private ViewGroup homeRoot;
    private ViewGroup urlEntryGroup;
    /**
     * True from beginUrlEditing until finishUrlEditing; while false the field has soft input on
     * focus turned off, so D-pad focus alone never opens the keyboard.
     */
    private boolean urlEditing;
    /**
     * Last keyboard state computed by updateImeVisibilityAndPosition from the insets or from
     * window geometry; other methods read it instead of recomputing.
     */
    private boolean imeVisible;
    /**
     * Holds the current probe; UrlProbeTask compares itself with this field so a stale or replaced
     * task does nothing when it finishes or is cancelled.
     */
    private UrlProbeTask urlProbeTask;
    /**
     * Non-null while a download started here is running; the completion callback in startDownload
     * clears it, and beginUrlResolution refuses new work until then.
     */
    private ApkDownloadManager.DownloadTask activeDownload;
    private boolean probeActive;
    /**
     * One-shot token: once set, requestGoFocusIfReady clears it on its next run, whether or not Go
     * actually receives focus.
     */
    private boolean focusGoAfterImeHidden;
    // Created only while a download link is being resolved.
    private WebView resolverWebView;
    private ProgressDialog resolverDialog;
    private final Handler resolverHandler = new Handler(Looper.getMainLooper());
    private Runnable resolverTimeout;
    /**
     * Only the first of timeout, qualifying navigation or failure acts on a resolution; each of
     * them checks this flag and clears it before cleaning up.
     */
    private boolean resolverActive;
    /**
     * Layout padding captured before any insets arrive, so the API 35 inset padding is always
     * added to these values and never piles up over repeated inset updates.
     */
    private int baseHomePaddingLeft;
    private int baseHomePaddingTop;
    private int baseHomePaddingRight;
    private int baseHomePaddingBottom;
    private WindowInsetsCompat currentWindowInsets;
    private final Rect visibleDisplayFrame = new Rect();
    /**
     * Root height and visible-frame bottom recorded while no keyboard is shown; the current values
     * are compared against these to detect the keyboard from geometry.
     */
    private int normalRootHeight;
    private int normalVisibleFrameBottom;
    /**
     * Start at -1 so the first adaptHomeLayout call with a real size always applies a layout
     * instead of matching the cached size.
     */
    private int lastAdaptiveHomeWidth = -1;
    private int lastAdaptiveHomeHeight = -1;
    private Dialog exitDialog;
    /**
     * Held as Object and cast only inside Api33BackHandler, which runs only behind the API 33
     * version check.
     */
    private Object api33BackCallback;
    private boolean api33BackRegistered;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceOrientation.applyMobileLandscape(this);
        // The device type is read once here; later rotations or window resizes do not change the
        // compact-layout choice made from it.
        mobileDevice = CatalogCompatibility.DEVICE_MOBILE
                .equals(CatalogCompatibility.detectDevice(this).deviceType);
        setContentView(R.layout.activity_main);

        // IPTV entry
        homeRoot = findViewById(R.id.homeRoot);
        urlEntryGroup = findViewById(R.id.urlEntryGroup);
        TextView iptvLabel = findViewById(R.id.myImageViewText);
        TextView vodLabel = findViewById(R.id.myImageViewText1);
        // On mobile the two text labels are taken out of focus navigation; their click listeners
        // below still open the entries when tapped.
        if (mobileDevice) {
            iptvLabel.setFocusable(false);
            iptvLabel.setFocusableInTouchMode(false);
            vodLabel.setFocusable(false);
            vodLabel.setFocusableInTouchMode(false);
        }
        // The same listener is shared by the label, the group view and the image, so any of the
        // three opens the IPTV screen.
        View.OnClickListener openIptvEntry = v -> {
            Intent intent = new Intent(MainActivity.this, SecondActivity.class);
            startActivity(intent);
        };
        iptvLabel.setOnClickListener(openIptvEntry);
        findViewById(R.id.button1).setOnClickListener(openIptvEntry);
        findViewById(R.id.myImageView).setOnClickListener(openIptvEntry);

        // VOD entry
        View.OnClickListener openVodEntry = v -> {
            // The VOD check is evaluated on every click; when it is not allowed, its explanation
            // is shown in a dialog and no screen is started.
            CatalogCompatibility.Result compatibility =
                    CatalogCompatibility.evaluateVodSection(MainActivity.this);
            if (!compatibility.allowed) {
                showVodCompatibilityMessage(compatibility.explanation);
                return;
            }
            Intent intent = new Intent(MainActivity.this, ThirdActivity.class);
            startActivity(intent);
        };
        vodLabel.setOnClickListener(openVodEntry);
        findViewById(R.id.button2).setOnClickListener(openVodEntry);
        findViewById(R.id.myImageView2).setOnClickListener(openVodEntry);

        // URL entry and Go button
        editText = findViewById(R.id.enterUrl);
        // Soft input stays off until beginUrlEditing enables it, so focus reaching the field by
        // remote or keyboard navigation does not raise the keyboard by itself.
        editText.setShowSoftInputOnFocus(false);
        editText.setOnClickListener(v -> beginUrlEditing());
        editText.setOnKeyListener((v, keyCode, event) -> onUrlFieldKey(keyCode, event));
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's Go or Done action submits; so does an Enter key-up delivered through
            // the editor action with an event attached.
            boolean submitted = actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_DONE;
            // Because && binds tighter than ||, this reads as submitted || (event != null &&
            // key-up && Enter), so a null event only matters when no action id matched.
            submitted = submitted || event != null
                    && event.getAction() == KeyEvent.ACTION_UP
                    && isEnterKey(event.getKeyCode());
            if (submitted) {
                finishUrlEntryAndFocusGo();
                return true;
            }
            return false;
        });

        goButton = findViewById(R.id.goButton);
        // Focusable in touch mode so that requestFocus from requestGoFocusIfReady can move focus
        // to Go even after touch input.
        goButton.setFocusableInTouchMode(true);
        goButton.setOnClickListener(v -> submitUrl());
        // Runs on every layout change of the root; adaptHomeLayout itself returns early when the
        // usable size is unchanged, so this does not loop.
        homeRoot.addOnLayoutChangeListener((v, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> adaptHomeLayout());

        // API 33+ dispatches system back through OnBackInvokedCallback, not an
        // Activity.onBackPressed() override. Keep both paths: older APIs use
        // FragmentActivity directly, while API 33+ receives the same handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            api33BackCallback = Api33BackHandler.create(this::handleBackPressed);
            Api33BackHandler.register(this, api33BackCallback);
            api33BackRegistered = true;
        }

        // Called after all views are found, since it reads the root's padding and installs
        // listeners on homeRoot and urlEntryGroup.
        installImeHandling();
    }

    private void showVodCompatibilityMessage(String message) {
        // Shows nothing once the activity is finishing or destroyed.
        if (!isAlive()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("VOD not available")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Continue an APK install that is still pending.
        ApkDownloadManager.resumePendingInstall(this);
    }

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }

    /**
     * Back is handled in priority order: while editing, editing ends and the keyboard is hidden,
     * arming focus on Go when the keyboard was up over a focused, non-blank field; if the keyboard
     * is still shown outside editing, it is only hidden; otherwise the exit dialog opens.
     */
    private void handleBackPressed() {
        if (urlEditing) {
            if (isImeCurrentlyVisible() && editText.hasFocus() && hasNonWhitespaceUrl()) {
                focusGoAfterImeHidden = true;
            }
            finishUrlEditing(true);
            return;
        }
        if (imeVisible) {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null && editText != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
            return;
        }
        showExitConfirmation();
    }

    private void showExitConfirmation() {
        // Parsed as isFinishing() || (dialog exists && showing), so repeated back presses never
        // stack a second exit dialog.
        if (isFinishing() || exitDialog != null && exitDialog.isShowing()) return;

        // The dialog is built entirely in code: a rounded dark panel with a teal border holding a
        // question and two equally wide choices.
        final Dialog dialog = new Dialog(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(dp(24), dp(20), dp(24), dp(18));
        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(Color.rgb(12, 18, 20));
        panelBackground.setCornerRadius(dp(10));
        panelBackground.setStroke(dp(2), Color.rgb(38, 205, 185));
        content.setBackground(panelBackground);

        TextView question = new TextView(this);
        question.setText("Do you want to close the AIO?");
        question.setTextColor(Color.WHITE);
        question.setTextSize(18f);
        question.setGravity(Gravity.CENTER);
        question.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams questionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        questionParams.bottomMargin = dp(18);
        content.addView(question, questionParams);

        // Two focusable choices that wrap left/right for remote and keyboard navigation.
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        content.addView(buttons, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        final Button yes = createExitChoice("YES");
        final Button no = createExitChoice("NO");
        // Generated ids let the next-focus links refer to the buttons; left and right from either
        // one both lead to the other, so focus wraps within the pair.
        yes.setId(View.generateViewId());
        no.setId(View.generateViewId());
        yes.setNextFocusRightId(no.getId());
        yes.setNextFocusLeftId(no.getId());
        no.setNextFocusLeftId(yes.getId());
        no.setNextFocusRightId(yes.getId());
        buttons.addView(yes, new LinearLayout.LayoutParams(0, dp(48), 1f));
        LinearLayout.LayoutParams noParams =
                new LinearLayout.LayoutParams(0, dp(48), 1f);
        noParams.leftMargin = dp(12);
        buttons.addView(no, noParams);

        dialog.setContentView(content);
        // Cancelable so back closes it, but a touch outside does not, which keeps a stray tap from
        // dismissing the question.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // Only clears the field if it still refers to this dialog, so a later dialog stored in
        // exitDialog is not forgotten by an older one closing.
        dialog.setOnDismissListener(d -> {
            if (exitDialog == dialog) {
                exitDialog = null;
            }
        });
        exitDialog = dialog;

        yes.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
        no.setOnClickListener(v -> dialog.dismiss());
        // Back is acted on at key-up and consumed; key-down is left to the dialog's default
        // handling.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                dialog.dismiss();
                return true;
            }
            return false;
        });

        dialog.show();
        // Window background, size and gravity are set after show(); the transparent background
        // lets the panel's rounded corners show.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(dp(360), WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
        no.requestFocus(); // Default to staying in the app.
    }

    /**
     * Builds one exit choice whose text turns dark on the highlighted background when focused.
     * StateListDrawable uses the first matching state, so focused and pressed are added before the
     * empty fallback state, which must stay last.
     */
    private Button createExitChoice(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(16f);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_focused}, new int[0]},
                new int[]{Color.rgb(5, 24, 23), Color.WHITE}));
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        GradientDrawable selected = new GradientDrawable();
        selected.setColor(Color.rgb(42, 211, 188));
        selected.setCornerRadius(dp(6));
        selected.setStroke(dp(2), Color.rgb(170, 255, 239));
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(Color.rgb(20, 30, 32));
        normal.setCornerRadius(dp(6));
        normal.setStroke(dp(1), Color.rgb(38, 155, 145));
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused}, selected);
        background.addState(new int[]{android.R.attr.state_pressed}, selected);
        background.addState(new int[0], normal);
        button.setBackground(background);
        return button;
    }

    /**
     * Entry point for Go: refuses while a probe, resolver or download is active, then requires an
     * http or https URL. A parseable URL with another scheme, such as an ftp address, is routed
     * into the same catch so it gets the same toast.
     */
    private void beginUrlResolution(String url) {
        if (resolverActive || probeActive || activeDownload != null) {
            Toast.makeText(this, "A download is already being prepared", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            URL parsed = new URL(url);
            if (!"http".equalsIgnoreCase(parsed.getProtocol())
                    && !"https".equalsIgnoreCase(parsed.getProtocol())) {
                throw new MalformedURLException();
            }
        } catch (MalformedURLException error) {
            Toast.makeText(this, "Invalid URL", Toast.LENGTH_SHORT).show();
            return;
        }

        // Set before the task starts so a second Go press during the probe is refused at the check
        // above.
        probeActive = true;
        urlProbeTask = new UrlProbeTask(this);
        // Probe the URL first; the WebView resolver is only used for HTML pages.
        urlProbeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Hands a resolved URL to ApkDownloadManager under the fixed file name file.apk; a null or
     * empty URL only shows a toast. The returned task is kept in activeDownload, which blocks new
     * resolutions until the callback clears it.
     */
    private void startDownload(String apkUrl) {
        if (apkUrl == null || apkUrl.length() == 0) {
            Toast.makeText(this, "Invalid URL", Toast.LENGTH_SHORT).show();
            return;
        }
        // The callback holds the Activity only through a WeakReference.
        final WeakReference<MainActivity> activityReference = new WeakReference<>(this);
        activeDownload = ApkDownloadManager.startDirect(
                this,
                apkUrl,
                "file.apk",
                task -> {
                    MainActivity activity = activityReference.get();
                    // A destroyed or finishing activity is left untouched; onDestroy has already
                    // cancelled and cleared activeDownload in that case.
                    if (activity != null && activity.isAlive()) {
                        activity.activeDownload = null;
                    }
                });
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void startWebViewResolver(String url) {
        // Discards any earlier WebView, dialog or pending timeout first, so at most one resolver
        // exists at a time.
        cleanupResolver();
        resolverActive = true;

        resolverDialog = new ProgressDialog(this);
        resolverDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        resolverDialog.setTitle("Preparing Download...");
        resolverDialog.setMessage("Please wait while the download link is being resolved.");
        resolverDialog.setIndeterminate(true);
        // Not cancelable, so the spinner closes only through cleanupResolver, after success,
        // failure or the timeout.
        resolverDialog.setCancelable(false);
        resolverDialog.show();

        // The WebView is never added to a layout; it only runs the page's scripts and redirects
        // until a download link shows up in one of the callbacks.
        resolverWebView = new WebView(this);
        WebSettings settings = resolverWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setUserAgentString(USER_AGENT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // From API 23 the request-based callbacks are used, which can tell main-frame navigations
        // from subframe ones; older versions get only the string-based overrides.
        resolverWebView.setWebViewClient(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? new ResolverWebViewClientApi23()
                : new ResolverWebViewClient());
        resolverWebView.setDownloadListener(new ResolverDownloadListener());

        // If the resolver already finished, the flag is false and the timeout does nothing;
        // otherwise it tears everything down and reports the timeout.
        resolverTimeout = () -> {
            if (!resolverActive) return;
            resolverActive = false;
            cleanupResolver();
            Toast.makeText(this, "Download link timed out", Toast.LENGTH_SHORT).show();
        };
        resolverHandler.postDelayed(resolverTimeout, RESOLVER_TIMEOUT_MS);

        resolverWebView.loadUrl(url);
    }

    /**
     * Called by the WebView callbacks with a candidate link. Only the first http or https link
     * while resolving is accepted; the flag is cleared before cleanup, so later callbacks from the
     * same page return false. Returning true tells shouldOverrideUrlLoading that the load was
     * taken over.
     */
    private boolean onResolverNavigation(String url) {
        if (!resolverActive || !isHttpUrl(url)) return false;
        resolverActive = false;
        cleanupResolver();
        startDownload(url);
        return true;
    }

    /**
     * Reports a failure only once per resolution; later failures or a timeout after success find
     * the flag already cleared.
     */
    private void resolverFailed(String message) {
        if (!resolverActive) return;
        resolverActive = false;
        cleanupResolver();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Can be called any number of times; each resource is nulled after release, so a second call
     * finds nothing left to do. The download listener and client are detached before destroy().
     */
    private void cleanupResolver() {
        if (resolverTimeout != null) {
            resolverHandler.removeCallbacks(resolverTimeout);
            resolverTimeout = null;
        }
        if (resolverWebView != null) {
            resolverWebView.stopLoading();
            resolverWebView.setDownloadListener(null);
            resolverWebView.setWebViewClient(null);
            resolverWebView.destroy();
            resolverWebView = null;
        }
        if (resolverDialog != null) {
            resolverDialog.dismiss();
            resolverDialog = null;
        }
    }

    private void showKeyboard(View target) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Key handler for the URL field when not editing. Enter, numpad Enter and D-pad center consume
     * key-down and start editing on key-up; while editing, these keys are passed on so the editor
     * action listener can treat them as submit.
     */
    private boolean onUrlFieldKey(int keyCode, KeyEvent event) {
        if (event == null) return false;
        boolean enterKey = isEnterKey(keyCode)
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER;
        if (!enterKey) return false;

        // While not editing, Enter/center opens editing on key-up and the
        // matching key-down is consumed.
        if (urlEditing) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) return true;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            beginUrlEditing();
            return true;
        }
        return false;
    }

    /**
     * A second call while editing only re-shows a hidden keyboard. The normal geometry is captured
     * before the keyboard appears, so later shrink measurements compare against a window without
     * it.
     */
    private void beginUrlEditing() {
        if (urlEditing) {
            if (!imeVisible) showKeyboard(editText);
            return;
        }

        captureNormalWindowGeometry();
        urlEditing = true;
        if (!editText.hasFocus()) editText.requestFocus();
        editText.setShowSoftInputOnFocus(true);
        // Places the cursor after the existing text so typing appends to the current URL.
        editText.setSelection(editText.getText().length());
        // Posted so the keyboard is requested after focus and the soft-input flag have taken
        // effect; the checks skip it if editing ended or the keyboard appeared meanwhile.
        editText.post(() -> {
            if (urlEditing && editText.hasFocus() && !imeVisible) {
                showKeyboard(editText);
            }
        });
    }

    /**
     * Passing false is for when the keyboard is already gone and only the editing state must be
     * reset, as in updateImeVisibilityAndPosition.
     */
    private void finishUrlEditing(boolean hideKeyboard) {
        if (!urlEditing) return;
        urlEditing = false;
        editText.setShowSoftInputOnFocus(false);
        if (hideKeyboard) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Completes URL entry for keyboard Done and physical Enter. Editing ends and
     * the IME is closed; with a non-empty URL the Go button receives focus once
     * the IME is no longer visible.
     */
    private void finishUrlEntryAndFocusGo() {
        // Cleared first so a blank field leaves no pending focus request from an earlier gesture.
        focusGoAfterImeHidden = false;
        if (!hasNonWhitespaceUrl()) {
            finishUrlEditing(true);
            return;
        }

        // Set before finishUrlEditing() so an IME-hidden update can act on it.
        focusGoAfterImeHidden = true;
        finishUrlEditing(true);
        // If the keyboard was already hidden, no inset or layout change will follow to trigger the
        // focus move, so it is posted directly instead.
        if (!isImeCurrentlyVisible()) {
            goButton.post(this::requestGoFocusIfReady);
        }
    }

    /**
     * Moves focus from the URL field to Go only when the token is set, the keyboard is gone, the
     * field still holds focus and non-blank text, the activity is alive with window focus and Go
     * is on screen. Returns early, keeping the token, while the keyboard is still visible.
     */
    private void requestGoFocusIfReady() {
        if (!focusGoAfterImeHidden || isImeCurrentlyVisible()) return;
        boolean ready = goButton != null
                && editText != null
                && editText.hasFocus()
                && hasNonWhitespaceUrl()
                && isAlive()
                && hasWindowFocus()
                && goButton.isShown();
        // Consume the token before requestFocus() so a second callback from
        // another IME signal cannot repeat it.
        focusGoAfterImeHidden = false;
        if (ready) {
            goButton.requestFocus();
        }
    }

    /**
     * Visible if the stored flag says so or the latest insets report the IME, whichever is known
     * first.
     */
    private boolean isImeCurrentlyVisible() {
        return imeVisible || currentWindowInsets != null
                && currentWindowInsets.isVisible(WindowInsetsCompat.Type.ime());
    }

    /**
     * Text made only of spaces counts as empty, so it neither moves focus to Go nor submits.
     */
    private boolean hasNonWhitespaceUrl() {
        return editText != null
                && !editText.getText().toString().trim().isEmpty();
    }

    // The physical Enter key can be delivered through KeyEvent while a hardware
    // keyboard is attached — not always as a Done IME action — so treat it as
    // the same "submit" gesture covered by the IME's Done button.
    private static boolean isEnterKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * Editing ends before the value is read, so the keyboard closes even when the input is
     * rejected; for example "   " trims to empty and only shows the toast.
     */
    private void submitUrl() {
        finishUrlEditing(true);
        String value = editText.getText().toString().trim();
        if (value.length() == 0) {
            Toast.makeText(this, "Invalid URL", Toast.LENGTH_SHORT).show();
            return;
        }
        beginUrlResolution(value);
    }

    /**
     * Installs three keyboard triggers: the insets listener, a layout-change listener and a
     * global-layout listener all call updateImeVisibilityAndPosition, since the keyboard may show
     * up in insets, in a shrinking root or only in the visible frame.
     */
    private void installImeHandling() {
        // Let the URL row draw outside its parents while it is moved above the keyboard.
        homeRoot.setClipChildren(false);
        homeRoot.setClipToPadding(false);
        urlEntryGroup.setClipChildren(false);
        urlEntryGroup.setClipToPadding(false);
        // Read once here; the insets listener below always adds insets to these base values.
        baseHomePaddingLeft = homeRoot.getPaddingLeft();
        baseHomePaddingTop = homeRoot.getPaddingTop();
        baseHomePaddingRight = homeRoot.getPaddingRight();
        baseHomePaddingBottom = homeRoot.getPaddingBottom();
        // On API 35+ the root pads itself for system bars and display cutouts.
        ViewCompat.setOnApplyWindowInsetsListener(homeRoot, (view, insets) -> {
            currentWindowInsets = insets;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                Insets system = insets.getInsets(
                        WindowInsetsCompat.Type.systemBars()
                                | WindowInsetsCompat.Type.displayCutout());
                homeRoot.setPadding(
                        baseHomePaddingLeft + system.left,
                        baseHomePaddingTop + system.top,
                        baseHomePaddingRight + system.right,
                        baseHomePaddingBottom + system.bottom);
            }
            updateImeVisibilityAndPosition();
            // Insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        homeRoot.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            updateImeVisibilityAndPosition();
            // The reference geometry is refreshed only while nothing is being edited and no
            // keyboard is shown, so a keyboard-shrunk size never becomes the reference.
            if (!urlEditing && !imeVisible) captureNormalWindowGeometry();
        });
        homeRoot.getViewTreeObserver().addOnGlobalLayoutListener(
                this::updateImeVisibilityAndPosition);
        // Posted to run after the first layout, when the root has a real size; it also asks for
        // insets so the listener runs at least once.
        homeRoot.post(() -> {
            captureNormalWindowGeometry();
            ViewCompat.requestApplyInsets(homeRoot);
            adaptHomeLayout();
        });
    }

    /**
     * Keeps the home entries inside the current window. Mobile devices and
     * windows narrower than 700 dp get scaled-down entries and a compact URL
     * row; wider windows use the full-size layout.
     */
    private void adaptHomeLayout() {
        // Returns until the root has been laid out with a non-zero size; the layout-change
        // listener calls again once it has.
        if (homeRoot == null
                || homeRoot.getWidth() <= 0
                || homeRoot.getHeight() <= 0) {
            return;
        }
        int usableWidth = homeRoot.getWidth()
                - homeRoot.getPaddingLeft()
                - homeRoot.getPaddingRight();
        int usableHeight = homeRoot.getHeight()
                - homeRoot.getPaddingTop()
                - homeRoot.getPaddingBottom();
        // Same usable size as last time means the layout is already applied, which also stops the
        // layout-change listener from re-running the work.
        if (usableWidth == lastAdaptiveHomeWidth
                && usableHeight == lastAdaptiveHomeHeight) {
            return;
        }
        lastAdaptiveHomeWidth = usableWidth;
        lastAdaptiveHomeHeight = usableHeight;

        float density = getResources().getDisplayMetrics().density;
        int widthDp = Math.round(usableWidth / density);
        View firstGroup = findViewById(R.id.button1);
        View secondGroup = findViewById(R.id.button2);
        View firstImage = findViewById(R.id.myImageView);
        View secondImage = findViewById(R.id.myImageView2);
        TextView firstLabel = findViewById(R.id.myImageViewText);
        TextView secondLabel = findViewById(R.id.myImageViewText1);
        TextView versionLabel = findViewById(R.id.versionText);

        // Keep a small side margin so a long version text stays inside the window.
        versionLabel.setMaxWidth(Math.max(0, usableWidth - dp(24)));

        // Example: widthDp 300 gives factor (300 - 32) / 340 = 0.788, so the blocks become
        // round(150 x 0.788) = 118 by round(90 x 0.788) = 71 dp. At 260 dp the raw 0.67 is raised
        // to 0.68, and from 372 dp up it caps at 1.
        if (mobileDevice || widthDp < 700) {
            // Scale the entries between 68% and 100% of their full size.
            float factor = Math.min(1f, Math.max(0.68f, (widthDp - 32f) / 340f));
            int blockWidth = Math.round(150f * factor);
            int blockHeight = Math.round(90f * factor);
            setAdaptiveHomeGroup(firstGroup, true, dp(blockWidth), dp(blockHeight), dp(16));
            setAdaptiveHomeGroup(secondGroup, false, dp(blockWidth), dp(blockHeight),
                    dp(16) + Math.round(dp(20) * factor));
            setViewSize(firstImage, Math.round(dp(170) * factor), Math.round(dp(110) * factor));
            setViewSize(secondImage, Math.round(dp(170) * factor), Math.round(dp(110) * factor));
            setLabelSizeAndOffset(firstLabel, dp(blockWidth), Math.round(dp(31) * factor));
            setLabelSizeAndOffset(secondLabel, dp(blockWidth), Math.round(dp(31) * factor));

            // Example at density 1 with usableWidth 320: availableRow 94, inset min(16, 47) = 16,
            // row 288, button max(56, 72) capped at 64, gap 10, field 288 - 64 - 10 = 214. The gap
            // and field widths never go negative on very narrow windows.
            int availableRow = usableWidth - dp(226);
            int rowInset = Math.min(dp(16), Math.max(0, availableRow / 2));
            int rowWidth = Math.min(dp(360), Math.max(0, usableWidth - 2 * rowInset));
            int buttonWidth = Math.min(dp(56), rowWidth);
            buttonWidth = Math.min(dp(64), Math.max(buttonWidth, rowWidth / 4));
            int gap = Math.min(dp(10), Math.max(0, rowWidth - buttonWidth));
            int fieldWidth = Math.max(0, rowWidth - buttonWidth - gap);
            setViewSize(goButton, buttonWidth, dp(52));
            LinearLayout.LayoutParams goParams = (LinearLayout.LayoutParams) goButton.getLayoutParams();
            // The margin is written back only when it changed, avoiding a needless layout request
            // from this layout listener.
            if (goParams.getMarginStart() != gap) {
                goParams.setMarginStart(gap);
                goButton.setLayoutParams(goParams);
            }
            setViewSize(editText, fieldWidth, dp(52));
            // The row width is converted back to dp for setEntryGroupSize; the start margin of 0
            // centers the row horizontally.
            setEntryGroupSize(Math.round(rowWidth / density), 0, 16);
            positionVersionLabel(versionLabel, false);
            return;
        }

        // Wide branch: fresh full-size parameters replace anything the compact branch set, then
        // the URL row and version label are placed to avoid each other.
        restoreWideHomeGroup(firstGroup, true);
        restoreWideHomeGroup(secondGroup, false);
        setViewSize(firstImage, dp(170), dp(110));
        setViewSize(secondImage, dp(170), dp(110));
        setLabelSizeAndOffset(firstLabel, dp(150), dp(31));
        setLabelSizeAndOffset(secondLabel, dp(150), dp(31));
        setViewSize(goButton, dp(50), dp(50));
        setViewSize(editText, dp(300), dp(50));
        positionWideHomeControls(versionLabel, usableWidth, usableHeight, density);
    }

    /**
     * Places the URL row and the version label on wide windows. Both start at
     * the bottom; only an actual rectangle overlap moves the row to the center,
     * the label to the top, or shrinks the row's bottom margin.
     */
    private void positionWideHomeControls(TextView versionLabel,
            int usableWidth, int usableHeight, float density) {
        // Measured unconstrained to get the label's natural size; coordinates below are relative
        // to the padded content area of usableWidth by usableHeight.
        int unspecified = View.MeasureSpec.makeMeasureSpec(
                0, View.MeasureSpec.UNSPECIFIED);
        versionLabel.measure(unspecified, unspecified);
        int versionWidth = versionLabel.getMeasuredWidth();
        int versionHeight = versionLabel.getMeasuredHeight();
        int groupWidth = dp(360);
        int goHeight = dp(50);

        // The label sits 12 dp from the right and 5 dp from the bottom; the row, 360 dp wide and
        // assumed 50 dp tall (the Go height), sits 20 dp above the bottom.
        int versionLeft = usableWidth - dp(12) - versionWidth;
        int versionRight = usableWidth - dp(12);
        int versionBottomTop = usableHeight - dp(5) - versionHeight;
        int versionBottomBottom = usableHeight - dp(5);
        int groupTop = usableHeight - dp(20) - goHeight;
        int groupBottom = usableHeight - dp(20);

        // First choice: the row starts 310 dp from the left with the label at the bottom; nothing
        // else changes unless these two rectangles overlap.
        setEntryGroupSize(360, 310, 20);
        positionVersionLabel(versionLabel, true);
        if (!rectanglesOverlap(dp(310), groupTop,
                dp(310) + groupWidth, groupBottom,
                versionLeft, versionBottomTop,
                versionRight, versionBottomBottom)) {
            return;
        }

        // Try the row centered horizontally.
        int centeredLeft = Math.max(0, (usableWidth - groupWidth) / 2);
        int centeredRight = centeredLeft + groupWidth;
        setEntryGroupSize(360, 0, 20);
        if (!rectanglesOverlap(centeredLeft, groupTop, centeredRight, groupBottom,
                versionLeft, versionBottomTop, versionRight, versionBottomBottom)) {
            return;
        }

        // Move the version label to the top.
        positionVersionLabel(versionLabel, false);
        int versionTopTop = dp(8);
        int versionTopBottom = versionTopTop + versionHeight;
        if (!rectanglesOverlap(centeredLeft, groupTop, centeredRight, groupBottom,
                versionLeft, versionTopTop, versionRight, versionTopBottom)) {
            return;
        }

        // Lower the centered row into the space left below the top label.
        int spaceBelowLabel = usableHeight - goHeight - versionTopBottom - dp(8);
        if (spaceBelowLabel >= 0) {
            setEntryGroupSize(360, 0, Math.min(20, (int) (spaceBelowLabel / density)));
            return;
        }
        // Last resort when even that space is negative: the row goes 16 dp from the left, and the
        // label stays at the bottom unless it still overlaps there, in which case it returns to
        // the top.
        setEntryGroupSize(360, 16, 20);
        positionVersionLabel(versionLabel, true);
        if (rectanglesOverlap(dp(16), groupTop, dp(16) + groupWidth, groupBottom,
                versionLeft, versionBottomTop, versionRight, versionBottomBottom)) {
            positionVersionLabel(versionLabel, false);
        }
    }

    /**
     * Builds new parameters each call instead of editing the current ones, so rules and margins
     * left by the compact branch are dropped.
     */
    private void restoreWideHomeGroup(View group, boolean placeAtStart) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                dp(150), dp(90));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.addRule(placeAtStart
                ? RelativeLayout.ALIGN_PARENT_START
                : RelativeLayout.ALIGN_PARENT_END);
        if (placeAtStart) params.setMarginStart(dp(80));
        else params.setMarginEnd(dp(80));
        group.setLayoutParams(params);
    }

    /**
     * Compact counterpart of restoreWideHomeGroup: the entry is centered vertically and pinned to
     * the start or end edge with the given margin.
     */
    private void setAdaptiveHomeGroup(View group, boolean placeAtStart,
            int width, int height, int edgeMargin) {
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(placeAtStart
                ? RelativeLayout.ALIGN_PARENT_START
                : RelativeLayout.ALIGN_PARENT_END);
        if (placeAtStart) params.setMarginStart(edgeMargin);
        else params.setMarginEnd(edgeMargin);
        group.setLayoutParams(params);
    }

    /**
     * Sizes are written only when they differ, because setLayoutParams requests a new layout and
     * these helpers run from layout listeners.
     */
    private void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params.width == width && params.height == height) return;
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    private void setLabelSizeAndOffset(TextView label, int width, int topMargin) {
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) label.getLayoutParams();
        if (params.width == width && params.topMargin == topMargin) return;
        params.width = width;
        params.topMargin = topMargin;
        label.setLayoutParams(params);
    }

    /**
     * Takes dp values. A start margin of 0 switches the row to horizontal centering; any other
     * value anchors it to the parent's start edge. The rules are rewritten on every call, even
     * when the size did not change.
     */
    private void setEntryGroupSize(int widthDp, int marginStartDp, int marginBottomDp) {
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) urlEntryGroup.getLayoutParams();
        int widthPx = dp(widthDp);
        int startPx = dp(marginStartDp);
        int bottomPx = dp(marginBottomDp);
        if (params.width != widthPx
                || params.getMarginStart() != startPx
                || params.bottomMargin != bottomPx) {
            params.width = widthPx;
            params.setMarginStart(startPx);
            params.bottomMargin = bottomPx;
            urlEntryGroup.setLayoutParams(params);
        }
        if (marginStartDp == 0) {
            params.removeRule(RelativeLayout.ALIGN_PARENT_START);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            urlEntryGroup.setLayoutParams(params);
        } else {
            params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_START);
            urlEntryGroup.setLayoutParams(params);
        }
    }

    private void positionVersionLabel(TextView label, boolean bottom) {
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) label.getLayoutParams();
        // Both vertical anchors are removed before one is added, so the label is never pinned to
        // top and bottom at once.
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(bottom
                ? RelativeLayout.ALIGN_PARENT_BOTTOM
                : RelativeLayout.ALIGN_PARENT_TOP);
        params.setMarginEnd(dp(12));
        params.topMargin = bottom ? 0 : dp(8);
        params.bottomMargin = bottom ? dp(5) : 0;
        label.setLayoutParams(params);
    }

    /**
     * Stores the root height and the visible frame bottom while the IME is
     * hidden, as the reference for detecting the keyboard from geometry.
     */
    private void captureNormalWindowGeometry() {
        // Skipped before the first layout, when a zero height would make every later measurement
        // look like a keyboard.
        if (homeRoot == null || homeRoot.getHeight() <= 0) return;
        normalRootHeight = homeRoot.getHeight();
        homeRoot.getWindowVisibleDisplayFrame(visibleDisplayFrame);
        normalVisibleFrameBottom = visibleDisplayFrame.bottom;
    }

    /** Detects IME visibility from insets or geometry and moves the URL row above it. */
    private void updateImeVisibilityAndPosition() {
        // Needs both views laid out; before that, positions and heights are not usable and the
        // previous state is kept.
        if (homeRoot == null || urlEntryGroup == null
                || homeRoot.getHeight() <= 0 || urlEntryGroup.getHeight() <= 0) {
            return;
        }
        homeRoot.getWindowVisibleDisplayFrame(visibleDisplayFrame);
        boolean insetImeVisible = currentWindowInsets != null
                && currentWindowInsets.isVisible(WindowInsetsCompat.Type.ime());
        boolean urlFocused = urlEditing && editText != null && editText.hasFocus();
        // Example: a reference root height of 1000 px that now measures 700 px gives shrink 300;
        // anything above 2 dp counts as a keyboard, which ignores rounding noise.
        int shrink = Math.max(0, normalRootHeight - homeRoot.getHeight());
        int visibleFrameShrink = Math.max(
                0, normalVisibleFrameBottom - visibleDisplayFrame.bottom);
        int reliableShrink = dp(2);
        // Geometry is trusted only while editing or while the keyboard is already known to be
        // visible, so an unrelated resize does not count as a keyboard.
        boolean geometryImeVisible = (urlEditing || imeVisible)
                && (shrink > reliableShrink
                || visibleFrameShrink > reliableShrink);
        boolean nextImeVisible = insetImeVisible || geometryImeVisible;
        boolean wasImeVisible = imeVisible;
        imeVisible = nextImeVisible;

        if (nextImeVisible) {
            int[] rootOnScreen = new int[2];
            int[] entryOnScreen = new int[2];
            homeRoot.getLocationOnScreen(rootOnScreen);
            urlEntryGroup.getLocationOnScreen(entryOnScreen);
            // The clearance line starts at the bottom of the visible frame; when insets report the
            // keyboard, the part of its height not already absorbed by the root shrinking may
            // lower that line further.
            int clearanceBottom = visibleDisplayFrame.bottom;
            int imeBottom = currentWindowInsets == null ? 0
                    : currentWindowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            if (insetImeVisible && imeBottom > 0) {
                // Part of the IME height may already be absorbed by the root
                // shrinking; only the remainder covers the root.
                imeBottom = Math.max(0, imeBottom - shrink);
                clearanceBottom = Math.min(clearanceBottom,
                        rootOnScreen[1] + homeRoot.getHeight() - imeBottom);
            }
            // The current translation is removed so the target is computed from the row's laid-out
            // position, not from wherever an earlier lift left it.
            float renderedBottom = entryOnScreen[1]
                    - Math.round(urlEntryGroup.getTranslationY())
                    + urlEntryGroup.getHeight();
            float desiredBottom = renderedBottom + dp(16);
            // Example: laid-out bottom 980 plus 16 dp margin 996 against clearance 700 gives a
            // lift of -296; a row already above the clearance gets 0.
            float newTarget = -Math.max(0, desiredBottom - clearanceBottom);
            // Animated only on the update where the keyboard first appears; later adjustments
            // while it stays visible jump directly.
            animateUrlGroupTo(newTarget, !wasImeVisible);
        } else {
            // When the keyboard closes over a focused, non-blank field, the token is armed so
            // focus moves to Go below.
            if (wasImeVisible && urlFocused && hasNonWhitespaceUrl()) {
                focusGoAfterImeHidden = true;
            }
            animateUrlGroupTo(0f, wasImeVisible);
            // The keyboard closed without a back press from this activity, so editing ends without
            // asking the keyboard to hide again.
            if (urlEditing && wasImeVisible) {
                finishUrlEditing(false);
            }
            if (!urlEditing) captureNormalWindowGeometry();
        }
        // A focus move is attempted only when the keyboard is hidden and it either just closed or
        // a focus token is pending.
        if (!nextImeVisible && (wasImeVisible || focusGoAfterImeHidden)) {
            requestGoFocusIfReady();
        }
    }

    /**
     * Changes below 1 dp are ignored; any running animation is cancelled first so it cannot
     * overwrite the new position when it ends.
     */
    private void animateUrlGroupTo(float target, boolean animate) {
        if (Math.abs(urlEntryGroup.getTranslationY() - target) < dp(1)) return;
        urlEntryGroup.animate().cancel();
        if (animate) {
            urlEntryGroup.animate().translationY(target).setDuration(150).start();
        } else {
            urlEntryGroup.setTranslationY(target);
        }
    }

    /**
     * Rounds to whole pixels; for example dp(16) at density 2.625 gives 42.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static boolean isHttpUrl(String url) {
        try {
            URL parsed = new URL(url);
            return "http".equalsIgnoreCase(parsed.getProtocol())
                    || "https".equalsIgnoreCase(parsed.getProtocol());
        } catch (MalformedURLException error) {
            return false;
        }
    }

    /**
     * Lowercased before matching, so an address ending in ".APK" counts. Other examples that
     * match: "/app.apk?v=2", "…apk&x=1", and any address containing "download=true".
     */
    private static boolean isLikelyDownloadTarget(String url) {
        if (!isHttpUrl(url)) return false;
        String lower = url.toLowerCase(Locale.US);
        return lower.contains("download=true")
                || lower.endsWith(".apk")
                || lower.contains(".apk?")
                || lower.contains(".apk&");
    }

    /**
     * Decodes the first bytes with the platform default charset and trims leading whitespace; with
     * no bytes read, only a text/html content type makes this true.
     */
    private static boolean isHtml(String contentType, byte[] bytes, int length) {
        if (contentType != null && contentType.toLowerCase(Locale.US).contains("text/html")) {
            return true;
        }
        String signature = new String(bytes, 0, length).trim().toLowerCase(Locale.US);
        return signature.startsWith("<html")
                || signature.startsWith("<!doctype html")
                || signature.startsWith("<head")
                || signature.startsWith("<script");
    }

    /**
     * Nulls are treated as empty strings. Any APK, ZIP or octet-stream type, an attachment
     * disposition, or an .apk address makes the response a direct download.
     */
    private static boolean isDirectDownload(String finalUrl, String contentType,
            String contentDisposition) {
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.US);
        String disposition = contentDisposition == null
                ? "" : contentDisposition.toLowerCase(Locale.US);
        String lowerUrl = finalUrl == null ? "" : finalUrl.toLowerCase(Locale.US);
        return type.contains(APK_MIME)
                || type.contains("application/zip")
                || type.contains("application/octet-stream")
                || disposition.contains("attachment")
                || lowerUrl.endsWith(".apk")
                || lowerUrl.contains(".apk?")
                || lowerUrl.contains(".apk&");
    }

    /**
     * The connected flag separates a timeout while connecting from one while reading; any other
     * exception, including a general IOException, becomes "Connection failed".
     */
    private static String errorForProbe(Exception error, boolean connected) {
        if (error instanceof SocketTimeoutException) {
            return connected ? "Read timeout" : "Connection timeout";
        }
        if (error instanceof MalformedURLException) return "Invalid URL";
        return "Connection failed";
    }

    private boolean isAlive() {
        return !isFinishing() && !isDestroyed();
    }

    @Override
    protected void onDestroy() {
        // Clearing the token first keeps any keyboard callback that still runs during teardown
        // from moving focus.
        focusGoAfterImeHidden = false;
        if (urlEditing) finishUrlEditing(true);
        if (exitDialog != null) {
            // The dismiss listener is detached before dismiss so it does not run during teardown.
            exitDialog.setOnDismissListener(null);
            exitDialog.dismiss();
            exitDialog = null;
        }
        if (api33BackRegistered && api33BackCallback != null) {
            Api33BackHandler.unregister(this, api33BackCallback);
            api33BackRegistered = false;
        }
        cleanupResolver();
        // The flags are reset here because onCancelled resets them only while urlProbeTask still
        // refers to that task, which it no longer does after this.
        if (urlProbeTask != null) {
            urlProbeTask.cancel(true);
            urlProbeTask = null;
            probeActive = false;
        }
        if (activeDownload != null) {
            activeDownload.cancel(true);
            activeDownload = null;
        }
        super.onDestroy();
    }

    /**
     * All references to OnBackInvokedCallback and the dispatcher are kept inside this holder,
     * which onCreate and onDestroy call only after the API 33 check.
     */
    private static final class Api33BackHandler {
        static Object create(Runnable action) {
            return (OnBackInvokedCallback) action::run;
        }

        static void register(Activity activity, Object callback) {
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    (OnBackInvokedCallback) callback);
        }

        static void unregister(Activity activity, Object callback) {
            activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (OnBackInvokedCallback) callback);
        }
    }

    /**
     * Strict comparisons, so rectangles that only touch do not overlap: a right edge at 100 and a
     * left edge at 100 count as clear.
     */
    private static boolean rectanglesOverlap(int aLeft, int aTop, int aRight, int aBottom,
            int bLeft, int bTop, int bRight, int bBottom) {
        return aLeft < bRight && aRight > bLeft && aTop < bBottom && aBottom > bTop;
    }

    /**
     * Probes the URL off the UI thread. Every WebView call stays on the UI
     * thread in onPostExecute().
     */
    private static class UrlProbeTask extends AsyncTask<String, Void, ProbeResult> {
        private final WeakReference<MainActivity> activityReference;

        UrlProbeTask(MainActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected ProbeResult doInBackground(String... urls) {
            HttpURLConnection connection = null;
            boolean connected = false;
            try {
                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.connect();
                connected = true;

                int status = connection.getResponseCode();
                // Any status outside 200 to 299 ends the probe; for example a 404 response
                // produces "HTTP error 404".
                if (status < 200 || status >= 300) {
                    return ProbeResult.error("HTTP error " + status);
                }

                // The address after redirects is what later goes to the downloader or the
                // resolver, not the typed one.
                String finalUrl = connection.getURL().toExternalForm();
                String contentType = connection.getContentType();
                String disposition = connection.getHeaderField("Content-Disposition");
                byte[] initialBytes = new byte[512];
                int count = 0;
                InputStream stream = connection.getInputStream();
                try {
                    // read() may return fewer bytes than asked, so the loop repeats until the
                    // buffer is full or the stream ends; count is the number of valid bytes.
                    while (count < initialBytes.length) {
                        int read = stream.read(initialBytes, count, initialBytes.length - count);
                        if (read < 0) break;
                        if (read > 0) count += read;
                    }
                } finally {
                    stream.close();
                }

                // Direct APK/ZIP streams are left untouched. WebView is only an
                // extra step when the bytes are clearly intermediate HTML.
                if (!isDirectDownload(finalUrl, contentType, disposition)
                        && isHtml(contentType, initialBytes, count)) {
                    return ProbeResult.html(finalUrl);
                }
                return ProbeResult.direct(finalUrl);
            } catch (Exception error) {
                return ProbeResult.error(errorForProbe(error, connected));
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(ProbeResult result) {
            MainActivity activity = activityReference.get();
            // A task that is no longer current is ignored. The flags are cleared before the
            // liveness check, so they reset even if the activity is finishing.
            if (activity == null || activity.urlProbeTask != this) return;
            activity.urlProbeTask = null;
            activity.probeActive = false;
            if (!activity.isAlive() || result == null) return;

            if (result.errorMessage != null) {
                Toast.makeText(activity, result.errorMessage, Toast.LENGTH_SHORT).show();
            } else if (result.html) {
                activity.startWebViewResolver(result.url);
            } else {
                activity.startDownload(result.url);
            }
        }

        @Override
        protected void onCancelled() {
            MainActivity activity = activityReference.get();
            if (activity != null && activity.urlProbeTask == this) {
                activity.urlProbeTask = null;
                activity.probeActive = false;
            }
        }
    }

    /**
     * Holds one of three outcomes: an error message with no URL, or a final URL with the HTML flag
     * telling resolver from direct download.
     */
    private static class ProbeResult {
        final String url;
        final boolean html;
        final String errorMessage;

        private ProbeResult(String url, boolean html, String errorMessage) {
            this.url = url;
            this.html = html;
            this.errorMessage = errorMessage;
        }

        static ProbeResult direct(String url) {
            return new ProbeResult(url, false, null);
        }

        static ProbeResult html(String url) {
            return new ProbeResult(url, true, null);
        }

        static ProbeResult error(String message) {
            return new ProbeResult(null, false, message);
        }
    }

    private class ResolverDownloadListener implements DownloadListener {
        /**
         * Called when the page starts a download instead of a navigation. It is accepted if the
         * headers mark an attachment, the type is APK or ZIP, or the address looks like a package;
         * anything else that reaches here while resolving ends with "Download link not found".
         */
        @Override
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimeType,
                long contentLength) {
            boolean downloadHeader = contentDisposition != null
                    && contentDisposition.toLowerCase(Locale.US).contains("attachment");
            boolean packageType = mimeType != null
                    && (mimeType.toLowerCase(Locale.US).contains(APK_MIME)
                    || mimeType.toLowerCase(Locale.US).contains("application/zip"));
            boolean candidate = downloadHeader || packageType
                    || isLikelyDownloadTarget(url);
            // A candidate with a non-http address makes onResolverNavigation return false and so
            // also ends as a failure.
            boolean started = candidate && onResolverNavigation(url);
            if (!started && resolverActive) {
                resolverFailed("Download link not found");
            }
        }
    }

    private class ResolverWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isLikelyDownloadTarget(url) && onResolverNavigation(url)) {
                return true;
            }
            // Non-HTTP schemes are not loaded.
            return !isHttpUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A download-looking address is also caught when a page starts loading, including
            // loads that did not pass through shouldOverrideUrlLoading; the result is ignored
            // because loading already began.
            super.onPageStarted(view, url, favicon);
            if (isLikelyDownloadTarget(url)) onResolverNavigation(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            // Only an error for the address currently shown fails the resolution; errors from
            // other loads are ignored.
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (resolverActive && failingUrl != null && failingUrl.equals(view.getUrl())) {
                resolverFailed("Could not resolve download link");
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private class ResolverWebViewClientApi23 extends ResolverWebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request != null && request.getUrl() != null
                    ? request.getUrl().toString() : null;
            if (request != null && request.isForMainFrame()
                    && isLikelyDownloadTarget(url) && onResolverNavigation(url)) {
                return true;
            }
            return url != null && !isHttpUrl(url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failures of subresources or subframes are ignored; only a main-frame error ends the
            // resolution.
            if (resolverActive && request != null && request.isForMainFrame()) {
                resolverFailed("Could not resolve download link");
            }
        }
    }

}
