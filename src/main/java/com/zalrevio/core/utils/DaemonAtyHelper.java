/*
 * Prepares a Cordova activity's start: loadUrl serves the bundled web app from an unpacked copy
 * tied to the app version, priorityPermissions requests the permissions listed in the preferences,
 * and checkWebFinish samples a view's pixels until the page shows content or time runs out. Each
 * method adds its subscriptions to the caller's CompositeDisposable, so clearing it stops pending
 * work. Background steps run on the io scheduler and results return on the main thread, where the
 * activity and views are touched. The page check reports its outcome only through CoreEvent posts
 * with code 100.
 */
package com.zalrevio.core.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.CoreEvent;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CordovaActivity;

import timber.log.Timber;

public class DaemonAtyHelper {

    public static void loadUrl(final CordovaActivity activity, final String launchUrl, final CompositeDisposable disposables) {
        AppPrefs appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
        String localWebVersion = appPrefs.getLocalWebVersion();
        // The version key joins name and code, e.g. "2.1.0" and 15 give "2.1.0_15", so a build
        // with either value changed unpacks the zip again.
        String appVersion = SystemHelper.getVersionName(activity) + "_" + SystemHelper.getAppVersionCode(activity);
        Timber.d("localWebVersion:%s, appVersion:%s", localWebVersion, appVersion);

        final String wwwDir = FileManager.getWwwDir(activity);
        final File indexFile = new File(wwwDir, "index.html");
        final String indexUri = Uri.fromFile(indexFile).toString();
        // Reuse the unpacked web resources when they belong to the current app version
        if (appVersion.equals(localWebVersion) && indexFile.exists()) {
            activity.loadUrl(indexUri);
        } else {
            disposables.add(Observable.just("www.zip")
                    .map(new Function<String, File>() {
                        @Override
                        public File apply(String fileName) throws Exception {
                            File cacheFile = new File(activity.getCacheDir(), fileName);
                            try {
                                // A failed copy is only logged; the cache path is still returned,
                                // and the unzip step decides the result.
                                FileManager.copyAssets(activity, fileName, cacheFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return cacheFile;
                        }
                    })
                    .map(new Function<File, Boolean>() {
                        @Override
                        public Boolean apply(File source) throws Exception {
                            boolean result = FileManager.unZip(source, new File(wwwDir));
                            IOUtils.delFileOrFolder(source);
                            return result;
                        }
                    })
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean isSuccess) {
                            if (isSuccess) {
                                appPrefs.setLocalWebVersion(appVersion);
                                activity.loadUrl(indexUri);
                            } else {
                                activity.loadUrl(launchUrl);
                            }
                        }
                    }));
        }
    }

    /**
     * Collects every preference value whose key starts with "android_permission" and, on the main
     * thread, requests in one call only those not yet granted. If all are granted or none are
     * listed, nothing is requested. The answer reaches the activity's permission result callback
     * with request code 10501.
     */
    public static void priorityPermissions(final Activity activity,
                                           CompositeDisposable disposables,
                                           Map<String, String> preferences) {
        disposables.add(Observable.just(preferences).map(new Function<Map<String, String>, List<String>>() {
            @Override
            public List<String> apply(Map<String, String> preferences) {
                List<String> permissions = new ArrayList<>();
                for (Map.Entry<String, String> entry : preferences.entrySet()) {
                    if (entry.getKey().startsWith("android_permission")) {
                        permissions.add(entry.getValue());
                    }
                }
                return permissions;
            }
        })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<String>>() {

                    @Override
                    public void accept(List<String> permissions) {
                        List<String> needPermissions = new ArrayList<>();
                        for (String permission : permissions) {
                            if (ActivityCompat.checkSelfPermission(activity, permission)
                                    != PackageManager.PERMISSION_GRANTED) {
                                needPermissions.add(permission);
                            }
                        }

                        if (!needPermissions.isEmpty()) {
                            ActivityCompat.requestPermissions(activity, needPermissions.toArray(new String[0]), 10501);
                        }
                    }
                }));
    }

    /**
     * Renders the view every 500 ms on a four-thread pool and posts "checkClose" once a frame is
     * judged not white. Ticks 0 to 18 each start a check; tick 19, about 9.5 s after subscribing,
     * stops the pool instead and posts "timeoutClose" and "whiteScreen" if nothing has closed yet.
     */
    public static void checkWebFinish(final View view, final CompositeDisposable disposables) {
        final ExecutorService executor = Executors.newFixedThreadPool(4);
        // Polls the view every 500 ms, at most 20 times
        Observable.interval(0, 500, TimeUnit.MILLISECONDS)
                .take(20)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                // Clearing the subscriptions (activity destroyed) ends the workers too.
                .doOnDispose(executor::shutdownNow)
                .subscribe(new Observer<Long>() {

                    // Subscription to the polling, kept so that a worker that sees content can
                    // stop further ticks.
                    Disposable disposable;
                    // Set by the first close event posted, so that the check closes only once.
                    final AtomicBoolean closed = new AtomicBoolean();

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        this.disposable = disposable;
                        disposables.add(disposable);
                    }

                    // Returns true only when the view's current frame passes WhiteScreenDetector.
                    // Any failure, such as createBitmap throwing for a view of zero size before
                    // layout, counts as not finished, so a later tick tries again.
                    private boolean isFinished() {
                        try {
                            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            // A view is drawn only on the UI thread: this worker waits for it there.
                            FutureTask<Void> draw = new FutureTask<>(() -> view.draw(canvas), null);
                            new Handler(Looper.getMainLooper()).post(draw);
                            draw.get();
                            // Scaling each side to a sixth cuts the pixel count 36-fold, e.g.
                            // 1080x1920 becomes 180x320, before the detector reads it.
                            Bitmap out = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 6,
                                    bitmap.getHeight() / 6, true);
                            bitmap.recycle();
                            boolean result = WhiteScreenDetector.isNotWhiteScreen(out);
                            out.recycle();
                            return result;
                        } catch (Exception e) {
                            Timber.d(e);
                        }
                        return false;
                    }

                    @Override
                    public void onNext(final Long tick) {
                        Timber.d("Thread:%s,Time:%s", Looper.getMainLooper() == Looper.myLooper(), tick);
                        // take(20) emits ticks 0 through 19, so 19 is the last.
                        if (tick == 19) {
                            if (!executor.isShutdown()) {
                                executor.shutdownNow();
                            }
                            if (closed.compareAndSet(false, true)) {
                                CoreEvent.post(100, "timeoutClose");
                                CoreEvent.post(100, "whiteScreen");
                            }
                        } else {
                            // The check runs on the pool because it blocks while it waits for the
                            // draw on the main thread, where this onNext itself runs.
                            executor.execute(() -> {
                                boolean finished = isFinished();
                                Timber.d("Thread:%s,Time:%s,finished:%s", Looper.getMainLooper() == Looper.myLooper(), tick, finished);
                                // compareAndSet lets only one worker, or the timeout, post a
                                // close. Disposing stops further ticks.
                                if (finished && closed.compareAndSet(false, true)) {
                                    disposable.dispose();
                                    executor.shutdown();
                                    CoreEvent.post(100, "checkClose");
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Posts both timeout events without consulting closed.
                        executor.shutdownNow();
                        CoreEvent.post(100, "timeoutClose");
                        CoreEvent.post(100, "whiteScreen");
                    }

                    @Override
                    public void onComplete() {
                        // Tick 19 comes before completion and sets closed, so this posts only if
                        // no close was recorded by then.
                        if (closed.compareAndSet(false, true)) {
                            CoreEvent.post(100, "timeoutClose");
                        }
                    }
                });
    }
}
