/*
 * Runs a JavaScript file from the app's www directory in each loaded page. A page start clears the
 * per-page flag, and a page finish evaluates the script once. The file path comes from the string
 * resource "JS_RELATIVE_PATH", and the text is cached in a static field shared by all instances.
 * Every message is still passed on to the whitelist plugin.
 */
package com.zalrevio.plugin;

import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.ResFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.cordova.whitelist.WhitelistPlugin;

/**
 * 注入js
 */
public class InjectJSPlugin extends WhitelistPlugin {

    /**
     * Static, so once a read succeeds the file is not read again in this process. While the field
     * is null, each page finish looks for the file again.
     */
    private volatile static String injectJSContent;
    private volatile boolean isInjectJS;

    @Override
    public Object onMessage(String id, Object data) {
        switch (id) {
            case "onPageStarted":
                injectJS(false);
                break;
            case "onPageFinished":
                injectJS(true);
                break;
        }
        return super.onMessage(id, data);
    }

    /**
     * Synchronized so that start and finish messages cannot interleave with the file read or the
     * flag change.
     */
    private synchronized void injectJS(boolean run) {
        if (run && !isInjectJS) {
            //lazy load
            if (injectJSContent == null) {
                String rootDir = FileManager.getWwwDir(cordova.getContext());
                String jsRelativePath = ResFinder.string(cordova.getContext(),
                        "JS_RELATIVE_PATH");
                File jsFile = new File(rootDir, jsRelativePath);
                if (!jsFile.exists() || !jsFile.isFile()) {
                    return;
                }
                try (BufferedReader reader = new BufferedReader(
                        new FileReader(jsFile))) {
                    StringBuilder content = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        content.append(line).append("\n");
                    }
                    injectJSContent = content.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (injectJSContent != null) {
                webView.getEngine().evaluateJavascript(injectJSContent, null);
                isInjectJS = true;
            }
        } else if (!run) {
            isInjectJS = false;
        }
    }
}
