package com.zalrevio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine (see README): boots the app as a phone would, then plays the
 * page's part, reading one step a line from the file named by -Dlaunch.calls:
 * <pre>
 *   Service action [json args]   a cordova.exec call; every result it gets is printed
 *   tap view_id_name             taps that view on the top screen
 *   back                         presses back on the top screen
 *   wait millis                  lets the app run (kept callbacks keep printing)
 *   # comment
 * </pre>
 * A screen that a plugin opens is started, its class printed and a screenshot saved under target/
 * (drawn where launch/run turns on Robolectric's native graphics).
 * <p>
 * It plays the phone's part too: the app's clock moves with real time, the package holds a signing
 * certificate (launch/debug-cert.der), media files play for their real length, the microphone hears
 * the WAV file named by -Dlaunch.microphone (silence when none) at the rate the recorder asks for,
 * and the user allows every permission, drawing over other apps included.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private Bridge bridge;
    /**
     * Activities the app started, newest first; the bridge's DaemonActivity is never on it, so an
     * empty stack means DaemonActivity is on top.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * The request code each stacked screen was started with; back removes it when that screen
     * closes.
     */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    /**
     * The dialog already reported, so ShadowDialog's latest dialog is printed only once; find and
     * back go to it while it shows.
     */
    private Dialog lastDialog;
    /**
     * The toast already printed, so the same toast is not printed again.
     */
    private Toast lastToast;
    /** The windows the app has added to the window manager, as last seen. */
    private final Set<View> shownWindows = new HashSet<>();
    /**
     * Counts screenshots so each one gets a new file, screen-1.png, screen-2.png and so on.
     */
    private int shots;

    @Test
    public void run() throws Exception {
        // With no step file named, run boots the app, settles and stops.
        String calls = System.getProperty("launch.calls");
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The certificate path is resolved against the working directory's parent.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{
                new Signature(Files.readAllBytes(new File("../launch/debug-cert.der").toPath()))});
        // Every MediaPlayer data source is sized by mediaInfo, so playback lasts as long as the
        // file.
        ShadowMediaPlayer.setMediaInfoProvider(Launcher::mediaInfo);
        // The shadow asks for the source at every read: each recorder keeps its own microphone.
        Map<AudioRecord, Microphone> microphones = Collections.synchronizedMap(new WeakHashMap<>());
        // computeIfAbsent makes one Microphone per AudioRecord on its first read; the weak map
        // lets it go with the recorder, and the synchronized wrapper guards reads from several
        // threads.
        ShadowAudioRecord.setSourceProvider(recorder -> microphones.computeIfAbsent(recorder, Microphone::new));
        bridge = Bridge.start();
        // Real time is turned on only after start, so start's own waits run on the test clock.
        bridge.followRealTime();
        System.out.println("started " + bridge.activity.getClass().getName() + " at " + bridge.webView.getUrl());
        settle(300);
        if (calls == null) return;
        for (String line : Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // At most three parts, so JSON args containing spaces stay whole: "Camera take [1, 2]"
            // gives Camera, take and "[1, 2]".
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("tap")) {
                View view = find(parts[1]);
                // A missing view is reported and the run goes on to the next step.
                if (view == null) System.out.println("no view " + parts[1]);
                else view.performClick();
                settle(1000);
            } else if (parts[0].equals("back")) {
                back();
            } else if (parts[0].equals("wait")) {
                // settle runs at least one pump even for wait 0.
                settle(Long.parseLong(parts[1]));
            } else {
                // Any other first word is a service name; a missing action becomes empty and
                // missing args become an empty JSON array.
                String id = bridge.exec(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "[]");
                long end = System.currentTimeMillis() + 8000;
                // Works in 100 ms slices for up to eight seconds, so results print while the call
                // is pending. It stops early when a new screen or dialog shows, since that may
                // need taps before the call answers, or when the last result is final.
                while (System.currentTimeMillis() < end && !newScreen()) {
                    List<Bridge.Result> results = bridge.await(id, 100);
                    printNew();
                    if (!results.isEmpty() && !results.get(results.size() - 1).keep) break;
                }
                // A short settle lets follow-up results and screens show before the next step.
                settle(300);
            }
        }
    }

    /** Runs the app for a while, printing what arrives and starting the screens it opens. */
    private void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // do-while: at least one 50 ms pump and one screen check, even for millis 0.
        do {
            bridge.pump(50);
            newScreen();
        } while (System.currentTimeMillis() < end);
        // Results are printed once, at the end of the span.
        printNew();
    }

    /**
     * Index of the first result not yet printed; it relies on Bridge.results returning the growing
     * list itself.
     */
    private int printed;

    private void printNew() {
        List<Bridge.Result> all = bridge.results();
        for (; printed < all.size(); printed++) System.out.println("  " + all.get(printed));
    }

    private Activity top() {
        // peek gives the screen pushed last, because push and pop both work at the deque's head.
        return screens.isEmpty() ? bridge.activity : screens.peek().get();
    }

    /** Starts the activity the top screen asked for, and notes a dialog that appeared; true if anything new shows. */
    private boolean newScreen() {
        boolean any = false;
        // The for-result record supplies the intent and the request code. The plain
        // started-activity record is popped too, and its intent is not used.
        ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
        shadowOf(top()).getNextStartedActivity();
        Intent intent = started == null ? null : started.intent;
        if (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // The user taps "Allow" on the system's permission dialog.
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            shadowOf(top().getApplication()).grantPermissions(names);
            // The results array holds a zero for each name, the value of PERMISSION_GRANTED, so
            // every requested permission reads as allowed.
            Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]);
            shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, data);
            System.out.println("  allowed " + String.join(", ", names));
            any = true;
        } else if (intent != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
            // The user allows drawing over other apps; the settings screen sets no result.
            ShadowSettings.setCanDrawOverlays(true);
            shadowOf(top()).receiveResult(intent, Activity.RESULT_CANCELED, null);
            System.out.println("  allowed drawing over other apps");
            any = true;
        } else if (intent != null && intent.getComponent() != null) {
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // Only a stacked screen can get onNewIntent; a start from DaemonActivity always
                // makes a new screen.
                if (!screens.isEmpty() && type.isInstance(top()) && singleTop(intent)) {
                    // A single-top screen already on top gets the intent through onNewIntent.
                    screens.peek().newIntent(intent);
                    shadowOf(Looper.getMainLooper()).idle();
                    System.out.println("  new intent to " + type.getName());
                    return true;
                }
                // The request code is stored against the new top, so back can return the result
                // later.
                screens.push(Robolectric.buildActivity(type, intent).setup());
                requestCodes.put(top(), started.requestCode);
                // Idling before the screenshot lets posted layout and drawing work run first.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("  screen " + type.getName() + " " + screenshot(top().getWindow().getDecorView()));
                any = true;
            } catch (ClassNotFoundException e) {
                System.out.println("  unknown screen " + intent.getComponent());
            }
        } else if (intent != null) {
            System.out.println("  intent " + intent);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
        }
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(top().getWindowManager())).getViews();
        // retainAll forgets removed windows, so a window added again later is reported again.
        shownWindows.retainAll(windows);
        for (View window : windows) {
            // add is true only for a window not seen before, so each overlay window is printed and
            // drawn once; other windows are recorded but not reported.
            if (window.getLayoutParams() instanceof WindowManager.LayoutParams && shownWindows.add(window)
                    && ((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("  window over other apps " + screenshot(window));
                any = true;
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // isShowing skips dialogs that were created but not shown. A dismissed dialog stays
        // lastDialog, so showing that same object again is not reported.
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("  dialog " + dialog.getClass().getName() + " " + screenshot(dialog.getWindow().getDecorView()));
            any = true;
        }
        return any;
    }

    private boolean singleTop(Intent intent) {
        try {
            // Either the intent's flag or the manifest's launch mode counts; a component the
            // package manager does not know is treated as not single-top.
            return (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || top().getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private View find(String idName) {
        int id = top().getResources().getIdentifier(idName, "id", top().getPackageName());
        // A showing dialog is searched before the screen, so its view wins when both have the id.
        if (lastDialog != null && lastDialog.isShowing()) {
            View v = lastDialog.findViewById(id);
            if (v != null) return v;
        }
        return id == 0 ? null : top().findViewById(id);
    }

    private void back() {
        // While a dialog shows, back goes only to the dialog and the screen stays.
        if (lastDialog != null && lastDialog.isShowing()) {
            lastDialog.onBackPressed();
            settle(500);
            return;
        }
        Activity activity = top();
        activity.onBackPressed();
        settle(500);
        // Only a stacked screen is popped; back on DaemonActivity runs its handler, but nothing is
        // closed here.
        if (activity.isFinishing() && !screens.isEmpty()) {
            ActivityController<? extends Activity> closed = screens.pop();
            // The result code and data are read before destroy. top() is read after the pop, so
            // the parent is the screen below.
            int code = shadowOf(activity).getResultCode();
            Intent data = shadowOf(activity).getResultIntent();
            closed.pause().stop().destroy();
            Activity parent = top();
            int requestCode = requestCodes.remove(activity);
            // A negative request code marks a plain start, which gets no result back.
            if (requestCode >= 0) {
                // The result goes back with the request code the screen was started with.
                ReflectionHelpers.callInstanceMethod(Activity.class, parent, "onActivityResult",
                        ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                        ReflectionHelpers.ClassParameter.from(int.class, code),
                        ReflectionHelpers.ClassParameter.from(Intent.class, data));
            }
            System.out.println("  closed " + activity.getClass().getName() + " result " + code + (data == null ? "" : " " + data.getExtras()));
            settle(500);
        }
    }

    private String screenshot(View view) {
        try {
            // A view that was never laid out has size 0 and is drawn at 1080 by 1920 instead.
            int w = view.getWidth() > 0 ? view.getWidth() : 1080;
            int h = view.getHeight() > 0 ? view.getHeight() : 1920;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // The path is relative to the working directory; when the file cannot be written, the
            // error text is returned in place of a path.
            File file = new File("target/screen-" + (++shots) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            return "(no screenshot: " + e + ")";
        }
    }

    /** The media framework's part: a file that decodes plays for its real length; others fail as on a phone. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // DataSource keeps its path in a private field, which is read with Bridge.field.
        String path = (String) Bridge.field(DataSource.class, source, "dataSource");
        // file: URIs become plain paths; other strings are used as paths as they are.
        File file = new File(path.startsWith("file:") ? Uri.parse(path).getPath() : path);
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            // The length in ms is frames times 1000 over the frame rate: 88200 frames at 44100 Hz
            // give 2000 ms.
            return new ShadowMediaPlayer.MediaInfo((int) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate()), 0);
        } catch (FileNotFoundException e) {
            // A missing file is rethrown as it is. A file that Java Sound cannot read fails with
            // an IOException carrying the prepare-failure text.
            throw Launcher.<RuntimeException>raise(e);
        } catch (UnsupportedAudioFileException | IOException e) {
            throw Launcher.<RuntimeException>raise(new IOException("Prepare failed.: status=0x1", e));
        }
    }

    /** Throws a checked exception where the shadow's interface declares none, as MediaPlayer does. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException raise(Throwable e) throws T {
        // The unchecked cast to T lets a checked exception leave without a throws clause; the
        // RuntimeException return type only lets callers write throw.
        throw (T) e;
    }

    /** The microphone: 16-bit samples of the WAV file named by -Dlaunch.microphone, then silence, at the recorder's real rate. */
    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Bytes the recorder takes per second: 16000 Hz mono with 2-byte frames gives 32000.
         */
        private final int bytesPerSecond;
        private AudioInputStream sound;
        /**
         * Wall time up to which sound has been delivered; MIN_VALUE makes the first read count
         * from now.
         */
        private long heardNanos = Long.MIN_VALUE;

        Microphone(AudioRecord recorder) {
            // Signed little-endian 16-bit PCM at the recorder's rate and channel count.
            AudioFormat format = new AudioFormat(recorder.getSampleRate(), 16, recorder.getChannelCount(), true, false);
            bytesPerSecond = recorder.getSampleRate() * format.getFrameSize();
            String wav = System.getProperty("launch.microphone", "");
            if (wav.isEmpty()) return;
            try {
                // Java Sound converts the WAV file to that format; if that fails, sound stays null
                // and the microphone is silent.
                sound = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(wav)));
            } catch (Exception e) {
                System.out.println("  microphone hears nothing: " + e);
            }
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // A read returns once the microphone has heard that much, counted from the last read or now.
            heardNanos = Math.max(heardNanos, System.nanoTime()) + size * 1_000_000_000L / bytesPerSecond;
            long wait = heardNanos - System.nanoTime();
            try {
                // The wait is split into whole milliseconds and a nanosecond remainder below one
                // million, as Thread.sleep requires.
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                int got = 0;
                // Reads until the buffer is full or the stream ends; the rest is filled with
                // zeros, which is silence.
                for (int n; sound != null && got < size && (n = sound.read(data, offset + got, size - got)) > 0; ) got += n;
                Arrays.fill(data, offset + got, offset + size, (byte) 0);
            } catch (InterruptedException | IOException e) {
                // A failed read returns ERROR; the buffer may be partly filled.
                return AudioRecord.ERROR;
            }
            // Always the full size: the end of the file is padded with silence instead of a short
            // read.
            return size;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            byte[] bytes = new byte[size * 2];
            int read = readInByteArray(bytes, 0, bytes.length, blocking);
            // The low byte is masked to unsigned and the high byte keeps its sign, giving the
            // little-endian sample: bytes 0x34 then 0x12 give 0x1234.
            for (int i = 0; i < size; i++) data[offset + i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
            // A negative ERROR is passed through; otherwise all size samples count.
            return read < 0 ? read : size;
        }
    }
}
