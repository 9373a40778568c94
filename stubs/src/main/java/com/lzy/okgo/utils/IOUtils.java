/*
 * Stand-in for OkGo's com.lzy.okgo.utils.IOUtils (not served): the two file helpers the app
 * calls, doing the real file work.
 */
package com.lzy.okgo.utils;

import java.io.File;

public class IOUtils {

    /**
     * Makes the folder and its parents. True when the folder exists afterwards.
     */
    public static boolean createFolder(String path) {
        if (path == null) {
            return false;
        }
        File folder = new File(path);
        return folder.isDirectory() || folder.mkdirs();
    }

    /**
     * Deletes a file, or a folder with everything in it. True when it was deleted.
     */
    public static boolean delFileOrFolder(File file) {
        if (file == null) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delFileOrFolder(child);
            }
        }
        return file.delete();
    }
}
