/*
 * Keeps one process-wide helper that scans for BLE devices, tracks which addresses were found and
 * which are connected, and owns one BLEGattCallback per address being connected. startScan seeds
 * mDevices with the connected addresses so they are not reported again, then starts the LE scan
 * and schedules stopScan after the given period. connectDevice accepts only addresses in mDevices,
 * so a device must be scanned first (or already connected); once the GATT reports connected, its
 * runnable adds the address to mConnectedDevices. disconnectDevice closes one or all callbacks,
 * and a receiver registered in the constructor reports adapter power changes and forgets all
 * addresses on power off.
 */
package com.zalrevio.plugin.engineerkit;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;
import android.text.TextUtils;

import com.zalrevio.core.APPContext;
import com.zalrevio.core.base.CallbackWrapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

@SuppressWarnings("deprecation")
public class BLEHelper {
    /**
     * These type codes pick which UUID set and which parsing BLEGattCallback uses; only
     * TYPE_COMMON takes UUIDs from the caller.
     */
    public static final int TYPE_COMMON = -1;
    public static final int TYPE_RANGING = 0;
    public static final int TYPE_RULER = 1;
    public static final int TYPE_HAMMER = 2;
    public static final int TYPE_THICKNESS = 3;
    public static final int TYPE_HAMMER_LR = 4;

    /**
     * Created lazily by getInstance and kept for the process lifetime, along with its Handler and
     * registered receiver.
     */
    @SuppressLint("StaticFieldLeak") private static BLEHelper instance;

    /**
     * Addresses reported in the current scan, plus connected ones; connectDevice rejects any
     * address not in it. Cleared by startScan and on power off.
     */
    private final Set<String> mDevices = Collections.synchronizedSet(new HashSet<>());
    /**
     * Filled by the connect runnable when a GATT reports connected, so it can lag behind
     * mCallbacks while a connection is pending.
     */
    private final Set<String> mConnectedDevices = Collections.synchronizedSet(new HashSet<>());
    /**
     * Keyed by address; an entry means a connect was started, not that it succeeded, and it makes
     * a second connect to the same address fail until disconnectDevice removes it.
     */
    final HashMap<String, BLEGattCallback> mCallbacks = new HashMap<>();
    /**
     * A no-argument Handler binds to the looper of the thread that first calls getInstance, so the
     * scan timeout runs there.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mStopScanRunnable = this::stopScan;
    /**
     * Devices without a name are skipped. Each address is reported once per scan, as code 2 with
     * name and address. A result that arrives after stopScan has cleared the scan callback is
     * dropped.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String resultName = device.getName();
            String resultAddress = device.getAddress();
            if (TextUtils.isEmpty(resultName)) {
                return;
            }
            if (mDevices.contains(resultAddress)) {
                Timber.d("has address %s", resultAddress);
                return;
            }
            mDevices.add(resultAddress);
            JSONObject resultObject = new JSONObject();
            try {
                resultObject.put("name", resultName);
                resultObject.put("address", resultAddress);
                // Copied to a local so that a stopScan on another thread nulling the field between
                // the check and the call cannot cause a null dereference.
                CallbackWrapper scanCallback = mScanCallback;
                if (scanCallback != null) scanCallback.keep(true).success(2, resultObject);
                Timber.e("search ret = %s", resultObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Null when the phone has no Bluetooth adapter; checkoutBLE reports that case before any scan
     * or connect.
     */
    private final BluetoothAdapter mBluetoothAdapter;
    private BluetoothMonitorReceiver mBluetoothMonitorReceiver;
    /**
     * Volatile because scan results read it on a Bluetooth thread while startScan and stopScan set
     * it on the caller's thread.
     */
    private volatile CallbackWrapper mScanCallback;

    private BLEHelper() {
        BluetoothManager mBluetoothManager = (BluetoothManager) APPContext.get().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mBluetoothMonitorReceiver = new BluetoothMonitorReceiver();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        APPContext.get().registerReceiver(mBluetoothMonitorReceiver, filter);
    }

