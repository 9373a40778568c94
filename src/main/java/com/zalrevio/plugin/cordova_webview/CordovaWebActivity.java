/*
 * Hosts a Cordova web view in an activity set up by a WebConfig from the intent. onCreate reads
 * the URL and config before super.onCreate, because Cordova's setup calls loadConfig, and
 * loadConfig filters plugin entries by the config's service list. It then injects views, builds
 * the web view, applies nav bar, progress and float-button styling, and loads the URL. As
 * ClientInterface it gets the web clients' callbacks, which update the title, progress bar and
 * error page. onMessage adds a cordova.js script tag once per page. Leaving through close, or by
 * backing out past history, posts WebCloseEvent.
 */
package com.zalrevio.plugin.cordova_webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zalrevio.bindview.ViewInjector;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebView;

import timber.log.Timber;

public class CordovaWebActivity extends CordovaActivity implements ClientInterface {

    /**
     * Intent extra keys used by start and read back in onCreate.
     */
    private static final String URL = "url";
    private static final String WEB_CONFIG = "web_config";

    /**
     * These views are only read after ViewInjector.inject(this) in onCreate, so initView and
     * processData must keep running after that call.
     */
    ProgressBar mProgressBar;
    FrameLayout mWebViewContainer;
    LinearLayout mErrorPage;
    ImageView mBack;
    ImageView mClose;
    TextView mTitle;
    FrameLayout mNavBar;
    ImageView mFloatBack;
    ProgressView mProgressView;

    private WebConfig webConfig;
    /**
     * Once set by an error, this stays true until the user taps refresh, so the failed page's
     * finish callback does not hide the error page.
     */
    private boolean loadError;
    /**
     * Reset on each page start and on refresh, so onMessage adds the script once per page.
     */
    private boolean isInjectJS = false;//标记页面是否已经注入js文件

    public static void start(Context context, String url, WebConfig webConfig) {
        Intent intent = new Intent(context, CordovaWebActivity.class);
        intent.putExtra(URL, url);
        intent.putExtra(WEB_CONFIG, webConfig);
        context.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Takes the web view out of its container before Cordova's own teardown runs.
        if (mWebViewContainer != null) {
            mWebViewContainer.removeAllViews();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String url = getIntent().getStringExtra(URL);
        // webConfig must be set before super.onCreate, because that calls loadConfig, which reads
        // webConfig.getPluginServices().
        if ((webConfig = getIntent().getParcelableExtra(WEB_CONFIG)) == null) {
            webConfig = new WebConfig();//防止空指针异常
        }
        super.onCreate(savedInstanceState);
        ViewInjector.inject(this);
        initView();
        processData();
        // With a missing or empty URL nothing is loaded.
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }

    @Override
    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        // An xml resource named "supper_app" is parsed in place of the default config when
        // present; id 0 means no such resource.
        int id = getResources().getIdentifier("supper_app", "xml", getPackageName());
        if (id == 0) {
            parser.parse(this);
        } else {
            parser.parse(getResources().getXml(id));
        }
        preferences = parser.getPreferences();
        preferences.setPreferencesBundle(getIntent().getExtras());
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
        SystemHelper.autoSetWebViewEngine(preferences);
        // With a service list, only entries whose service matches a listed name, ignoring case,
        // are kept, in config order. Config [A, MicCore, B] with list ["micCore", "a"] keeps [A,
        // MicCore]. A name listed twice adds its entry twice.
        List<String> pluginServices = webConfig.getPluginServices();
        // Without parsed entries there is nothing to filter or adjust.
        if (pluginEntries == null) {
            return;
        }
        if (pluginServices != null) {
            List<PluginEntry> pluginEntries = new ArrayList<>();
            for (PluginEntry entry : this.pluginEntries) {
                if ("MicCore".equals(entry.service)) {
                    // MicCore is rebuilt with onload set to true, so Cordova creates it at startup
                    // instead of on first use.
                    entry = new PluginEntry(entry.service, entry.pluginClass, true);
                }
                for (String service : pluginServices) {
                    if (service.equalsIgnoreCase(entry.service)) {
                        pluginEntries.add(entry);
                    }
                }
            }
            // The kept entries are copied back into the same list object rather than replacing the
            // field.
            this.pluginEntries.clear();
            this.pluginEntries.addAll(pluginEntries);
        } else {
            // Without a service list every entry is kept; only MicCore is switched to load at
            // startup.
            for (int i = 0; i < this.pluginEntries.size(); i++) {
                PluginEntry entry = this.pluginEntries.get(i);
                if ("MicCore".equals(entry.service)) {
                    entry = new PluginEntry(entry.service, entry.pluginClass, true);
                    this.pluginEntries.set(i, entry);
                }
            }
        }

    }

