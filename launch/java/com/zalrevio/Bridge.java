/*
 * Drives a Cordova app inside Robolectric without a JavaScript engine. start builds DaemonActivity
 * from the launch intent and reaches the web view and its native-to-JS queue by reflection. It
 * then fakes the page load and switches the queue to polling. exec passes calls straight to the
 * PluginManager. waitFor turns the main looper, drain pops the queue's encoded batches, and decode
 * parses each message into a Result kept in arrival order. Callers start first, then exec, then
 * await or pump; nothing arrives unless the looper is turned here.
 */
package com.zalrevio;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import com.zalrevio.core.activity.DaemonActivity;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the web page's part of the Cordova bridge on Robolectric, where no JavaScript runs. It boots
 * the app from its launcher intent (APPContext, then DaemonActivity), hands each call to the
 * PluginManager as cordova.exec does, and decodes the results that the native side queues for the
 * page. Shared by the launcher and the tests.
 */
public class Bridge {

    /** One result a plugin sent back: what cordova.js would hand to the call's callbacks. */
    public static class Result {
        public final String callbackId;
        /**
         * Cordova's numeric status, parsed from the digits that follow the two flag characters.
         */
        public final int status;
        /**
         * True when the encoded message began with S; any other first character gives false.
         */
        public final boolean ok;
        /**
         * True when the second flag character is 1: more results may follow for the same id, so
         * await keeps waiting past it.
         */
        public final boolean keep;
        /** The message as cordova.js receives it: JSON text, or the plain text of a string. */
        public final String message;

        Result(String callbackId, int status, boolean ok, boolean keep, String message) {
            this.callbackId = callbackId;
            this.status = status;
            this.ok = ok;
            this.keep = keep;
            this.message = message;
        }

        @Override
        public String toString() {
            // Gives one printable line per result, e.g. "Device1 OK(1) ok" for a final success.
            return callbackId + " " + (ok ? "OK" : "ERROR") + "(" + status + ")" + (keep ? " keep " : " ") + message;
        }
    }

    public final ActivityController<DaemonActivity> controller;
    public final DaemonActivity activity;
    public final CordovaWebView webView;
    /**
     * The plugins' results wait here; only drain takes from it, so results appear only after
     * something calls drain.
     */
    private final NativeToJsMessageQueue queue;
    /**
     * Every decoded result across all calls, in arrival order; results() hands out this same list,
     * so callers see it grow.
     */
    private final List<Result> received = new ArrayList<>();
    /**
     * Makes callback ids unique within one bridge; the service name is put in front, so ids look
     * like Device1, Camera2.
     */
    private int nextCallbackId = 1;
    /** When the app's clock last moved with real time; -1 while it moves only when told (the tests). */
    private long clockTurnMillis = -1;

    private Bridge(ActivityController<DaemonActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        // appView is declared on CordovaActivity, so the lookup names that class: getDeclaredField
        // does not search superclasses.
        this.webView = (CordovaWebView) field(CordovaActivity.class, activity, "appView");
        // Looked up on the web view's runtime class; if that class does not declare the field
        // itself, field throws IllegalStateException.
        this.queue = (NativeToJsMessageQueue) field(webView.getClass(), webView, "nativeToJsMessageQueue");
    }

