/*
 * File helpers: recursive delete, folder creation, and copying a picture or video into the shared
 * gallery. saveMediaFile picks the MIME type and standard folder from isPicture. On Android 10 and
 * later it inserts a MediaStore entry and writes through the content resolver. Earlier versions
 * write into the public directory and ask the media scanner to index the file. Every I/O failure
 * becomes a false return.
 */
package com.zalrevio.libyingshi.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
    public static void delFileOrFolder(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles is null for a plain file, and then only the file itself is deleted. Children
        // go first because a non-empty folder cannot be deleted. Failed deletions are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delFileOrFolder(child);
            }
        }
        file.delete();
    }

    public static boolean createFolder(String path) {
        if (path == null) {
            return false;
        }
        File folder = new File(path);
        // An existing folder gives true. Otherwise mkdirs also creates any missing parents and
        // reports whether it succeeded.
        return folder.isDirectory() || folder.mkdirs();
    }

    /**
     * Copies a picture (jpg) or a video (mp4) into the gallery: MediaStore from Android 10 on,
     * otherwise the public Pictures/Movies folder plus a media scan.
     */
    public static boolean saveMediaFile(Context context, File file, boolean isPicture) {
        String mimeType = isPicture ? "image/jpeg" : "video/mp4";
        String dir = isPicture ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;
        try (InputStream in = new FileInputStream(file)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                // RELATIVE_PATH files the entry under the Pictures or Movies folder of shared
                // storage.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                ContentResolver resolver = context.getContentResolver();
                Uri uri = resolver.insert(isPicture ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    // openOutputStream can return null, which is reported as false.
                    return out != null && copy(in, out);
                }
            }
            // Keeps the source file's name. A file already there with that name is overwritten.
            File target = new File(Environment.getExternalStoragePublicDirectory(dir), file.getName());
            if (!createFolder(target.getParent())) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            }
            // The scan runs asynchronously with no callback, so true is returned without waiting
            // for it.
            MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, new String[]{mimeType}, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // The loop ends when read returns -1 at the end of the stream. It always yields true, and
        // failures arrive as IOException instead.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return true;
    }
}
