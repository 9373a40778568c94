/*
 * These tests cover CordovaWebActivity as a caller opens it. A WebConfig is parsed from JSON and
 * passed to the static start launcher. The test catches the intent that was started and builds the
 * activity from it with Robolectric. Views are found by resource name through ResFinder, and the
 * Cordova view is read from the private appView field. Each test registers itself on the default
 * EventBus, so the close buttons can be checked by counting the WebCloseEvents they post. The
 * nested provider is registered under the media store authority, so a long-press image save writes
 * into one cache file.
 */
package com.zalrevio.plugin.cordova_webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalrevio.Bridge;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.ResFinder;

import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CordovaWebActivityTest {
    private static final String URL = "https://example.com/page.html";
    /**
     * Filled by onClose while this instance is registered; a new list per test instance, so counts
     * start at zero.
     */
    private final List<WebCloseEvent> closeEvents = new ArrayList<>();

    @Subscribe
    public void onClose(WebCloseEvent event) {
        closeEvents.add(event);
    }

    @Before
    public void register() {
        // Registration must come before the activity starts, or close events posted during a test
        // would be missed.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        // Without unregistering, old test instances stay on the default bus across tests and keep
        // collecting events.
        EventBus.getDefault().unregister(this);
    }

    private CordovaWebActivity start(String configJson) {
        // A plain, fully set-up Activity serves as the caller when the test needs nothing from the
        // app.
        return start(Robolectric.buildActivity(Activity.class).setup().get(), configJson);
    }

    private CordovaWebActivity start(Activity caller, String configJson) {
        // The launcher only starts an intent; the activity does not exist until Robolectric builds
        // it from that intent below.
        CordovaWebActivity.start(caller, URL, GsonInit.fromJson(configJson, WebConfig.class));
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // setup() takes the activity through create, start and resume, so views are laid out and
        // the URL is loaded.
        return Robolectric.buildActivity(CordovaWebActivity.class, intent).setup().get();
    }

    private static View view(Activity activity, String name) {
        return ResFinder.findViewById(activity, name);
    }

    private static CordovaWebView appView(CordovaWebActivity activity) {
        // Reads the private field by name, so renaming appView in CordovaWebActivity breaks every
        // test here.
        return ReflectionHelpers.getField(activity, "appView");
    }

    private static WebView webView(CordovaWebActivity activity) {
        return (WebView) appView(activity).getView();
    }

    @Test
    public void startShowsConfiguredScreenAndLoadsUrl() {
        // No showLoadFailView or progressHide is set, so the progress bar shows; barTitleColor
        // #FFFFFF parses to the same int as Color.WHITE, checked below.
        CordovaWebActivity activity = start("{\"showFloatReturn\":true,\"floatReturnColor\":\"#FF9800\","
                + "\"progressColor\":\"#00FF00\",\"navBar\":{\"barTitle\":\"Title\",\"barFontSize\":18,"
                + "\"barTitleColor\":\"#FFFFFF\",\"barColor\":\"#3366CC\",\"barButtonColor\":\"#FFFFFF\"}}");
        assertEquals(View.VISIBLE, view(activity, "nav_bar").getVisibility());
        assertEquals(Color.parseColor("#3366CC"), ((ColorDrawable) view(activity, "nav_bar").getBackground()).getColor());
        TextView title = (TextView) view(activity, "title");
        assertEquals("Title", title.getText().toString());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals(View.VISIBLE, view(activity, "float_back").getVisibility());
        assertEquals(View.VISIBLE, view(activity, "progress_view").getVisibility());
        assertEquals(URL, shadowOf(webView(activity)).getLastLoadedUrl());
        // The activity appends this suffix to the WebView's own user agent instead of replacing
        // it.
        assertTrue(webView(activity).getSettings().getUserAgentString().endsWith(" CordovaWebView"));
        // a secure page loads no subresource over plain http
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(activity).getSettings().getMixedContentMode());

        // the page's own title does not replace a configured one; progress 100 hides the bar
        shadowOf(webView(activity)).getWebChromeClient().onReceivedTitle(webView(activity), "Page");
        assertEquals("Title", title.getText().toString());
        // A progress of 100 is the one value checked to hide the bar; lower values are not covered
        // here.
        shadowOf(webView(activity)).getWebChromeClient().onProgressChanged(webView(activity), 100);
        assertEquals(View.GONE, view(activity, "progress_view").getVisibility());

        view(activity, "close").performClick();
        // One click yields exactly one WebCloseEvent, and the activity finishes as well.
        assertEquals(1, closeEvents.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noNavBarUsesPageTitleAndBackCloses() {
        // With no navBar object the bar is hidden, progressHide hides the progress view, and the
        // floating return button stays hidden because showFloatReturn is absent.
        CordovaWebActivity activity = start("{\"progressHide\":true}");
        assertEquals(View.GONE, view(activity, "nav_bar").getVisibility());
        assertEquals(View.GONE, view(activity, "progress_view").getVisibility());
        assertEquals(View.GONE, view(activity, "float_back").getVisibility());
        shadowOf(webView(activity)).getWebChromeClient().onReceivedTitle(webView(activity), "Page");
        // The title view is updated from the page even though its nav bar is gone.
        assertEquals("Page", ((TextView) view(activity, "title")).getText().toString());
        view(activity, "back").performClick();
        assertEquals(1, closeEvents.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadErrorShowsErrorPageUntilRefreshed() {
        CordovaWebActivity activity = start("{\"showLoadFailView\":true}");
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The code -2 is WebViewClient.ERROR_HOST_LOOKUP; the error page appears only once the
        // page finishes after the error.
        client.onReceivedError(webView, -2, "offline", URL);
        client.onPageFinished(webView, URL);
        assertEquals(View.VISIBLE, view(activity, "error_page").getVisibility());

        view(activity, "error_check_network").performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Refreshing clears the recorded error, so the next clean onPageFinished hides the error
        // page.
        view(activity, "error_refresh_page").performClick();
        client.onPageFinished(webView, URL);
        assertEquals(View.GONE, view(activity, "error_page").getVisibility());
    }

    @Test
    public void pluginListLimitsLoadedPlugins() {
        // The plugin name is given in lower case and still loads, so names are matched without
        // regard to case; plugins not in the list stay unloaded.
        CordovaWebActivity activity = start("{\"pluginServices\":[\"trackerplugin\"]}");
        assertNotNull(appView(activity).getPluginManager().getPlugin("TrackerPlugin"));
        assertNull(appView(activity).getPluginManager().getPlugin("CompliancePlugin"));
    }

    /** As the README's example has it: a list that names Whitelist lets the page load and call its plugins. */
    @Test
    public void pluginListWithWhitelistLetsThePageLoadAndReachTheBridge() {
        CordovaWebActivity activity = start("{\"pluginServices\":[\"Whitelist\",\"TrackerPlugin\"]}");
        WebView webView = webView(activity);
        // A null interception result lets the WebView fetch the page itself instead of blocking
        // it.
        assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, URL));
        assertTrue(appView(activity).getPluginManager().shouldAllowBridgeAccess(URL));
        assertNotNull(appView(activity).getPluginManager().getPlugin("TrackerPlugin"));
    }

    @Test
    public void pageFinishedInjectsCordovaJsThatTheClientServes() throws Exception {
        // opened from the running app, which has unpacked its www folder (with Cordova's cordova.js)
        CordovaWebActivity activity = start(Bridge.start().activity, "{}");
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, URL, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The injected script holds the resource path as a quoted literal ending in "';", and the
        // path runs from its "/app_web" segment up to that quote.
        String path = js.substring(js.indexOf("/app_web"), js.indexOf("';"));
        assertTrue(path.endsWith("/cordova_webview_resources/cordova.js"));
        WebResourceResponse response =
                shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "https://example.com" + path);
        byte[] head = new byte[300];
        response.getData().read(head);
        // Only the first 300 bytes are read, which is enough to reach the Android platform header
        // line.
        assertTrue(new String(head, "UTF-8").contains("// Platform: android"));
    }

    /** The device's media store: keeps each inserted image in one file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Every inserted image shares this one file, so its length afterwards shows whether bytes
         * were written.
         */
        public static final File FILE = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg");

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The returned row URI always ends in "1", whatever was inserted; later openFile calls
            // on it reach FILE.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string the caller passes, such as "w", is turned into open flags, so writes
            // go straight into FILE.
            return ParcelFileDescriptor.open(FILE, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // Any query returns one row whose DATA column points at FILE.
            cursor.addRow(new Object[]{FILE.getPath()});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Reporting one row updated lets an update after the write count as done.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    @Test
    public void longPressOnImageSavesIt() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // A 20x10 ARGB PNG, written to app files, gives the save a real decodable image at a file
        // URL.
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("cordovawebview_save_success", saveThroughDialog("file://" + image.getPath()));
        // Proves the bytes reached the provider's file through openFile, not just that the success
        // toast appeared.
        assertTrue(MediaStoreProvider.FILE.length() > 0);
        // A file URL to a path that does not exist must end in the failure message, not in an
        // exception.
        assertEquals("cordovawebview_save_failure", saveThroughDialog("file:///no/such/image.png"));
    }

    private String saveThroughDialog(String imageUrl) throws Exception {
        CordovaWebActivity activity = start("{}");
        WebView webView = webView(activity);
        // The long-press handler decides from the hit test result, so it is set to an image at the
        // given URL first.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, imageUrl));
        // Clears the toast from the previous call, so the polling loop below waits for this save's
        // toast only.
        ShadowToast.reset();
        // (WebView's performLongClick does not reach the listener without a web engine)
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button starts the save; the toast follows later, which is why the loop
        // polls.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 100 times 50 ms, about 5 s, idling the main looper each time so a toast
        // posted back to it is shown.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String text = ShadowToast.getTextOfLatestToast();
        // Maps the toast text back to its resource name, so the asserts do not depend on the
        // localized wording.
        for (String name : new String[]{"cordovawebview_save_success", "cordovawebview_save_failure"}) {
            if (ResFinder.string(activity, name).equals(text)) {
                return name;
            }
        }
        // Unknown text is returned as it is, so a failed assert shows what the toast actually
        // said.
        return text;
    }
}