    /** Starts the app as the launcher does and waits until the start page is loaded. */
    public static Bridge start() {
        android.app.Application context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup runs create, start, resume and makes the activity visible, so
        // DaemonActivity.onCreate has finished when this returns.
        ActivityController<DaemonActivity> controller = Robolectric.buildActivity(DaemonActivity.class, intent).setup();
        Bridge bridge = new Bridge(controller);
        // Waits up to ten seconds; the boolean from waitFor is not checked, so start carries on
        // after a timeout.
        bridge.waitFor(() -> bridge.webView.getUrl() != null && bridge.webView.getUrl().endsWith("index.html"), 10000);
        // Robolectric's WebView loads nothing: report the page as started and finished, as a WebView does.
        WebView view = (WebView) bridge.webView.getView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, bridge.webView.getUrl(), null);
        client.onPageFinished(view, bridge.webView.getUrl());
        // The new page's cordova.js picks a bridge mode when it starts; 0 queues results for polling.
        bridge.queue.setBridgeMode(0);
        // A short pump lets results queued during page load arrive before the caller's first exec.
        bridge.pump(50);
        return bridge;
    }

    /** From now on each turn of the main looper first moves the app's clock by the real time gone since the last one. */
    public void followRealTime() {
        // Sets the reference point, so the next waitFor advances the clock by the time since this
        // call.
        clockTurnMillis = System.currentTimeMillis();
    }

    /** Calls service.action with the JSON array text args, as cordova.exec does; returns the callback id. */
    public String exec(String service, String action, String args) {
        // Ids are never reused, so resultsOf can match by id alone across many calls.
        String callbackId = service + nextCallbackId++;
        PluginManager pluginManager = webView.getPluginManager();
        // Null args become an empty JSON array, the same as a call with no arguments. Results are
        // queued, not returned, and show up only after a later drain.
        pluginManager.exec(service, action, callbackId, args == null ? "[]" : args);
        return callbackId;
    }

    /** Runs the main looper and background work until a final (not kept) result for the call arrives, or timeoutMs passes. */
    public List<Result> await(String callbackId, long timeoutMs) {
        // Only a result with keep false ends the wait; kept results are collected while waiting
        // goes on. On timeout the returned list holds whatever arrived, possibly nothing.
        waitFor(() -> {
            for (Result r : received) {
                if (r.callbackId.equals(callbackId) && !r.keep) return true;
            }
            return false;
        }, timeoutMs);
        return resultsOf(callbackId);
    }

    /** Every result received so far for one call, in order. */
    public List<Result> resultsOf(String callbackId) {
        // Drains first, so results queued since the last looper turn are included.
        drain();
        List<Result> list = new ArrayList<>();
        for (Result r : received) {
            if (r.callbackId.equals(callbackId)) list.add(r);
        }
        return list;
    }

    /** Every result received so far, in order. */
    public List<Result> results() {
        drain();
        // Returns the live list, not a copy; Launcher's printNew keeps an index into it that stays
        // valid as it grows.
        return received;
    }

    /** exec, then await. */
    public List<Result> call(String service, String action, String args, long timeoutMs) {
        return await(exec(service, action, args), timeoutMs);
    }

    /** Runs the main looper (and lets background threads post to it) until the condition holds or timeoutMs passes. */
    public boolean waitFor(Condition condition, long timeoutMs) {
        // The deadline uses wall-clock time, not the app's clock.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // In test mode idle runs only tasks due now. In real-time mode idleFor advances the
            // app's clock by the wall time since the last turn (about the 20 ms sleep plus the
            // work), so delayed posts fire as they would on a device.
            if (clockTurnMillis < 0) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clockTurnMillis));
                clockTurnMillis = now;
            }
            // Drains before the condition is tested, because conditions such as await's read the
            // received list.
            drain();
            if (condition.holds()) return true;
            // The condition is always checked at least once, even when timeoutMs is 0.
            if (System.currentTimeMillis() > end) return false;
            try {
                // The sleep gives background threads time to post to the main looper before the
                // next turn.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper for a while, e.g. to let kept callbacks send. */
    public void pump(long millis) {
        // A condition that never holds keeps waitFor running for the whole time.
        waitFor(() -> false, millis);
    }

    /** Moves the queued results into the received list. */
    private void drain() {
        String packed;
        // popAndEncode returns null once the queue is empty. Each string it returns is a batch of
        // messages, each written as its length, a space, then that many characters, e.g. "12 S01
        // Dev1 sok".
        while ((packed = queue.popAndEncode(false)) != null) {
            int i = 0;
            // Parsing stops at the end of the batch or at a '*' character; anything after that is
            // left undecoded.
            while (i < packed.length() && packed.charAt(i) != '*') {
                int space = packed.indexOf(' ', i);
                int len = Integer.parseInt(packed.substring(i, space));
                received.add(decode(packed.substring(space + 1, space + 1 + len)));
                // The next message starts right after this one's text, so the length must count
                // characters exactly.
                i = space + 1 + len;
            }
        }
    }

    private static Result decode(String m) {
        // Layout: a result flag (S for success), a keep flag, the status digits, a space, the
        // callback id, a space, the payload. Tracing "S01 Dev1 sok" gives ok true, keep false,
        // status 1, id Dev1, message ok.
        boolean ok = m.charAt(0) == 'S';
        boolean keep = m.charAt(1) == '1';
        int space = m.indexOf(' ');
        int status = Integer.parseInt(m.substring(2, space));
        int space2 = m.indexOf(' ', space + 1);
        String callbackId = m.substring(space + 1, space2);
        String payload = m.substring(space2 + 1);
        String message;
        // The payload's first character gives its type, and an empty payload counts as null. t and
        // f become true and false, n and s lose their type letter, and any other payload is kept
        // whole.
        switch (payload.isEmpty() ? 'N' : payload.charAt(0)) {
            case 't': message = "true"; break;
            case 'f': message = "false"; break;
            case 'N': message = "null"; break;
            case 'n': case 's': message = payload.substring(1); break;
            default: message = payload;
        }
        return new Result(callbackId, status, ok, keep, message);
    }

    /**
     * Reads a field declared directly on type; reflection failures become IllegalStateException,
     * so callers need no checked handling. Launcher uses it too, hence package access.
     */
    static Object field(Class<?> type, Object target, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A single-method interface, so lambdas can be passed to waitFor.
     */
    public interface Condition {
        boolean holds();
    }
}
