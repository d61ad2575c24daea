/*
 * Hosts a single WebView that shows one of two fixed https sites, chosen by a persisted flag that
 * the top button toggles. Navigations, popups and file chooser requests from the page all pass
 * through LinkPolicy. Addresses on the two own hosts load in place, other https links open in
 * another app only after a user gesture, and the rest are dropped. loadHome creates the WebView
 * lazily, and dropWeb tears it down after a renderer crash, an address switch or destruction, so
 * the next loadHome rebuilds it. A pending file chooser callback is kept in one field and answered
 * through finishSelection, which clears the field first so each callback is answered at most once.
 */
package pl.evtero.launcher;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public final class LaunchActivity extends Activity {
    /** Preference key: true when the previous address is shown instead of the current one. */
    private static final String DOMAIN_PREF = "legacy_address";
    /**
     * Request code that ties the document picker result back to the page in onActivityResult.
     */
    private static final int PICK = 42;
    /**
     * Shared background for the system bars, root, button, error pane and WebView, so they form
     * one surface.
     */
    private static final int BG = Color.rgb(17, 25, 22);
    private FrameLayout root;
    private WebView web;
    private ProgressBar progress;
    private LinearLayout errorPane;
    private TextView errorText;
    private Button domainButton;
    /**
     * Callback of the page's pending file chooser; null when none is open.
     */
    private ValueCallback<Uri[]> selection;
    private SharedPreferences settingsStore;
    /**
     * In-memory copy of DOMAIN_PREF; it picks which host loadHome opens.
     */
    private boolean legacyAddress;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        settingsStore = getSharedPreferences("navigation", MODE_PRIVATE);
        // While the key is absent, the default is worked out once and stored, so later updates
        // don't change it.
        if (!settingsStore.contains(DOMAIN_PREF)) {
            boolean archive = false;
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                // Example: a package updated since install (first 1000, last 5000) starts on the
                // previous address; a fresh install, where both times are equal, starts on the new
                // one.
                archive = LinkPolicy.legacyDefault(info.firstInstallTime, info.lastUpdateTime);
            } catch (PackageManager.NameNotFoundException ignored) {
                // Treat an unreadable private package record as a fresh install.
            }
            settingsStore.edit().putBoolean(DOMAIN_PREF, archive).apply();
        }
        legacyAddress = settingsStore.getBoolean(DOMAIN_PREF, false);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        // Pads the root by the system bar insets so content sits between the status and navigation
        // bars, then consumes them so children aren't padded again.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        setContentView(root);

        domainButton = new Button(this, null, android.R.attr.borderlessButtonStyle);
        domainButton.setTextColor(Color.WHITE);
        domainButton.setTextSize(13);
        domainButton.setAllCaps(false);
        domainButton.setContentDescription("Adres aplikacji i oddzielne zapisy treningowe");
        domainButton.setBackgroundColor(BG);
        domainButton.setOnClickListener(view -> chooseAddress());
        // The 36 dp button height is reused below as the top margin of the progress bar, error
        // pane and WebView, so nothing overlaps the button.
        root.addView(domainButton, new FrameLayout.LayoutParams(MATCH_PARENT, dp(36), Gravity.TOP));
        updateAddressLabel();

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(MATCH_PARENT, dp(3), Gravity.TOP);
        progressParams.topMargin = dp(36);
        root.addView(progress, progressParams);
        errorPane = new LinearLayout(this);
        errorPane.setOrientation(LinearLayout.VERTICAL);
        errorPane.setGravity(Gravity.CENTER);
        errorPane.setPadding(dp(24), dp(24), dp(24), dp(24));
        errorPane.setBackgroundColor(BG);
        errorText = new TextView(this);
        errorText.setTextColor(Color.WHITE);
        errorText.setTextSize(17);
        errorText.setGravity(Gravity.CENTER);
        errorPane.addView(errorText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Button retry = new Button(this);
        retry.setText("Spróbuj ponownie");
        // Retry goes through loadHome, which also rebuilds the WebView if a crash or an address
        // switch has dropped it.
        retry.setOnClickListener(view -> loadHome());
        errorPane.addView(retry, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        FrameLayout.LayoutParams errorParams = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        errorParams.topMargin = dp(36);
        root.addView(errorPane, errorParams);
        errorPane.setVisibility(View.GONE);
        loadHome();
    }

    private void updateAddressLabel() {
        domainButton.setText(legacyAddress
                ? "Poprzedni adres · dotychczasowe zapisy"
                : "app.example");
    }

    private void chooseAddress() {
        new AlertDialog.Builder(this)
                .setTitle("Adres aplikacji")
                .setMessage(legacyAddress
                        ? "Nowy adres ma oddzielne zapisy. Dotychczasowe treningi nie znikną, ale zobaczysz je tylko po powrocie na poprzedni adres."
                        : "Poprzedni adres ma oddzielne zapisy. Możesz do niego wrócić i sprawdzić wcześniejsze treningi.")
                .setNegativeButton("Zostań tutaj", null)
                .setPositiveButton(legacyAddress ? "Otwórz nowy adres" : "Otwórz poprzedni adres", (dialog, which) -> {
                    // Example: on the new address the flag is false; confirming sets it to true,
                    // saves it, relabels the button, discards the old WebView with its history and
                    // any pending chooser, and opens the previous host.
                    legacyAddress = !legacyAddress;
                    settingsStore.edit().putBoolean(DOMAIN_PREF, legacyAddress).apply();
                    updateAddressLabel();
                    dropWeb();
                    loadHome();
                })
                .show();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Hides any error and restarts the progress bar before each load; the URL is always the root
     * path of the selected host.
     */
    private void loadHome() {
        errorPane.setVisibility(View.GONE);
        progress.setProgress(0);
        progress.setVisibility(View.VISIBLE);
        if (web == null) {
            try {
                setupWeb();
            } catch (RuntimeException reason) {
                showError("Nie można uruchomić widoku aplikacji. Zaktualizuj Android System WebView.");
                return;
            }
        }
        web.loadUrl("https://" + (legacyAddress ? LinkPolicy.OLD_HOST : LinkPolicy.HOST) + "/");
    }

    private void setupWeb() {
        web = new WebView(this);
        web.setBackgroundColor(BG);
        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        webParams.topMargin = dp(36);
        // Index 0 puts the WebView beneath the button, progress bar and error pane, so the error
        // pane can cover it.
        root.addView(web, 0, webParams);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Multiple windows must be enabled for onCreateWindow to be called at all, while scripts
        // may not open windows without a user gesture.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        WebView.setWebContentsDebuggingEnabled(false);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the load, so every subframe navigation is dropped.
                // Main-frame ones go through route and count as user-activated only for a gesture
                // that is not a redirect.
                if (!request.isForMainFrame()) return true;
                return route(view, request.getUrl().toString(),
                        request.hasGesture() && !request.isRedirect());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String value) {
                // The older callback has no gesture flag, so a navigation counts as user-activated
                // only when its URL equals the link last hit-tested in the view.
                return route(view, value, value != null && value.equals(tappedAnchor(view)));
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures are ignored; only a failed top-level page replaces the view
                // with the error pane.
                if (request.isForMainFrame()) {
                    showError("Nie udało się otworzyć Kolejnej Serii. Sprawdź połączenie z internetem.");
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) {
                    showError("Strona Kolejnej Serii chwilowo nie odpowiada. Spróbuj ponownie.");
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true marks the crash as handled so the app keeps running. The current
                // view is destroyed so that Retry builds a fresh one; a crash reported for a view
                // that is no longer current only shows the error.
                if (view == web) dropWeb();
                showError("Widok aplikacji został zamknięty. Otwórz go ponownie.");
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int value) {
                progress.setProgress(value);
                // Reaching 100 hides the bar; loadHome shows it again for the next load.
                if (value >= 100) progress.setVisibility(View.GONE);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Every media or device permission request from the page is refused.
                request.deny();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message resultMessage) {
                // Only a window that comes from the current WebView, started by a gesture, not a
                // dialog and on an own https host, is considered; returning false means no window
                // is created.
                if (view != web || !gesture || dialog || !LinkPolicy.trusted(view.getUrl())) return false;
                String tapped = tappedAnchor(view);
                // When the tap was on a plain link, its URL is routed directly and no window is
                // opened.
                if (tapped != null) {
                    handlePopup(view, tapped);
                    return false;
                }
                // Otherwise the target is unknown until the page loads it, so a probe WebView is
                // handed over to catch the first URL.
                if (resultMessage == null || !(resultMessage.obj instanceof WebView.WebViewTransport)) return false;
                return capturePopup(view, resultMessage);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // Once this returns true the callback must be answered, so refusals pass null at
                // once. Only single-file open mode from an own page goes on to the picker.
                if (webView != web || !LinkPolicy.trusted(webView.getUrl()) ||
                        params.getMode() != FileChooserParams.MODE_OPEN) {
                    callback.onReceiveValue(null);
                    return true;
                }
                // Answers any chooser still pending with null, so it isn't left unanswered when
                // this one replaces it.
                finishSelection(null);
                selection = callback;
                Intent documents = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                documents.addCategory(Intent.CATEGORY_OPENABLE);
                documents.setType("*/*");
                documents.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                        "application/pdf",
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                        "application/vnd.ms-excel", "text/*", "image/*",
                        "application/octet-stream"});
                documents.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivityForResult(documents, PICK);
                } catch (ActivityNotFoundException reason) {
                    // With no picker app, the page gets null and the user gets a short notice.
                    finishSelection(null);
                    Toast.makeText(LaunchActivity.this, "Nie znaleziono systemowej aplikacji Pliki.",
                            Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }

    /**
     * Returns the href of the element last hit by a touch only when it is a plain text link; image
     * links and other hit types give null.
     */
    private static String tappedAnchor(WebView view) {
        WebView.HitTestResult target = view.getHitTestResult();
        if (target == null || target.getExtra() == null) return null;
        return target.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE ? target.getExtra() : null;
    }

    /**
     * Returns what shouldOverrideUrlLoading expects: false lets an EMBED target load in place,
     * true cancels. EXTERNAL targets are also handed to another app. mainFrame is passed as true
     * because callers have already filtered out subframes.
     */
    private boolean route(WebView view, String target, boolean userActivated) {
        LinkPolicy.Action action = LinkPolicy.decide(view.getUrl(), target, true, userActivated);
        if (action == LinkPolicy.Action.EXTERNAL) openExternal(target);
        return action != LinkPolicy.Action.EMBED;
    }

    private void handlePopup(WebView source, String target) {
        // The checks are repeated because this can run later from a posted task, after the WebView
        // was dropped or moved to another page.
        if (source != web || !LinkPolicy.trusted(source.getUrl())) return;
        LinkPolicy.Action action = LinkPolicy.decide(source.getUrl(), target, true, true);
        if (action == LinkPolicy.Action.EXTERNAL) openExternal(target);
        else if (action == LinkPolicy.Action.EMBED) source.loadUrl(target);
    }

    /**
     * Hands the popup a hidden, script-less WebView that only records the first address it is sent
     * to, then routes that address like a tapped link. The probe is removed after 2.5 s at the latest.
     */
    private boolean capturePopup(WebView source, Message resultMessage) {
        WebView probe = new WebView(this);
        probe.getSettings().setJavaScriptEnabled(false);
        probe.getSettings().setAllowFileAccess(false);
        probe.getSettings().setAllowContentAccess(false);
        probe.getSettings().setBlockNetworkLoads(true);
        // A one-element array lets the lambdas and the client share and set the flag.
        boolean[] captured = {false};
        Runnable closeProbe = () -> {
            ViewGroup parent = (ViewGroup) probe.getParent();
            if (parent != null) {
                parent.removeView(probe);
                probe.destroy();
            }
        };
        probe.setWebViewClient(new WebViewClient() {
            private boolean capture(String value) {
                // Every probe load is cancelled. about:blank, a new window's usual first page, is
                // skipped, and only the first other URL is kept.
                if (captured[0] || value == null || "about:blank".equals(value)) return true;
                captured[0] = true;
                // Removal and routing are posted to run after the current WebView callback
                // returns, instead of destroying the probe inside its own callback.
                root.post(() -> {
                    closeProbe.run();
                    handlePopup(source, value);
                });
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe loads are cancelled without being captured.
                return !request.isForMainFrame() || capture(request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String value) {
                return capture(value);
            }

            @Override
            public void onPageStarted(WebView view, String value, Bitmap icon) {
                // Also catches the first load, which may start without any
                // shouldOverrideUrlLoading call.
                capture(value);
            }
        });
        probe.setVisibility(View.INVISIBLE);
        // An invisible 1 dp view; closeProbe later removes and destroys it only while it still has
        // this parent.
        root.addView(probe, new FrameLayout.LayoutParams(dp(1), dp(1)));
        ((WebView.WebViewTransport) resultMessage.obj).setWebView(probe);
        // Delivers the probe to the page as the new window's view.
        resultMessage.sendToTarget();
        // If no URL arrives within 2.5 s the probe is removed. After a capture the flag is already
        // set, so the timer does nothing.
        root.postDelayed(() -> {
            if (!captured[0]) {
                captured[0] = true;
                closeProbe.run();
            }
        }, 2500);
        // True tells the WebView that a window was created.
        return true;
    }

    private void openExternal(String target) {
        try {
            // CATEGORY_BROWSABLE restricts targets to apps that accept links from a browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException reason) {
            Toast.makeText(this, "Brak aplikacji do otwarcia tego odnośnika.", Toast.LENGTH_SHORT).show();
        }
    }

    private void showError(String message) {
        errorText.setText(message);
        progress.setVisibility(View.GONE);
        errorPane.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK) return;
        // A cancelled pick or missing data yields null, which the page sees as no file chosen.
        Uri value = resultCode == RESULT_OK && data != null ? data.getData() : null;
        // Only content URIs from other apps' providers are passed to the page.
        if (value != null && "content".equals(value.getScheme()) && value.getAuthority() != null &&
                !value.getAuthority().startsWith(getPackageName())) {
            finishSelection(new Uri[]{value});
        } else {
            finishSelection(null);
        }
    }

    private void finishSelection(Uri[] uris) {
        ValueCallback<Uri[]> callback = selection;
        selection = null;
        // The field is cleared before the callback runs, so a repeated or reentrant call never
        // answers the same callback twice.
        if (callback != null) callback.onReceiveValue(uris);
    }

    private void dropWeb() {
        // Any open chooser is answered first, since the page that asked for it is about to go
        // away.
        finishSelection(null);
        if (web == null) return;
        WebView retired = web;
        web = null;
        ViewGroup parent = (ViewGroup) retired.getParent();
        if (parent != null) parent.removeView(retired);
        // web is nulled before destroy so that a later loadHome rebuilds it, and the view is
        // detached from the layout first.
        retired.destroy();
    }

    @Override
    protected void onPause() {
        // Pauses the WebView before the activity pauses; onResume mirrors this once the activity
        // has resumed.
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    @Override
    public void onBackPressed() {
        // While the error pane is showing, Back leaves the activity instead of stepping through
        // the hidden WebView's history.
        if (errorPane.getVisibility() != View.VISIBLE && web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Frees the WebView and answers any pending chooser before the activity goes away.
        dropWeb();
        super.onDestroy();
    }
}