    public static BLEHelper getInstance() {
        if (instance == null) {
            synchronized (BLEHelper.class) {
                if (instance == null) {
                    instance = new BLEHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Checks run in order (adapter exists, Bluetooth on, GPS provider on); the first that fails
     * reports its error and returns false. enable() only starts turning Bluetooth on, so true can
     * come back while the adapter is still off.
     */
    public boolean checkoutBLE(CallbackWrapper callback) {

        if (mBluetoothAdapter == null) {
            callback.error(10001, "手机不支持BLE，无法使用设备");
            return false;
        }

        if (!mBluetoothAdapter.isEnabled() && !mBluetoothAdapter.enable()) {
            callback.error(10001, "手机蓝牙未开启，无法使用设备");
            return false;
        }

        LocationManager locationManager = (LocationManager) APPContext.get().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts; a phone with just network location fails with 10002.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            callback.error(10002, "手机GPS未开启，无法使用设备");
            return false;
        }

        return true;
    }

    public void startScan(CallbackWrapper callback, int scanPeriod) {
        // Ends any earlier scan first, so its callback receives code 3 before the new callback
        // replaces it.
        stopScan();

        mScanCallback = callback;
        mDevices.clear();
        // 把已连接的设备保护起来
        mDevices.addAll(mConnectedDevices);
        mBluetoothAdapter.startLeScan(mLeScanCallback);

        // Drops an earlier scan's pending timer so it cannot end this scan early; e.g. scanPeriod
        // 10000 stops this scan after 10 s.
        mHandler.removeCallbacks(mStopScanRunnable);
        mHandler.postDelayed(mStopScanRunnable, scanPeriod); // scanPeriod毫秒后停止搜索.
        mScanCallback.keep(true).success(1, "start");
    }

    /**
     * The null check makes repeated calls do nothing; only a running scan is stopped and sent code
     * 3.
     */
    public void stopScan() {
        if (mScanCallback != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanCallback.success(3, "finish");
            mScanCallback = null;
        }
    }

    public void connectDevice(int type, int timeout, String address, CallbackWrapper callback, String serviceUuid, String characterUuid, String dataUuid) {
        if (!mDevices.contains(address)) {
            callback.error(20001, "设备address不存在！");
            return;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            callback.error(20001, "设备address不存在！");
            return;
        }

        BLEGattCallback gattCallback = mCallbacks.get(address);
        if (gattCallback == null) {
            // The runnable runs from onConnectionStateChange on STATE_CONNECTED, which is when the
            // address counts as connected.
            gattCallback = new BLEGattCallback(callback, type, timeout, serviceUuid, characterUuid, dataUuid, () -> mConnectedDevices.add(address));

            // 直接回调 onConnectionStateChange
            BluetoothGatt gatt = device.connectGatt(APPContext.get(), true, gattCallback);
            // The gatt must be set before the timeout fires, since the timeout runnable reads the
            // device address from it.
            gattCallback.setGatt(gatt);

            mCallbacks.put(address, gattCallback);
        } else {
            callback.error(20001, "请勿重复发起设备连接！");
        }


    }

    /**
     * A null or empty address tears down every connection; otherwise only that address. Each
     * callback closes its GATT and reports code 5, or error 20001 when timeout is true.
     */
    public void disconnectDevice(String address, boolean timeout) {
        if (TextUtils.isEmpty(address)) {
            for (Map.Entry<String, BLEGattCallback> entry : mCallbacks.entrySet()) {
                entry.getValue().disconnectDevice(timeout);
            }
            mCallbacks.clear();
            mConnectedDevices.clear();
        } else {
            // Removed from the map first, so a later connectDevice to this address is allowed
            // again.
            final BLEGattCallback gattCallback = mCallbacks.remove(address);
            if (gattCallback != null) gattCallback.disconnectDevice(timeout);
            mConnectedDevices.remove(address);
        }
    }

    /**
     * Lists only callbacks whose last reported state is connected; callbacks still connecting are
     * left out.
     */
    public void getConnectedDevices(CallbackWrapper callback) {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, BLEGattCallback> entry : mCallbacks.entrySet()) {
            BLEGattCallback value = entry.getValue();
            if (value.mState == BluetoothProfile.STATE_CONNECTED) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("name", value.getName());
                    object.put("address", entry.getKey());
                    array.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        callback.success(array);
    }

    /**
     * The receiver holds one callback; registering again replaces the previous one.
     */
    public void registerBlueToothStateReceiver(CallbackWrapper callback) {
        if (mBluetoothMonitorReceiver != null) {
            mBluetoothMonitorReceiver.setCallback(callback);
        }
    }

    /**
     * Clears only the callback; the receiver stays registered. If the receiver was already
     * destroyed, the caller gets no reply.
     */
    public void unregisterBlueToothStateReceiver(CallbackWrapper callback) {
        if (mBluetoothMonitorReceiver != null) {
            mBluetoothMonitorReceiver.setCallback(null);
            callback.success();
        }
    }

    /**
     * After this, register and unregister do nothing, because the receiver field stays null.
     */
    public void destroyBlueToothStateReceiver() {
        if (mBluetoothMonitorReceiver != null) {
            APPContext.get().unregisterReceiver(mBluetoothMonitorReceiver);
            mBluetoothMonitorReceiver = null;
        }
    }

    private class BluetoothMonitorReceiver extends BroadcastReceiver {
        private CallbackWrapper callback;

        void setCallback(CallbackWrapper callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The default 0 matches no case below, so such an intent is ignored.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (blueState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (callback != null) {
                            callback.keep(true).success(1, "onPoweredOn");
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    // Forgets scanned and connected addresses and per-device callbacks, so devices
                    // must be scanned and connected again.
                    case BluetoothAdapter.STATE_OFF:
                        mDevices.clear();
                        mCallbacks.clear();
                        mConnectedDevices.clear();
                        if (callback != null) {
                            callback.keep(true).success(2, "onPoweredOff");
                        }
                        break;
                }
            }
        }
    }
}
