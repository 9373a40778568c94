/*
 * Ends every Rx subscription that a plugin adds to disposables when the plugin is destroyed.
 */
package com.zalrevio.core.rxlifecycle_cordova;

import com.zalrevio.core.base.BaseCordovaPlugin;

import io.reactivex.disposables.CompositeDisposable;

/**
 * A BaseCordovaPlugin whose Rx subscriptions, kept in disposables, end with the plugin.
 */
public class RxBaseCordovaPlugin extends BaseCordovaPlugin {
    protected final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onDestroy() {
        // Disposed before the parent's teardown; a disposed CompositeDisposable also disposes
        // anything added to it later straight away.
        disposables.dispose();
        super.onDestroy();
    }
}
