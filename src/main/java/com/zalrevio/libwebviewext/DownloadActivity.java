/*
 * Shows the details of a file passed in the starting intent and downloads it on request.
 * startDownload prepares the views on the main thread, chooses the target file and runs download
 * on a background thread. download streams the HTTP body into that file and posts the progress of
 * each chunk back through runOnUiThread to showProgress. Success sets the bar to 100 and shows the
 * saved path. Any exception deletes the partial file and enables the button again for a retry.
 */
package com.zalrevio.libwebviewext;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrevio.R;
import com.zalrevio.libwebviewext.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows a file that the page started to download (extras download_url, file_name, file_size,
 * mime_type) and, on the button, downloads it into the app's download folder.
 */
public class DownloadActivity extends Activity {

    /**
     * Taken from the download_url extra and read by download on the worker thread.
     */
    private String url;
    /**
     * Taken from the file_name extra. Only its last path component names the target file.
     */
    private String fileName;
    private Button downloadButton;
    private ProgressBar progressBar;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webviewext_download);
        url = getIntent().getStringExtra("download_url");
        fileName = getIntent().getStringExtra("file_name");
        ((TextView) findViewById(R.id.tv_file_name)).setText(getString(R.string.webviewext_file_name, fileName));
        ((TextView) findViewById(R.id.tv_file_size)).setText(getString(R.string.webviewext_file_size,
                getIntent().getStringExtra("file_size")));
        ((TextView) findViewById(R.id.tv_mime_type)).setText(getString(R.string.webviewext_mime_type,
                getIntent().getStringExtra("mime_type")));
        progressBar = findViewById(R.id.pb_download);
        statusView = findViewById(R.id.tv_status);
        downloadButton = findViewById(R.id.btn_download);
        downloadButton.setOnClickListener(v -> startDownload());
    }

    private void startDownload() {
        // Disabling the button keeps one download running at a time. Only a failure enables it
        // again.
        downloadButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        statusView.setText(R.string.webviewext_downloading);
        // getExternalFilesDir returns null when shared storage is unavailable. In that case a
        // Downloads folder under the internal files directory is used instead.
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        // getName drops any directories in the supplied name, so "a/b/report.pdf" is saved as
        // "report.pdf" inside dir.
        final File target = new File(dir, new File(fileName).getName());
        new Thread(() -> {
            try {
                download(target);
                runOnUiThread(() -> {
                    progressBar.setProgress(100);
                    statusView.setText(getString(R.string.webviewext_saved, target.getAbsolutePath()));
                });
            } catch (Exception e) {
                // Removes whatever part of the file was written, so a failed download leaves
                // nothing behind.
                target.delete();
                runOnUiThread(() -> {
                    // valueOf turns a null exception message into the text "null" instead of
                    // throwing.
                    statusView.setText(getString(R.string.webviewext_failed, String.valueOf(e.getMessage())));
                    downloadButton.setEnabled(true);
                });
            }
        }, "webviewext-download").start();
    }

    private void download(File target) throws IOException {
        File dir = target.getParentFile();
        // The folder is created on demand. A failure is thrown into the same catch that handles
        // network errors.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            // A 4xx or 5xx status fails before the file is opened. Any other status is read as the
            // body.
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            // This is -1 when the server sends no length, and showProgress then shows the byte
            // count instead of a percentage.
            final long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    final long soFar = done;
                    // Posts one UI update per read of up to 8192 bytes. soFar is a fresh final
                    // copy because the lambda cannot capture the changing done.
                    runOnUiThread(() -> showProgress(soFar, total));
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private void showProgress(long done, long total) {
        if (total > 0) {
            // The arithmetic is done in long to avoid int overflow. For example, 4096 of 16384
            // bytes gives 409600 / 16384 = 25.
            int percent = (int) (done * 100 / total);
            progressBar.setProgress(percent);
            statusView.setText(getString(R.string.webviewext_progress, percent + "%"));
        } else {
            statusView.setText(getString(R.string.webviewext_progress, FileUtils.formatFileSize(done)));
        }
    }
}
