/*
 * Helpers for the media previewer: a suffix check that tells video paths apart, a builder that
 * turns a Uri into an ExoPlayer MediaSource with an optional shared disk cache, and two ways to
 * get a file path from a Uri or a URL string. The cache is one static instance, built lazily on
 * the first buildMediaSource call and reused by every later call.
 */
package com.zalrevio.libmediapreviewer.component;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

public class MediaUtils {

    private MediaUtils() {
    }

    /**
     * Matches on the suffix after lower-casing, so "Clip.MP4" counts as a video but "clip.mp4.txt"
     * does not. Null or empty input returns false. Only the name is checked, never the content.
     */
    public static boolean isVideo(final String path) {
        if (TextUtils.isEmpty(path)) return false;
        String lowerPath = path.toLowerCase();
        return (lowerPath.endsWith(".mp4") ||
                lowerPath.endsWith(".avi") ||
                lowerPath.endsWith(".asf") ||
                lowerPath.endsWith(".mkv") ||
                lowerPath.endsWith(".wmv") ||
                lowerPath.endsWith(".mpeg4") ||
                lowerPath.endsWith(".rm") ||
                lowerPath.endsWith(".mov") ||
                lowerPath.endsWith(".rmvb") ||
                lowerPath.endsWith(".m4v") ||
                lowerPath.endsWith(".flv")
        );
    }

    //--------------------------- 视频缓存 ----------------------------------

    private static volatile Cache sVideoCache;

    /**
     * Prefers the external cache directory and falls back to internal storage when
     * getExternalCacheDir returns null. The evictor removes the least recently used entries once
     * the total passes 536,870,912 bytes.
     */
    private static Cache buildVideoCache(Context context) {
        File externalCacheDir = context.getExternalCacheDir();
        File cache = externalCacheDir == null ? context.getCacheDir() : externalCacheDir;
        File cacheDir = new File(cache, "media_previewer_video_cache");
        // 512 MB
        return new SimpleCache(cacheDir, new LeastRecentlyUsedCacheEvictor(512 * 1024 * 1024));
    }

    public static MediaSource buildMediaSource(Context context,
                                               Uri uri,
                                               boolean enableCache) {
        // 视频缓存
        if (sVideoCache == null) {
            // Double-checked locking on the volatile field builds the cache once per process,
            // which matters because ExoPlayer allows only one SimpleCache per directory. The cache
            // is built even when enableCache is false, from whichever context arrives first.
            synchronized (MediaUtils.class) {
                if (sVideoCache == null) {
                    sVideoCache = buildVideoCache(context);
                }
            }
        }
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context,
                "MediaPreviewer");
        // With caching on, every read goes through the shared cache and falls back to the wrapped
        // network source on a miss.
        if (enableCache) {
            dataSourceFactory = new CacheDataSourceFactory(sVideoCache,
                    dataSourceFactory);
        }

        // Inferred from the extension, e.g. ".m3u8" gives HLS and ".mpd" gives DASH. Anything
        // unrecognised is TYPE_OTHER and goes to the progressive source.
        @C.ContentType int type = Util.inferContentType(uri.getLastPathSegment());
        switch (type) {
            case C.TYPE_SS:
                // Smooth Streaming and DASH take a second factory for loading the manifest. It
                // wraps the same base factory, so manifests are cached too when caching is on.
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(dataSourceFactory),
                        new DefaultDataSourceFactory(context, null, dataSourceFactory))
                        .createMediaSource(uri);
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(dataSourceFactory),
                        new DefaultDataSourceFactory(context, null, dataSourceFactory))
                        .createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .setExtractorsFactory(new DefaultExtractorsFactory())
                        .createMediaSource(uri);
            // Any content type other than the four handled above ends in an IllegalStateException.
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * 通过 uri 获取到文件路径
     *
     * @param context the context
     * @param uri     the uri
     * @return the real path from uri
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        // Returns null when the resolver gives no cursor or no row. The finally block closes the
        // cursor on every path, including exceptions.
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor == null) return null;
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Only the first row is read. getColumnIndexOrThrow throws IllegalArgumentException
            // when the provider has no DATA column.
            return cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String realPath(String previewUrl) {
        return previewUrl != null && previewUrl.startsWith("file")
                ? Uri.parse(previewUrl).getPath() : previewUrl;
    }

}
