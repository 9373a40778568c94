/*
 * Routes Cordova actions from JavaScript to the BLEHelper singleton. The two observer actions run
 * with no checks; every other action first needs checkoutBLE to pass, and scanning or connecting
 * also waits for runtime permissions before it runs. Arguments come from the first element of the
 * data array, with defaults for missing fields. On destroy, all devices are disconnected and the
 * state receiver is unregistered.
 */
package com.zalrevio.plugin.engineerkit;

import android.Manifest;
import android.os.Build;
import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.PermissionRequester;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class MEngineerKit extends BaseCordovaPlugin {

    /**
     * Returns false only for an unknown action after checkoutBLE passes; when a check fails it
     * returns true, since the error was already sent to the callback.
     */
    @Override
    public boolean onExecute(final String action, JSONArray data, CallbackWrapper callback) {
        if ("registerBlueToothObserver".equals(action)) {
            registerBlueToothObserver(callback);
        } else if ("resignBlueToothObserver".equals(action)) {
            resignBlueToothObserver(callback);
        } else if (BLEHelper.getInstance().checkoutBLE(callback)) {
            if ("searchDevice".equals(action) || "connectDevice".equals(action) || "connectBLE".equals(action)) {
                request(action, data, callback);
            } else if ("stopSearchDevice".equals(action)) {
                stopSearchDevice(callback);
            } else if ("disconnectDevice".equals(action)) {
                disconnectDevice(data, callback);
            } else if ("getConnectedDevices".equals(action)) {
                getConnectedDevices(callback);
            } else {
                return false;
            }
        }
        return true;
    }

    private void request(String actionStr, JSONArray data, CallbackWrapper callbackContext) {
        // The action runs only from granted(), so search and connect never start without the
        // requested permissions.
        requestPermission(callbackContext, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                switch (actionStr) {
                    case "searchDevice":
                        searchDevice(data, callbackContext);
                        break;
                    case "connectDevice":
                    case "connectBLE":
                        connectDevice(data, callbackContext);
                        break;
                }
            }
        }, getPermissionArr());
    }

    private String[] getPermissionArr() {
        // From API 31 the scan and connect permissions are requested too, so the array holds 4
        // entries instead of 2.
        int length = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 4 : 2;//API 31
        String[] permissionArray = new String[length];
        permissionArray[0] = Manifest.permission.ACCESS_COARSE_LOCATION;
        permissionArray[1] = Manifest.permission.ACCESS_FINE_LOCATION;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionArray[2] = Manifest.permission.BLUETOOTH_SCAN;
            permissionArray[3] = Manifest.permission.BLUETOOTH_CONNECT;
        }

        return permissionArray;
    }

    private void searchDevice(JSONArray data, CallbackWrapper callback) {
        // A missing object or missing key keeps the 10000 ms default.
        int scanPeriod = 10000;
        try {
            JSONObject object = data.optJSONObject(0);
            if (object != null)
                scanPeriod = object.optInt("scanPeriod", 10000);
        } catch (Exception e) {
            Timber.e(e);
        }
        BLEHelper.getInstance().startScan(callback, scanPeriod);
    }

    private void stopSearchDevice(CallbackWrapper callback) {
        BLEHelper.getInstance().stopScan();
        callback.success();
    }

    private void connectDevice(JSONArray data, CallbackWrapper callback) {
        final JSONObject object = data.optJSONObject(0);
        // The null fallback makes a missing address fail the empty check below instead of becoming
        // a non-null string.
        final String address = object == null ? null : object.optString("address", null);
        if (TextUtils.isEmpty(address)) {
            callback.error(20001, "当前设备address为空");
            return;
        }

        // A timeout of 0 or less schedules no connect timeout in BLEGattCallback.
        final int timeout = object.optInt("timeout", 10000);
        // Only TYPE_COMMON reads UUIDs from the request; other types leave them null and
        // BLEGattCallback uses its fixed UUIDs.
        int deviceType = object.optInt("type", BLEHelper.TYPE_COMMON);
        String serviceUuid = null, characterUuid = null, dataUuid = null;
        if (deviceType == BLEHelper.TYPE_COMMON) {
            serviceUuid = object.optString("serviceUuid");
            characterUuid = object.optString("characterUuid");
            // dataUuid may be empty; then no notification descriptor is written, only the local
            // notification flag changes.
            dataUuid = object.optString("dataUuid");

            if (TextUtils.isEmpty(serviceUuid) || TextUtils.isEmpty(characterUuid)) {
                callback.error(20001, "serviceUuid和characterUuid不能为空");
                return;
            }
        }
        BLEHelper.getInstance().connectDevice(deviceType, timeout, address, callback, serviceUuid, characterUuid, dataUuid);
    }

    private void disconnectDevice(JSONArray data, CallbackWrapper callback) {
        // optString returns an empty string when no address is given, which makes BLEHelper
        // disconnect every device.
        final String address = data.optString(0);
        BLEHelper.getInstance().disconnectDevice(address, false);
        // Success is reported whether or not that address had a connection.
        callback.success();
    }

    private void getConnectedDevices(CallbackWrapper callback) {
        BLEHelper.getInstance().getConnectedDevices(callback);
    }

    private void registerBlueToothObserver(CallbackWrapper callback) {
        BLEHelper.getInstance().registerBlueToothStateReceiver(callback);
    }

    private void resignBlueToothObserver(CallbackWrapper callback) {
        BLEHelper.getInstance().unregisterBlueToothStateReceiver(callback);
    }

    @Override
    public void onDestroy() {
        // A null address closes every connection.
        BLEHelper.getInstance().disconnectDevice(null, false);
        BLEHelper.getInstance().destroyBlueToothStateReceiver();
    }
}
