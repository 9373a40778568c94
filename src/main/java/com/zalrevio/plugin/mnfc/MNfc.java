/*
 * Exposes NFC to a Cordova page: it reports whether the device has an NFC adapter and whether it
 * is on, opens the system NFC settings, and runs one tag-scan session at a time. startScan replies
 * RESULT_START, closes any earlier session, stores the new callback in mCallback and enables
 * foreground dispatch so tag intents reach the activity. onNewIntent then reads the tag on a
 * thread-pool thread and replies RESULT_SCAN with the tag id and NDEF payloads. Each way a session
 * ends goes through closeNFC: a read, an error, the adapter turning off, activity stop, cancel or
 * the 60-second timeout. mCallback is shared between the main thread and that worker thread.
 */
package com.zalrevio.plugin.mnfc;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MNfc extends BaseCordovaPlugin {

    /**
     * Built once, on the first startNfc, then reused. It relaunches this activity's own class with
     * SINGLE_TOP | CLEAR_TOP, so a tag intent is delivered to the running instance through
     * onNewIntent.
     */
    private PendingIntent mPendingIntent  = null;
    /**
     * Filled only in the same one-time block as mPendingIntent, so repeated scans do not add
     * duplicate filters: TECH_DISCOVERED for any MIME type, plus TAG_DISCOVERED.
     */
    private final List<IntentFilter> mIntentFilters = new ArrayList<>();
    private final ArrayList<String[]> mTechLists = new ArrayList<>();

    /**
     * Callback of the open scan session; null whenever no session is open, which makes onNewIntent
     * and callError do nothing.
     */
    private CallbackWrapper mCallback;

    /**
     * First argument of each session reply: 0 when the scan starts, 1 with tag data, 2 when the
     * session closes.
     */
    private static final int RESULT_START = 0;
    private static final int RESULT_SCAN = 1;
    private static final int RESULT_CLOSE = 2;

    @Override
    protected boolean onExecute(String action, JSONArray args, final CallbackWrapper wrapper) {
        switch (action) {
            case "isSupportNFC":
                isSupportNFC(wrapper);
                return true;
            case "startScan":
                startScan(wrapper);
                return true;
            case "cancelScan":
                cancelScan(wrapper);
                return true;
            case "isEnabled": //NFC是否开启
                checkNfc(wrapper);
                return true;
            case "settingsNFC": //跳转到nfc设置界面
                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                activity.startActivity(intent);
                return true;
        }
        return false;
    }

    private void isSupportNFC(CallbackWrapper wrapper) {
        // getDefaultAdapter gives null on a device without NFC hardware, so this reports hardware
        // presence whether or not NFC is switched on.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        wrapper.success(adapter != null);
    }

    private void startScan(CallbackWrapper callbackWrapper) {
        // The start reply goes out before closeNFC, and mCallback is reassigned only afterwards,
        // so an earlier session's RESULT_CLOSE goes to the old callback, not this one.
        callbackWrapper.keep(true).success(RESULT_START,"start");
        closeNFC();
        this.mCallback = callbackWrapper;
        this.startNfc();
    }

    private BroadcastReceiver nfcStateReceiver;

    private void registerNfcStateReceiver() {
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        nfcStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(action)) {
                    // A missing extra counts as STATE_OFF; intermediate states such as turning off
                    // or turning on are ignored, and only the final off state ends the session
                    // with error 10001.
                    int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
                    if (state == NfcAdapter.STATE_OFF) {
                        callError(10001, "NFC关闭");
                    }
                }
            }
        };
        activity.registerReceiver(nfcStateReceiver, filter);
    }

    private void cancelScan(CallbackWrapper callbackWrapper) {
        // The cancel request gets its own success first; closeNFC then sends RESULT_CLOSE to the
        // session callback, if a session is open.
        callbackWrapper.success();
        closeNFC();
    }

    private void checkNfc(CallbackWrapper callbackWrapper) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter != null) {
            // An unsupported device and a switched-off adapter both give false here; isSupportNFC
            // is what tells them apart.
            callbackWrapper.success(nfcAdapter.isEnabled());
        } else {
            // 不支持NFC
            callbackWrapper.success(false);
        }
    }

    private void stopNfc () {
        // Foreground dispatch is changed on the UI thread. An exception while the activity is
        // going away is logged and otherwise ignored, so closing still completes.
        activity.runOnUiThread(() -> {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
            if (adapter != null) {
                try {
                    adapter.disableForegroundDispatch(activity);
                } catch (Exception e) {
                    Timber.e("Illegal State Exception stopping NFC. Assuming application is terminating.");
                }
            }
        });
    }

    private void startNfc() {
        // Order: register the adapter-state receiver, build the filters once, restart the timeout,
        // then enable dispatch on the UI thread. Any failure there goes through callError, which
        // also closes the session.
        registerNfcStateReceiver();
        if (this.mPendingIntent == null) {
            IntentFilter intentFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            try {
                intentFilter.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                e.printStackTrace();
            }
            this.mIntentFilters.add(intentFilter);

            IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            this.mIntentFilters.add(filter);

            this.mTechLists.add(new String[]{Ndef.class.getName()});

            Intent intent = new Intent(activity, activity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.mPendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
        }
        // Removing the callback before posting leaves at most one pending timeout, and a restarted
        // scan gets the full 60 000 ms.
        mHandler.removeCallbacks(mCloseRunnable);
        mHandler.postDelayed(mCloseRunnable, 60_000);

        activity.runOnUiThread(() -> {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
            // Enabling dispatch on a finishing activity would fail, so that case is reported as
            // NFC unavailable.
            if (nfcAdapter == null || activity.isFinishing()) {
                callError(10001, "当前设备NFC不可用");
                return;
            }
            //检查NFC是否开启
            if (!nfcAdapter.isEnabled()) {
                callError(10001, "NFC功能未开启");
                return;
            }
            try {
                //让当前页面拦截NFC
                IntentFilter[] intentFiltersArray = this.mIntentFilters.toArray(new IntentFilter[this.mIntentFilters.size()]);
                String[][] techListsArray = this.mTechLists.toArray(new String[0][0]);
                if (intentFiltersArray.length > 0 || techListsArray.length > 0) {
                    nfcAdapter.enableForegroundDispatch(activity, mPendingIntent, intentFiltersArray, techListsArray);
                }
            } catch (Exception e) {
                Timber.e("Illegal State Exception starting NFC. Assuming application is terminating.");
                callError(10001, "当前设备NFC不可用");
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        closeNFC();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents that arrive while no session is active, and intents without a tag, are ignored.
        if (mCallback == null) {
            return;
        }
        cordova.getThreadPool().execute(() -> {
            String action = intent.getAction();
            Timber.d("action " + action);
            if(action == null) return;
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag == null) return;

            JSONObject res = new JSONObject();
            // NDEF payloads are read only for NDEF_DISCOVERED, or for TECH_DISCOVERED when the tag
            // lists Ndef. A TAG_DISCOVERED intent yields a result holding only "id".
            if(action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
                Ndef ndef = Ndef.get(tag);
                readNdef(ndef, res);
            }else if(action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
                String[] techList = tag.getTechList();
                for (String tech : techList) {
                    Timber.d(tech);
                    if(tech.equals(Ndef.class.getName())) {
                        Ndef ndef = Ndef.get(tag);
                        readNdef(ndef, res);
                    }
                }
            }
            try {
                // Example: tag id bytes {0x04, 0xA5} become "04A5".
                res.put("id", byteArrayToHexString(tag.getId()));
            } catch (JSONException e) {
                Timber.e(e);
            }
            //返回数据
            CallbackWrapper callbackWrapper = mCallback;
            if(callbackWrapper != null) {
                // One tag per session: the page receives RESULT_SCAN, and then RESULT_CLOSE from
                // closeNFC.
                callbackWrapper.keep(true).success(RESULT_SCAN, res);
                closeNFC();
            }
        });
    }

    private void readNdef(Ndef ndef, JSONObject res) {
        try {
            // The cached message is the one the system read at discovery, so no further I/O with
            // the tag happens here.
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();
            if (ndefMessage != null) {
                // Reusing an existing "payload" array lets repeated calls on the same result
                // append to one list.
                JSONArray result = res.optJSONArray("payload");
                if (result == null) {
                    result = new JSONArray();
                    res.put("payload", result);
                }
                final NdefRecord[] records = ndefMessage.getRecords();
                for (final NdefRecord record : records) {
                    // Only each record's payload bytes are returned; the record type and id are
                    // not.
                    final byte[] payload = record.getPayload();

                    // Base64.DEFAULT breaks long output into lines.
                    result.put(Base64.encodeToString(payload, Base64.DEFAULT));
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    private String byteArrayToHexString(byte[] inBytArr) {
        String[] hexCharArr = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        String result = "";
        for (int i = 0; i < inBytArr.length; i++) {
            // The mask turns the signed byte into 0..255. Example: byte -91 gives 165, whose high
            // nibble 10 maps to "A" and low nibble 5 to "5", giving "A5".
            int inVal = inBytArr[i] & 0xFF;
            result += hexCharArr[(inVal >> 4) & 0x0F];
            result += hexCharArr[(inVal >> 0) & 0x0F];
        }
        return result;
    }

    private void callError(int code, String message) {
        // Errors reach the page only while a session is open; with no session the error is dropped
        // and nothing is closed.
        CallbackWrapper callbackWrapper = mCallback;
        if (callbackWrapper != null) {
            callbackWrapper.keep(true).error(code, message);
            closeNFC();
        }
    }

    //超时关闭
    private Handler mHandler = new Handler();
    /**
     * Holding a single Runnable instance is what lets removeCallbacks in startNfc cancel the
     * previously posted timeout.
     */
    private Runnable mCloseRunnable = this::closeNFC;

    /**
     * Safe to call repeatedly from stop, timeout, scan and error paths, on the main thread or the
     * thread that read a tag: one call runs at a time, and each part checks and clears its own
     * field. The closing callback gets RESULT_CLOSE.
     */
    private synchronized void closeNFC() {
        // Every call passes through here, even when nothing is open: the callback part and the
        // receiver part are each guarded separately, so a second call finds both null and does
        // nothing.
        if(mCallback != null) {
            // stopNfc only hands the disable to the UI thread, so when called from another thread
            // the close reply can go out before dispatch is actually off.
            stopNfc();
            // Sent without keep(true), as the last reply of the session.
            mCallback.success(RESULT_CLOSE,"onclose");
            mCallback = null;
        }
        if (nfcStateReceiver != null) {
            activity.unregisterReceiver(nfcStateReceiver);
            nfcStateReceiver = null;
        }
    }
}
