/*
 * Downloads an image with Glide and saves it to the device's image media store off the main
 * thread, then reports the result on the main thread. The chain fetches a full-size bitmap and
 * inserts it through MediaStore. It then looks up the new entry's file path and asks the media
 * scanner to index that file. loadView is shown while the work runs and hidden when it ends or
 * fails.
 */
package com.zalrevio.plugin.cordova_webview;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.zalrevio.core.utils.ResFinder;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class WebUtils {

    public static void saveImage(Activity activity, View loadView, String url) {
        // Glide's into(width, height).get() blocks until the bitmap arrives, which is why
        // subscribeOn moves the whole chain to the io scheduler.
        Observable.just(url).map((imageUrl) -> Glide.with(activity)
                .asBitmap()
                .load(imageUrl)
                .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get())
                .map((bitmap) -> {
                    ContentResolver resolver = activity.getContentResolver();
                    // Without a content resolver the result is an empty path, not an error.
                    if (resolver == null) {
                        return "";
                    } else {
                        // The file name is the text after the last "/": a URL ending in "/a/b.png"
                        // gives "b.png". The full URL is stored as the description.
                        String fileName = url.substring(url.lastIndexOf("/") + 1);
                        String imgPath = MediaStore.Images.Media.insertImage(resolver, bitmap, fileName, url);
                        Cursor cursor = resolver.query(Uri.parse(imgPath), null, null, null, null);
                        try {
                            if (cursor != null && cursor.moveToFirst()) {
                                // Reads the file path from the DATA column of the inserted row; an
                                // empty string means no row was found. The cursor is closed in
                                // finally on both paths.
                                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                            } else {
                                return "";
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Called on the thread that calls saveImage, before the download starts,
                        // so the indicator shows at once.
                        if (loadView != null) {
                            loadView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onNext(String filePath) {
                        // Asks the media scanner to index the saved file, then confirms with a
                        // toast; the indicator is hidden later in onComplete.
                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
                        Toast.makeText(activity, ResFinder.string(activity, "cordovawebview_save_success"), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Any failure while downloading, inserting or querying lands here, and
                        // onComplete does not follow an error, so the indicator must be hidden
                        // here too.
                        if (loadView != null) {
                            loadView.setVisibility(View.GONE);
                        }
                        Toast.makeText(activity, ResFinder.string(activity, "cordovawebview_save_failure"), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                        if (loadView != null) {
                            loadView.setVisibility(View.GONE);
                        }
                    }
                });
    }

}