    private void initView() {
        // makeWebView builds the engine from the preferences that loadConfig just set.
        appView = makeWebView();
        appView.getView().setId(ResFinder.generateViewId());
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        int layoutId = ResFinder.layoutId(this, "layout_debug_tools");
        // The debug tools layout is used only when it exists and "MDebugging" is listed. The web
        // view then goes into the view named "content", which is looked up after the layout is
        // added.
        if (layoutId != 0 && webConfig.getPluginServices() != null
                && webConfig.getPluginServices().contains("MDebugging")) {
            mWebViewContainer.addView(LayoutInflater.from(this).inflate(layoutId, null));
            ((FrameLayout) ResFinder.findViewById(this, "content"))
                    .addView(appView.getView());
        } else {
            mWebViewContainer.addView(appView.getView());
        }

        if (appView.getView() instanceof SystemWebView) {
            ClientForSystem.init(appView, this, webConfig);
        } else {
            try {
                // Other engines are wired by reflection to ClientForX5.init with the same
                // parameters. A failure is only printed, and then no web callbacks reach this
                // activity.
                Class x5ClientClass = Class.forName("com.zalrevio.plugin.cordova_webview.ClientForX5");
                Method method = x5ClientClass.getMethod("init", CordovaWebView.class, ClientInterface.class, WebConfig.class);
                method.invoke(null, appView, this, webConfig);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Plugins are set up once, and only after the clients are installed; onCordovaInit then
        // receives the ready plugin manager.
        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }
        cordovaInterface.onCordovaInit(appView.getPluginManager());

        try {
            // Reflection works for any engine view that has getSettings. Every
            // "CordovaWebViewEngine" is removed from the user agent and " CordovaWebView" is
            // appended, so "X CordovaWebViewEngine" becomes "X " plus " CordovaWebView". Any
            // failure is only logged.
            Method getSettingMethod = appView.getView().getClass().getMethod("getSettings");
            Object webSetting = getSettingMethod.invoke(appView.getView());
            if (webSetting != null) {
                Method getUserAgentMethod = webSetting.getClass().getMethod("getUserAgentString");
                Object userAgent = getUserAgentMethod.invoke(webSetting);
                Timber.d(userAgent.toString());
                userAgent = userAgent.toString().replaceAll("CordovaWebViewEngine", "");
                Method setUserAgentMethod = webSetting.getClass().getMethod("setUserAgentString", String.class);
                setUserAgentMethod.invoke(webSetting, userAgent + " CordovaWebView");
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        appView.getView().requestFocusFromTouch();
    }

    /**
     * mutate() gives this view its own drawable copy, so tinting does not recolor other users of
     * the same resource. The color must be text Color.parseColor accepts, or it throws.
     */
    private void tintColor(ImageView imageView, String color) {
        Drawable drawable = imageView.getDrawable();
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(Color.parseColor(color)));
        imageView.setImageDrawable(drawable);
    }

    private void processData() {
        if (webConfig.isShowFloatReturn()) {
            mFloatBack.setVisibility(View.VISIBLE);
            tintColor(mFloatBack, webConfig.getFloatReturnColor());
        }

        if (!webConfig.isProgressHide()) {
            mProgressView.setVisibility(View.VISIBLE);
            mProgressView.setProgressColor(webConfig.getProgressColor());
        }

        WebConfig.NavBar navBar = webConfig.getNavBar();
        if (navBar == null) {
            mNavBar.setVisibility(View.GONE);
        } else {
            tintColor(mBack, navBar.getBarButtonColor());
            tintColor(mClose, navBar.getBarButtonColor());
            mTitle.setText(navBar.getBarTitle());
            mTitle.setTextSize(navBar.getBarFontSize());
            mTitle.setTextColor(Color.parseColor(navBar.getBarTitleColor()));
            String color = navBar.getBarColor();
            // A bar color beginning with "#" is a color value; anything else is loaded through
            // Glide as an image and set as the background once it arrives.
            if (color.startsWith("#")) {
                mNavBar.setBackgroundColor(Color.parseColor(color));
            } else {
                Glide.with(this).asBitmap().load(color).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        mNavBar.setBackground(new BitmapDrawable(getResources(), resource));
                    }
                });
            }
        }

    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // The error page appears only when the config allows it; loadError then keeps
        // onPageFinished from hiding it.
        if (webConfig.isShowLoadFailView()) {
            mErrorPage.setVisibility(View.VISIBLE);
            loadError = true;
        }
    }

    @Override
    public void onPageFinished(String url) {
        if (!loadError) {
            mErrorPage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedTitle(String title) {
        WebConfig.NavBar navBar = webConfig.getNavBar();
        // The page's own title is shown only when the nav bar has no fixed title.
        if (navBar == null || TextUtils.isEmpty(navBar.getBarTitle())) {
            mTitle.setText(title);
        }
    }

    @Override
    public void onProgressChanged(int newProgress) {
        if (mProgressView != null && !webConfig.isProgressHide()) {
            // At 100 the bar is hidden; any lower value shows it again, so a new load brings it
            // back.
            if (newProgress == 100) {
                mProgressView.setVisibility(View.GONE);
            } else {
                if (mProgressView.getVisibility() == View.GONE)
                    mProgressView.setVisibility(View.VISIBLE);
                mProgressView.setProgress(newProgress);
            }//设置进度值
        }
    }

    @Override
    public void onWebImageLongClick(final String extra) {
        // Confirming saves the long-pressed image, with mProgressBar as the busy indicator.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(ResFinder.string(this, "cordovawebview_save_to_album"))
                .setNegativeButton(ResFinder.string(this, "cordovawebview_cancel"), null)
                .setPositiveButton(ResFinder.string(this, "cordovawebview_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WebUtils.saveImage(CordovaWebActivity.this, mProgressBar, extra);
                    }
                });
        builder.show();
    }

    // Handles clicks on the views named "back", "close", "float_back", "error_check_network" and "error_refresh_page"
    public void onClick(String viewName) {
        switch (viewName) {
            case "back":
            case "float_back":
                onBackPressed();
                break;
            // Close leaves at once whatever the history, posting the same event as backing out of
            // the last page.
            case "close":
                WebCloseEvent.post(null);
                finish();
                break;
            case "error_check_network":
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case "error_refresh_page":
                // Clears both flags so the reload can hide the error page and inject the script
                // again.
                loadError = false;
                isInjectJS = false;
                appView.loadUrl(appView.getUrl());
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        CordovaWebViewEngine engine = appView.getEngine();
        // Goes back through web history first; the close event is posted only when the activity is
        // actually leaving.
        if (engine != null && engine.canGoBack()) {
            engine.goBack();
        } else {
            WebCloseEvent.post(null);
            super.onBackPressed();
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Cordova's page lifecycle messages pass through here; the flag makes sure the injection
        // happens once per page.
        if ("onPageStarted".equals(id)) {
            isInjectJS = false;
        }
        if ("onPageFinished".equals(id) && !isInjectJS) {
            // The script src is "/app_web" joined to the files dir path plus
            // "/cordova_webview_resources/cordova.js", for example
            // /app_web<files>/cordova_webview_resources/cordova.js. The /app_web/ prefix makes
            // ClientForSystem answer it with the www cordova.js.
            String js = String.format(Locale.getDefault(), "var s=document.createElement('script');s.src='%s%s/cordova.js';document.head.appendChild(s);",
                    "/app_web",
                    new File(CordovaWebActivity.this.getFilesDir(), "cordova_webview_resources").getPath());

            appView.getEngine().evaluateJavascript(js, null);
            isInjectJS = true;
        }
        // Still passes every message on, so Cordova's own handling goes on.
        return super.onMessage(id, data);
    }
}
