/*
 * Robolectric tests of app start-up. Each test starts the app through Bridge.start() and inspects
 * the activity, web view and controller it returns. They check that the bundled web content is
 * unpacked and its index loaded and then reused unchanged on a later start, that a permission
 * request is made, that another view covers the web view until a close event arrives, and which
 * thread the web-finish check draws on.
 */
package com.zalrevio.core;

import android.Manifest;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zalrevio.Bridge;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.DaemonAtyHelper;
import com.zalrevio.core.utils.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.disposables.CompositeDisposable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startUnpacksWwwZipLoadsIndexAndTheNextStartReusesIt() throws Exception {
        Bridge first = Bridge.start();
        File index = new File(FileManager.getWwwDir(first.activity), "index.html");
        assertEquals(Uri.fromFile(index).toString(), first.webView.getUrl());
        assertTrue(new File(FileManager.getWwwDir(first.activity), "cordova.js").exists());
        // Takes the first activity through pause, stop and destroy, so the second start begins
        // after a finished activity.
        first.controller.pause().stop().destroy();

        // The unpacked page belongs to this app version, so a second start loads it as it is.
        Files.write(index.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // The overwritten index shows whether start-up unpacks again: if it did, the file would no
        // longer read "kept".
        Bridge second = Bridge.start();
        assertEquals(Uri.fromFile(index).toString(), second.webView.getUrl());
        assertEquals("kept", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void permissionsNamedByAndroidPermissionPreferencesAreRequested() {
        Bridge bridge = Bridge.start();
        // Only the most recent request is inspected, so this checks the last permission request
        // made during start-up.
        ShadowActivity.PermissionsRequest request = shadowOf(bridge.activity).getLastRequestedPermission();
        assertEquals(10501, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void launchViewCoversTheWebViewUntilTheCheckCloses() {
        Bridge bridge = Bridge.start();
        ViewGroup content = bridge.activity.findViewById(android.R.id.content);
        // The last child of the content frame is drawn on top; right after start it must not be
        // the web view.
        View top = content.getChildAt(content.getChildCount() - 1);
        assertTrue(top != bridge.webView.getView());
        CoreEvent.post(100, "checkClose");
        // pump(50) lets queued work run after the event is posted and before the view order is
        // checked.
        bridge.pump(50);
        assertEquals(bridge.webView.getView(), content.getChildAt(content.getChildCount() - 1));
    }

    @Test
    public void theWebCheckDrawsTheViewOnTheUiThread() {
        Bridge bridge = Bridge.start();
        List<Thread> drawnOn = new CopyOnWriteArrayList<>();
        // Records the thread of every draw call, so the test can see where checkWebFinish renders
        // the view.
        View page = new View(bridge.activity) {
            @Override
            public void draw(Canvas canvas) {
                drawnOn.add(Thread.currentThread());
                super.draw(canvas);
            }
        };
        // Laid out by hand because the view is never attached to a window, so it would otherwise
        // keep zero width and height.
        page.layout(0, 0, 60, 60);
        // Collects the subscriptions checkWebFinish creates, so they can be disposed once a draw
        // has been seen.
        CompositeDisposable disposables = new CompositeDisposable();
        DaemonAtyHelper.checkWebFinish(page, disposables);
        // Waits until the first draw is recorded, with 5000 as the limit passed to waitFor.
        bridge.waitFor(() -> !drawnOn.isEmpty(), 5000);
        // Disposing stops further checks before the assertion runs.
        disposables.dispose();
        // Only the first recorded draw is compared with the thread of the main looper.
        assertEquals(Looper.getMainLooper().getThread(), drawnOn.get(0));
    }
}
