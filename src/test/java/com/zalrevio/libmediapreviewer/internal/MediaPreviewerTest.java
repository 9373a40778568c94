/*
 * Robolectric tests of the previewer component. They check which ExoPlayer source type its
 * MediaUtils builds for each kind of URL, its video-type and path helpers, including lookups
 * through a registered media store provider. They also check that a MediaBaseFragment made by
 * newInstance keeps its parameters and builds its view again after the activity is recreated.
 */
package com.zalrevio.libmediapreviewer.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.zalrevio.libmediapreviewer.component.MediaUtils;
import com.zalrevio.plugin.cordova_webview.CordovaWebActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MediaPreviewerTest {

    /**
     * The smallest concrete MediaBaseFragment; it is public and static with an implicit no-arg
     * constructor, which FragmentManager needs to rebuild it after recreation.
     */
    public static class Page extends MediaBaseFragment {
        View content;

        @Override
        protected int layoutId() {
            // A framework layout, so no layout resources of the app are needed.
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected void initViews(View contentView) {
            // Keeps the inflated view, so a test can see that initViews ran.
            content = contentView;
        }
    }

    @Test
    public void buildMediaSourcePicksTheSourceForEachKind() {
        Context context = RuntimeEnvironment.getApplication();
        // Expected types follow the URL extension: .m3u8 gives HLS, .mpd gives DASH, .ism gives
        // SmoothStreaming, and anything else gives a progressive source.
        assertTrue(MediaUtils.buildMediaSource(context, Uri.parse("https://cdn.test/live/index.m3u8"), true) instanceof HlsMediaSource);
        assertTrue(MediaUtils.buildMediaSource(context, Uri.parse("https://cdn.test/vod/stream.mpd"), true) instanceof DashMediaSource);
        assertTrue(MediaUtils.buildMediaSource(context, Uri.parse("https://cdn.test/vod/clip.ism"), false) instanceof SsMediaSource);
        assertTrue(MediaUtils.buildMediaSource(context, Uri.parse("https://cdn.test/vod/clip.mp4"), false) instanceof ProgressiveMediaSource);
    }

    /** A media store that has no entry for any URI. */
    public static class EmptyMediaStore extends CordovaWebActivityTest.MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // An empty cursor with only the DATA column, so every lookup finds no row.
            return new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
        }
    }

    @Test
    public void videoAndPathHelpers() {
        // An upper-case extension still counts as video, so the check ignores case.
        assertTrue(MediaUtils.isVideo("/sdcard/DCIM/CLIP.MP4"));
        assertFalse(MediaUtils.isVideo("/sdcard/DCIM/photo.jpg"));
        assertEquals("/sdcard/DCIM/clip.mp4", MediaUtils.realPath("file:///sdcard/DCIM/clip.mp4"));
        assertEquals("https://cdn.test/clip.mp4", MediaUtils.realPath("https://cdn.test/clip.mp4"));
        Robolectric.setupContentProvider(CordovaWebActivityTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        assertEquals(CordovaWebActivityTest.MediaStoreProvider.FILE.getPath(), MediaUtils.getRealPathFromUri(
                RuntimeEnvironment.getApplication(), Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        // Registering the empty provider under the same authority makes the same kind of lookup
        // return null.
        Robolectric.setupContentProvider(EmptyMediaStore.class, MediaStore.AUTHORITY);
        assertNull(MediaUtils.getRealPathFromUri(
                RuntimeEnvironment.getApplication(), Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8")));
    }

    @Test
    public void newInstanceKeepsItsParametersAcrossRecreation() {
        Bundle parameters = new Bundle();
        // This url is the value that must survive recreation.
        parameters.putString("url", "file:///sdcard/DCIM/clip.mp4");
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        // commitNow adds the fragment synchronously, so it exists before the activity is
        // recreated.
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, MediaBaseFragment.newInstance(Page.class, parameters), "page").commitNow();
        // Destroys and rebuilds the activity; the fragment found by its tag afterwards is the
        // instance FragmentManager restored.
        controller.recreate();
        Page page = (Page) controller.get().getSupportFragmentManager().findFragmentByTag("page");
        // The restored fragment must still return the same url through getParameters.
        assertEquals("file:///sdcard/DCIM/clip.mp4", page.getParameters().getString("url"));
        // A non-null content shows that initViews ran on the restored instance.
        assertNotNull(page.content);
    }
}
