/*
 * Provides static file operations for the unpacked web content. getWwwDir names files/www,
 * copyAssets copies an asset out, unZip unpacks an archive into a folder, and getAbsolutePath maps
 * paths from the web side onto the device. All streaming goes through copy with an 8 KB buffer.
 * getAbsolutePath reads the files folder from APPContext, so that must be ready before it is
 * called.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.net.Uri;

import com.zalrevio.core.APPContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers: the folder holding the unpacked web content, asset copy, unzip and path
 * resolution.
 */
public class FileManager {

    /**
     * The folder that www.zip is unpacked into: files/www.
     */
    public static String getWwwDir(Context context) {
        return new File(context.getFilesDir(), "www").getAbsolutePath();
    }

    public static void copyAssets(Context context, String assetName, File dest) throws IOException {
        File parent = dest.getParentFile();
        // Creates any missing parent folders so that the FileOutputStream can open dest.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        }
    }

    /**
     * Unpacks every entry of zip under destDir. Returns false when the zip can't be read or a
     * file can't be written.
     */
    public static boolean unZip(File zip, File destDir) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            // Directory entries only create folders. File entries create their parent first,
            // because an archive may list a file before its folder or without one.
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // copy reads until the ZipInputStream reports the end of the current entry,
                    // not of the whole archive.
                    copy(in, out);
                }
            }
            // An archive with no entries still returns true.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Resolves a path given by the web side: a file:// URI gives its path, and a relative path is
     * taken under the app's files folder. Null and empty paths are returned as they are.
     */
    public static String getAbsolutePath(String path) {
        if (path == null || path.isEmpty()) {
            return path;
        }
        if (path.startsWith("file://")) {
            return Uri.parse(path).getPath();
        }
        if (path.startsWith("/")) {
            return path;
        }
        // Example: db/a.db becomes <filesDir>/db/a.db.
        return new File(APPContext.get().getFilesDir(), path).getAbsolutePath();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // A read may return fewer bytes than the buffer holds, so only count bytes are written; -1
        // marks the end of the stream.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
