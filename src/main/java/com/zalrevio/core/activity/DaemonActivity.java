/*
 * Starts the app's Cordova screen. After CordovaActivity's own onCreate, it subscribes to EventBus
 * and hands permissions, URL loading and the draw check to DaemonAtyHelper. All of them share one
 * CompositeDisposable, so onDestroy cancels their work together. A white full-screen view covers
 * the web view until onCoreEvent removes it.
 */
package com.zalrevio.core.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.DaemonAtyHelper;

import org.apache.cordova.CordovaActivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import io.reactivex.disposables.CompositeDisposable;

/**
 * The launcher activity. It asks for the permissions named in the preferences, loads the bundled
 * web content and keeps a launch view over the web view until the page is seen to be drawn or the
 * check times out.
 */
public class DaemonActivity extends CordovaActivity {
    private final CompositeDisposable disposables = new CompositeDisposable();
    private View launchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the helper calls, so events they post reach onCoreEvent; it is
        // unregistered in onDestroy.
        EventBus.getDefault().register(this);
        DaemonAtyHelper.priorityPermissions(this, disposables, preferences.getAll());
        DaemonAtyHelper.loadUrl(this, launchUrl, disposables);
        // The web content may still be unpacking, so the web view may not exist yet.
        if (appView == null) {
            init();
        }
        // Added after the web view, so it lies on top of it.
        launchView = new FrameLayout(this);
        launchView.setBackgroundColor(Color.WHITE);
        addContentView(launchView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        DaemonAtyHelper.checkWebFinish(appView.getView(), disposables);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreEvent(CoreEvent event) {
        // Either message removes the cover; setting launchView to null makes any later event do
        // nothing.
        if (event.code == 100 && ("checkClose".equals(event.msg) || "timeoutClose".equals(event.msg))
                && launchView != null) {
            ((ViewGroup) launchView.getParent()).removeView(launchView);
            launchView = null;
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Disposing cancels any helper work still pending from onCreate.
        disposables.dispose();
        super.onDestroy();
    }
}
