/*
 * Drives the launcher activity under Robolectric and checks it through the views and clients it
 * installs. Each test first calls launch, which builds the activity from the launcher intent. The
 * test then reaches the WebView, its WebViewClient and WebChromeClient, the address Button and the
 * error LinearLayout by searching the content view. Helpers build the platform objects the clients
 * receive: resource requests, file chooser parameters and window transport messages. The answers
 * list collects every value the page's file chooser callbacks get. Several steps idle the main
 * looper so that work queued there has run before the assertions.
 */
package pl.evtero.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * A content URI whose authority is not this package's, which the picker tests expect to be
     * passed on unchanged; it is only compared, never read.
     */
    private static final Uri FILE = Uri.parse("content://com.android.providers.downloads.documents/document/7");
    /**
     * Kept so tests can drive the lifecycle themselves, for example pause, stop and destroy before
     * a second launch.
     */
    private ActivityController<? extends Activity> controller;
    private LaunchActivity activity;
    /**
     * The android.R.id.content root that every view search starts from.
     */
    private View screen;
    /** What the page's file chooser callbacks received, one entry per answer. */
    private final List<Uri[]> answers = new ArrayList<>();

    /**
     * Must run before any other helper, since it sets controller, activity and screen; a second
     * call replaces all three with a fresh activity.
     */
    private void launch() throws ClassNotFoundException {
        controller = Start.launch();
        activity = (LaunchActivity) controller.get();
        screen = activity.findViewById(android.R.id.content);
    }

    /**
     * Searches the screen anew on each call, so after the activity rebuilds or drops its view this
     * returns the replacement or null, which several tests compare against an earlier reference.
     */
    private WebView web() {
        return Start.find(screen, WebView.class);
    }

    /**
     * Read from whatever WebView is current, so the client changes when the view is rebuilt.
     */
    private WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(web()).getWebChromeClient();
    }

    /**
     * Relies on the error pane being the first LinearLayout found depth first in the screen.
     */
    private LinearLayout errorPane() {
        return Start.find(screen, LinearLayout.class);
    }

    /**
     * Child 0 holds the message; the failure test presses child 1 as the retry control.
     */
    private String errorText() {
        return ((TextView) errorPane().getChildAt(0)).getText().toString();
    }

    /**
     * Runs the tasks already queued on the main looper without moving the clock forward; the probe
     * timeout test uses idleFor instead to advance time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Passes answers::add as the callback, so each answer, null included, becomes one list entry;
     * the parameters report only the mode, with no accept types, title or intent, and the chrome
     * client's return value is handed back.
     */
    private boolean choose(WebView view, int mode) {
        return chrome().onShowFileChooser(view, answers::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
    }

    /**
     * Builds the message shape onCreateWindow expects: a Handler on the main looper and a
     * WebViewTransport in obj, where the activity places the WebView it creates.
     */
    private Message window() {
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = web().new WebViewTransport();
        return message;
    }

    /** Asks for a window without a tapped link and returns the probe that the activity hands over. */
    private WebView probe() {
        // Asks for a non-dialog window with isUserGesture true; no hit test result is set, so the
        // request has no tapped link, and the activity must accept it before the transport's view
        // is read.
        Message window = window();
        assertTrue(chrome().onCreateWindow(web(), false, true, window));
        return ((WebView.WebViewTransport) window.obj).getWebView();
    }

    /**
     * Consumes the next started-for-result intent and answers it with resultCode and data; the
     * intent is returned so a test can replay the same result.
     */
    private Intent pick(int resultCode, Uri data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent().setData(data));
        return started.intent;
    }

    @Test
    public void freshInstallOpensTheHomePage() throws ClassNotFoundException {
        // Default package info marks a fresh install, so the new host loads and its label shows on
        // the address button.
        launch();
        assertEquals("https://app.example/", shadowOf(web()).getLastLoadedUrl());
        assertEquals("app.example", Start.find(screen, Button.class).getText().toString());
        // The fallback is true, so reading false proves the activity stored its choice rather than
        // leaving it unset.
        assertFalse(activity.getSharedPreferences("navigation", 0).getBoolean("legacy_address", true));
    }

    @Test
    public void updatedInstallStartsOnTheOldHostAndKeepsTheStoredChoice() throws ClassNotFoundException {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("pl.evtero.launcher");
        // An update time after a known install time selects the legacy host, matching
        // LinkPolicy.legacyDefault(1000, 5000).
        info.firstInstallTime = 1000;
        info.lastUpdateTime = 5000;
        launch();
        assertEquals("https://legacy.example/", shadowOf(web()).getLastLoadedUrl());
        controller.pause().stop().destroy();
        // Equal times would pick the new host on their own, so loading the legacy host again shows
        // the stored preference wins over the install times.
        info.lastUpdateTime = 1000;
        launch();
        assertEquals("https://legacy.example/", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void confirmingTheDialogSwitchesTheAddress() throws ClassNotFoundException {
        launch();
        Button address = Start.find(screen, Button.class);
        address.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Adres aplikacji", shadowOf(dialog).getTitle().toString());
        // The negative button must leave the address unchanged.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("app.example", address.getText().toString());
        WebView old = web();
        // Leaves a chooser open on the old view so the switch can be seen answering it.
        assertTrue(choose(old, WebChromeClient.FileChooserParams.MODE_OPEN));
        address.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.getSharedPreferences("navigation", 0).getBoolean("legacy_address", false));
        assertEquals("Poprzedni adres · dotychczasowe zapisy", address.getText().toString());
        // Switching destroys the old view, answers its pending chooser with null exactly once, and
        // loads the legacy host in a new view.
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertNotSame(old, web());
        assertEquals("https://legacy.example/", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void navigationsLoadInPlaceOpenElsewhereOrAreCancelled() throws ClassNotFoundException {
        launch();
        // Own host in the main frame without a gesture loads in place, so shouldOverrideUrlLoading
        // returns false; the next two cases are cancelled instead.
        assertFalse(client().shouldOverrideUrlLoading(web(), request("https://app.example/a", true, false)));
        assertTrue(client().shouldOverrideUrlLoading(web(), request("https://app.example/a", false, true)));
        // A foreign host without a gesture is cancelled and starts nothing.
        assertTrue(client().shouldOverrideUrlLoading(web(), request("https://other.example/", true, false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A foreign host tapped in the main frame is cancelled in the view and opened as a
        // browsable ACTION_VIEW intent.
        assertTrue(client().shouldOverrideUrlLoading(web(), request("https://other.example/", true, true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The older String overload gets no gesture flag, so an anchor hit test result for the
        // same URL stands in as the tap.
        shadowOf(web()).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://other.example/old"));
        assertTrue(client().shouldOverrideUrlLoading(web(), "https://other.example/old"));
        assertEquals("https://other.example/old", shadowOf(activity).getNextStartedActivity().getDataString());
        // With activity checking on, an intent that no activity resolves fails to start, and the
        // test expects a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(web(), request("https://other.example/", true, true)));
        assertEquals("Brak aplikacji do otwarcia tego odnośnika.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPopupFromATappedLinkIsRoutedLikeTheLink() throws ClassNotFoundException {
        launch();
        shadowOf(web()).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://other.example/"));
        // A link under the tap means no window is created (false), and the link is routed like a
        // tapped foreign link.
        assertFalse(chrome().onCreateWindow(web(), false, true, window()));
        assertEquals("https://other.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void anotherPopupIsCaughtByAProbeThatRoutesItsFirstAddress() throws ClassNotFoundException {
        launch();
        WebView probe = probe();
        WebViewClient probeClient = shadowOf(probe).getWebViewClient();
        // about:blank is cancelled without being routed, so the probe waits for a real address.
        assertTrue(probeClient.shouldOverrideUrlLoading(probe, "about:blank"));
        // The first real address is the one captured; the later one is only cancelled.
        probeClient.onPageStarted(probe, "https://app.example/popup", null);
        assertTrue(probeClient.shouldOverrideUrlLoading(probe, "https://app.example/second"));
        idle();
        // After idling, the probe is detached and its own-host address loads in the main view.
        assertNull(probe.getParent());
        assertEquals("https://app.example/popup", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void aProbeThatCatchesNothingIsRemovedAfterTwoAndAHalfSeconds() throws ClassNotFoundException {
        launch();
        WebView probe = probe();
        // The probe survives 2400 ms and is detached and destroyed by 2500 ms, so its timeout
        // falls in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertNotNull(probe.getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(probe.getParent());
        assertTrue(shadowOf(probe).wasDestroyCalled());
    }

    @Test
    public void aChooserFromAnOwnPageStartsThePickerAndIsAnsweredOnce() throws ClassNotFoundException {
        launch();
        assertTrue(choose(web(), WebChromeClient.FileChooserParams.MODE_OPEN));
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        // The picker is started for result with request code 42 and ACTION_OPEN_DOCUMENT, offering
        // PDF among its MIME types.
        assertEquals(42, started.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertTrue(Arrays.asList(started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("application/pdf"));
        Intent request = pick(Activity.RESULT_OK, FILE);
        // Replaying the same result must not add a second answer, so the callback is consumed by
        // the first.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(FILE));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{FILE}, answers.get(0));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // When the picker cannot start, the chooser still returns true but answers null at once
        // and shows a toast.
        assertTrue(choose(web(), WebChromeClient.FileChooserParams.MODE_OPEN));
        assertNull(answers.get(1));
        assertEquals("Nie znaleziono systemowej aplikacji Pliki.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chooserRequestsThatAreNotAllowedAreAnsweredNullAtOnce() throws ClassNotFoundException {
        launch();
        // Multiple selection is refused, and so is any chooser once the view shows a foreign host;
        // both are answered null without starting a picker.
        assertTrue(choose(web(), WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        web().loadUrl("https://other.example/");
        assertTrue(choose(web(), WebChromeClient.FileChooserParams.MODE_OPEN));
        assertEquals(Arrays.asList(null, null), answers);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void thePickerPassesOnlyContentFromOtherAppsProviders() throws ClassNotFoundException {
        launch();
        choose(web(), WebChromeClient.FileChooserParams.MODE_OPEN);
        // A cancelled pick, a file URI and a content URI from this package's own authority each
        // yield a null answer.
        pick(Activity.RESULT_CANCELED, FILE);
        choose(web(), WebChromeClient.FileChooserParams.MODE_OPEN);
        pick(Activity.RESULT_OK, Uri.parse("file:///sdcard/a.pdf"));
        choose(web(), WebChromeClient.FileChooserParams.MODE_OPEN);
        pick(Activity.RESULT_OK, Uri.parse("content://pl.evtero.launcher.files/a.pdf"));
        assertEquals(Arrays.asList(null, null, null), answers);
    }

    @Test
    public void failuresShowTheErrorPaneAndRetryRebuildsTheView() throws ClassNotFoundException {
        launch();
        // An error on a subresource leaves the pane hidden; only main-frame failures show it.
        client().onReceivedError(web(), request("https://app.example/a.png", false, false), null);
        assertEquals(View.GONE, errorPane().getVisibility());
        // An HTTP error and a connection error on the main frame show different messages.
        client().onReceivedHttpError(web(), request("https://app.example/", true, false), null);
        assertEquals("Strona Kolejnej Serii chwilowo nie odpowiada. Spróbuj ponownie.", errorText());
        client().onReceivedError(web(), request("https://app.example/", true, false), null);
        assertEquals("Nie udało się otworzyć Kolejnej Serii. Sprawdź połączenie z internetem.", errorText());
        WebView crashed = web();
        // A render process crash is reported as handled, destroys the view and removes it, so
        // web() returns null.
        assertTrue(client().onRenderProcessGone(crashed, null));
        assertEquals(View.VISIBLE, errorPane().getVisibility());
        assertEquals("Widok aplikacji został zamknięty. Otwórz go ponownie.", errorText());
        assertTrue(shadowOf(crashed).wasDestroyCalled());
        assertNull(web());
        // Retry hides the pane and builds a new view that loads the home page again.
        errorPane().getChildAt(1).performClick();
        assertEquals(View.GONE, errorPane().getVisibility());
        assertEquals("https://app.example/", shadowOf(web()).getLastLoadedUrl());
    }

    /** A WebView whose provider cannot be created, as on a device without a WebView package. */
    @Implements(WebView.class)
    public static class MissingWebView extends ShadowWebView {
        @Implementation
        @Override
        public void ensureProviderCreated() {
            throw new IllegalStateException("no WebView package");
        }
    }

    @Test
    @Config(shadows = MissingWebView.class)
    public void aWebViewThatCannotStartShowsTheError() throws ClassNotFoundException {
        // Launch still succeeds; the failure shows in the error pane instead.
        launch();
        assertEquals(View.VISIBLE, errorPane().getVisibility());
        assertEquals("Nie można uruchomić widoku aplikacji. Zaktualizuj Android System WebView.", errorText());
    }

    @Test
    public void aCrashOfAViewThatIsNoLongerCurrentOnlyShowsTheError() throws ClassNotFoundException {
        launch();
        WebViewClient client = client();
        WebView current = web();
        // A crash reported for a view other than the current one shows the error but keeps the
        // current view alive and in place.
        assertTrue(client.onRenderProcessGone(new WebView(activity), null));
        assertEquals(View.VISIBLE, errorPane().getVisibility());
        assertSame(current, web());
        assertFalse(shadowOf(current).wasDestroyCalled());
    }

    @Test
    public void everyPagePermissionIsDenied() throws ClassNotFoundException {
        launch();
        // An array so the anonymous request can set it; grant throws, so any grant fails the test.
        boolean[] denied = {false};
        chrome().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://app.example/"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { throw new AssertionError("granted"); }
            public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() throws ClassNotFoundException {
        launch();
        shadowOf(web()).setCanGoBack(true);
        // With history available, back calls goBack once and keeps the activity open.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        client().onReceivedError(web(), request("https://app.example/", true, false), null);
        // Once a main-frame error is showing, back finishes the activity without calling goBack
        // again, though canGoBack is still true.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseResumeAndDestroyReachTheWebView() throws ClassNotFoundException {
        launch();
        WebView view = web();
        // Lifecycle calls reach the view, and destroying the activity answers an open chooser with
        // null exactly once.
        controller.pause();
        assertTrue(shadowOf(view).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(view).wasOnResumeCalled());
        choose(view, WebChromeClient.FileChooserParams.MODE_OPEN);
        controller.pause().stop().destroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }
}
