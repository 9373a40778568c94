/*
 * One test drives a page download from start to finish. It starts the app through Bridge and
 * checks the WebView's zoom and overview settings. It then serves a fixed 3 KB body from a local
 * HTTP server and fires the WebView's download listener. The test follows the started intent into
 * DownloadActivity, clicks download and checks the saved file. Finally it sends the same intent to
 * a URL that answers 404.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.os.Environment;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalrevio.Bridge;
import com.zalrevio.R;
import com.zalrevio.libwebviewext.DownloadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewExtPluginTest {

    @Test
    public void pageDownloadIsShownAndSavedIntoTheDownloadFolder() throws Exception {
        Bridge bridge = Bridge.start();
        WebView view = (WebView) bridge.webView.getView();
        WebSettings settings = view.getSettings();
        assertTrue(settings.getBuiltInZoomControls() && settings.getUseWideViewPort() && settings.getLoadWithOverviewMode());
        assertFalse(settings.getDisplayZoomControls());

        byte[] body = new byte[3 * 1024];
        Arrays.fill(body, (byte) 'z');
        // Port 0 lets the system pick a free port; it is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/get", exchange -> {
            // The exact length is sent, so the client sees a known content length of 3072 bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/gone", exchange -> {
            // A length of -1 means the 404 carries no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The file name comes from the Content-Disposition argument, not from the URL path
            // with its query.
            shadowOf(view).getDownloadListener().onDownloadStart(base + "/get?id=7", "ua",
                    "attachment; filename=\"report.txt\"", "text/plain", body.length);
            Intent intent = shadowOf(bridge.activity).getNextStartedActivity();
            assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
            // The listener is given 3 * 1024 = 3072 bytes, which is 3072 / 1024 = 3.00 KB with two
            // decimals.
            assertEquals("3.00 KB", intent.getStringExtra("file_size"));

            DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
            assertEquals("文件名：report.txt", ((TextView) screen.findViewById(R.id.tv_file_name)).getText().toString());
            TextView status = screen.findViewById(R.id.tv_status);
            screen.findViewById(R.id.btn_download).performClick();
            // The download does not finish inside the click, so the test polls the status text for
            // up to 5000 ms.
            assertTrue(bridge.waitFor(() -> status.getText().toString().startsWith("已保存到"), 5000));
            File saved = new File(screen.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report.txt");
            assertEquals("已保存到 " + saved.getAbsolutePath(), status.getText().toString());
            assertArrayEquals(body, Files.readAllBytes(saved.toPath()));

            // This reuses the same intent, so every other extra stays and only the URL changes.
            intent.putExtra("download_url", base + "/gone");
            DownloadActivity failing = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
            TextView failStatus = failing.findViewById(R.id.tv_status);
            failing.findViewById(R.id.btn_download).performClick();
            assertTrue(bridge.waitFor(() -> failStatus.getText().toString().contains("HTTP 404"), 5000));
        } finally {
            server.stop(0);
        }
    }
}
