package com.zalrevio.plugin.engineerkit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.text.TextUtils;

import com.zalrevio.core.base.CallbackWrapper;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Per-device GATT callback. It turns the configured UUIDs into full UUIDs by device type and
 * forwards events to the script callback: 1 connected, 2 data, 3 disconnected, 5 closed, and error
 * 20001 on connect timeout.
 */
public class BLEGattCallback extends BluetoothGattCallback {

    /**
     * Last newState seen in onConnectionStateChange. The timeout runnable and
     * BLEHelper.getConnectedDevices read it.
     */
    public int mState;
    private final int mType;
    /**
     * new Handler() binds to the Looper of the constructing thread, so construction needs a thread
     * with a Looper.
     */
    private final Handler mHandler = new Handler();
    /**
     * Connect timeout. If the state is still not connected when this fires, the helper drops the
     * device with timeout=true, which reports error 20001. It reads mGatt, so setGatt must have
     * run before the timeout elapses.
     */
    private final Runnable mConnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mState != BluetoothProfile.STATE_CONNECTED) {
                BLEHelper.getInstance().disconnectDevice(mGatt.getDevice().getAddress(), true);
            }
        }
    };
    private CallbackWrapper mCallback;
    private BluetoothGatt mGatt;
    private String mServiceUuid;
    private UUID mCharacterUuid;
    private UUID mDataUuid;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * A hammer reading arrives over several notifications. Chunks collect here until 14 ';'
     * separators are counted. After 1 s without data the buffer and count reset. The reset runs
     * on the handler thread and updateData on the binder thread, both holding this object's lock.
     */
    private final StringBuffer mHammerDataBuffer = new StringBuffer();
    private int mHammerDataFlagCount = 0;
    private final Runnable mResetHammerDataRunnable = () -> {
        synchronized (this) {
            mHammerDataBuffer.delete(0, mHammerDataBuffer.length());
            mHammerDataFlagCount = 0;
        }
    };

    private final Runnable connectRunnable;

    /**
     * The UUID arguments are used only for TYPE_COMMON, where they are 16-bit short forms on the
     * Bluetooth base UUID: "FFE0" becomes "0000ffe0-0000-1000-8000-00805f9b34fb". The service UUID
     * stays a string and is compared with UUID.toString(), which is lowercase, hence
     * toLowerCase(). Any type not listed leaves mServiceUuid and mCharacterUuid null.
     */
    public BLEGattCallback(CallbackWrapper callback, int deviceType, int timeout, String serviceUuid, String characterUuid, String dataUuid, Runnable connectRunnable) {
        mCallback = callback;
        mType = deviceType;
        switch (deviceType) {
            case BLEHelper.TYPE_COMMON:
                mServiceUuid = "0000" + serviceUuid.toLowerCase() + "-0000-1000-8000-00805f9b34fb";
                mCharacterUuid = UUID.fromString("0000" + characterUuid.toLowerCase() + "-0000-1000-8000-00805f9b34fb");
                if (!TextUtils.isEmpty(dataUuid)) {
                    mDataUuid = UUID.fromString("0000" + dataUuid.toLowerCase() + "-0000-1000-8000-00805f9b34fb");
                }
                break;
            case BLEHelper.TYPE_RANGING:
                mDataUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                mServiceUuid = "0000ffb0-0000-1000-8000-00805f9b34fb";
                mCharacterUuid = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
                break;
            case BLEHelper.TYPE_RULER:
            case BLEHelper.TYPE_THICKNESS:
            case BLEHelper.TYPE_HAMMER:
            case BLEHelper.TYPE_HAMMER_LR:
                mDataUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                mServiceUuid = "0000ffe0-0000-1000-8000-00805f9b34fb";
                mCharacterUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
                break;
        }
        // A timeout of zero or less means no connect timeout at all.
        if (timeout > 0) {
            mHandler.postDelayed(mConnectTimeoutRunnable, timeout);
        }
        this.connectRunnable = connectRunnable;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.mGatt = gatt;
    }

    /**
     * mState is updated before the destroyed check, so it stays current even after
     * disconnectDevice cleared mCallback. When mCallback is null, any new connection is dropped.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        mState = newState;
        if (mCallback == null) {
            // 已经执行destroy方法。
            gatt.disconnect();
            return;
        }

        // discoverServices only starts discovery; the result comes in onServicesDiscovered. The
        // timeout is cancelled here, so a later drop reports code 3, not a timeout.
        // connectRunnable marks the address as connected in BLEHelper.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            boolean start = gatt.discoverServices();
            Timber.d("Connected to GATT server." + start);
            callback(1, "onConnect");
            mHandler.removeCallbacks(mConnectTimeoutRunnable);
            if (this.connectRunnable != null) {
                connectRunnable.run();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Timber.d("Disconnected to GATT server.");
            callback(3, "onDisconnect");
        }
    }

    /**
     * Only the service whose UUID string equals mServiceUuid is used, and only if it has the
     * configured characteristic. That characteristic is read, written and then subscribed, in that
     * order, by its properties. GATT runs one operation at a time, so a step that waits for a
     * started read or write follows in onCharacteristicRead or onCharacteristicWrite. A new
     * subscription replaces the one in mNotifyCharacteristic; when ending the old one writes its
     * descriptor, the whole sequence follows in onDescriptorWrite.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Timber.e("onServicesDiscovered sucess");
            List<BluetoothGattService> gattServices = gatt.getServices();
            for (BluetoothGattService gattService : gattServices) {
                //尤其注意这里的UUID要设置成硬件提供的有效UUID，以读服务为例
                if (mServiceUuid.equals(gattService.getUuid().toString())) {
                    BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(mCharacterUuid);
                    if (characteristic == null) continue;
                    int charaProp = characteristic.getProperties();
                    boolean pending = false;
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                        // 如果有读写属性，优先读
                        // 先停掉上一个characteristic的通知读取
                        if (mNotifyCharacteristic != null) {
                            boolean unsubscribing = setCharacteristicNotification(mNotifyCharacteristic, gatt, false);
                            mNotifyCharacteristic = null;
                            // The read, write and subscription wait for it, in onDescriptorWrite.
                            if (unsubscribing) return;
                        }
                        pending = gatt.readCharacteristic(characteristic);
                    }

                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 && !pending) {
                        // 接着读写
                        if (mNotifyCharacteristic != null) {
                            boolean unsubscribing = setCharacteristicNotification(mNotifyCharacteristic, gatt, false);
                            mNotifyCharacteristic = null;
                            // The read, write and subscription wait for it, in onDescriptorWrite.
                            if (unsubscribing) return;
                        }
                        pending = gatt.writeCharacteristic(characteristic);
                    }

                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        mNotifyCharacteristic = characteristic;
                        if (!pending) setCharacteristicNotification(characteristic, gatt, true);
                    }

                }
            }
        } else {
            Timber.e("onServicesDiscovered %d", status);
        }
    }

    /**
     * The descriptor write happens only for the configured characteristic and only when mDataUuid
     * is set and the characteristic has that descriptor. For TYPE_COMMON without a dataUuid, only
     * the local notification flag changes. Returns whether a descriptor write started.
     */
    private boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt, boolean enable) {
        gatt.setCharacteristicNotification(characteristic, enable);
        if (mDataUuid != null && mCharacterUuid.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(mDataUuid);
            if (descriptor == null) return false;
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        }
        return false;
    }

    /**
     * Once the unsubscribe of a new discovery is written, the services are gone through again.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        }
    }

    /**
     * The write that waited for the read starts here; the subscription follows that write, or the
     * read if no write starts.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            updateData(characteristic);
        }
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                && gatt.writeCharacteristic(characteristic)) return;
        onCharacteristicWrite(gatt, characteristic, status);
    }

    /**
     * The subscription that waited for the read or write of the configured characteristic.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                && mCharacterUuid.equals(characteristic.getUuid())) {
            mNotifyCharacteristic = characteristic;
            setCharacteristicNotification(characteristic, gatt, true);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        updateData(characteristic);
    }


    /**
     * Decodes one value according to mType. A null or empty value is ignored. The hex string is
     * only used for logging.
     */
    private synchronized void updateData(BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {

            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));

            String resultString = new String(data);
            boolean isDataUuid = mCharacterUuid.equals(characteristic.getUuid());
            if (isDataUuid) {
                Timber.e("is dataUuid " + resultString + "\n" + stringBuilder.toString());
            } else {
                Timber.e("not dataUuid " + resultString + "\n" + stringBuilder.toString());
            }

            JSONObject resultObject = new JSONObject();
            switch (mType) {
                // Bytes are sent unsigned, e.g. byte -1 becomes 255.
                case BLEHelper.TYPE_COMMON:
                    JSONArray array = new JSONArray();
                    for (byte aData : data)
                        array.put(aData & 0xff);
                    callback(2, array);
                    break;
                case BLEHelper.TYPE_RANGING:
                    try {
                        resultObject.put("distance", resultString);
                        callback(2, resultObject);
                    } catch (JSONException e) {
                        callError(20002, e.getMessage());
                    }
                    break;
                // Only values of the configured characteristic are used. The text part after the
                // first ';' is split on ':', e.g. "A;M1:12.5" gives mode "M1" and value "12.5".
                case BLEHelper.TYPE_RULER:
                    if (!isDataUuid) return;
                    try {
                        String[] kv = resultString.split(";")[1].split(":");
                        resultObject.put("mode", kv[0]);
                        resultObject.put("value", kv[1]);
                        callback(2, resultObject);
                    } catch (JSONException | ArrayIndexOutOfBoundsException e) {
                        callError(20002, e.getMessage());
                    }
                    break;
                // Little-endian 16-bit value, byte 1 low and byte 2 high. Bytes 0x10 and 0x02 give
                // 2*256+16 = 528. At least 4 bytes are required.
                case BLEHelper.TYPE_THICKNESS:
                    if (data.length > 3) {
                        int top = data[2] & 0xff;
                        int low = data[1] & 0xff;
                        callback(2, top * 256 + low);
                    }
                    break;
                // The reading is the first byte, unsigned.
                case BLEHelper.TYPE_HAMMER_LR:
                    callback(2, data[0] & 0xff);
                    break;
                // Count the ';' separators in this chunk. A chunk with separators starts or
                // extends collection. A chunk without separators is appended only once collection
                // has started. Each appended chunk pushes the 1 s reset further out.
                case BLEHelper.TYPE_HAMMER:
                    int count = 0;
                    Matcher m = Pattern.compile(";").matcher(resultString);
                    while (m.find()) {
                        count++;
                    }

                    // AT+UNIT?
                    // AT+MODE?
                    // ;1.1
                    // ;1.1
                    // ;1.1
                    // ;0.1
                    // ;1.1
                    // ;1.1
                    // ;0.1
                    // ;0.0
                    // ;0.0
                    // ;0.0
                    // ;0.0
                    // ;0.0
                    // ;
                    if (count > 0) {
                        mHammerDataBuffer.append(resultString);
                        mHammerDataFlagCount += count;
                        mHandler.removeCallbacks(mResetHammerDataRunnable);
                        mHandler.postDelayed(mResetHammerDataRunnable, 1000L);
                    } else if (mHammerDataFlagCount > 0) {
                        mHammerDataBuffer.append(resultString);
                        mHandler.removeCallbacks(mResetHammerDataRunnable);
                        mHandler.postDelayed(mResetHammerDataRunnable, 1000L);
                    }
                    // 14 separators complete a reading; a chunk that carries the count past 14
                    // completes it too. It is emitted only if this chunk ends in a non-dot, '.',
                    // and a digit, as in ";0.0". Buffer and count reset either way.
                    if (mHammerDataFlagCount >= 14) {
                        m = Pattern.compile("[^.]\\.\\d$").matcher(resultString);
                        if (m.find()) {
                            callback(2, mHammerDataBuffer);
                        }
                        mHandler.removeCallbacks(mResetHammerDataRunnable);
                        mResetHammerDataRunnable.run();
                    }
                    break;
            }
        }
    }

    /**
     * No-op once disconnectDevice has cleared mCallback.
     */
    private void callback(int code, Object msg) {
        if (mCallback != null)
            mCallback.keep(true).success(code, msg);
    }

    /**
     * Delivered through success with the error code, e.g. 20002.
     */
    private void callError(int code, String message) {
        if (mCallback != null)
            mCallback.keep(true).success(code, message);
    }

    /**
     * Closes the connection and sends one final event: error 20001 on timeout, else code 5.
     * Clearing mCallback mutes later GATT events. Removing all handler tasks cancels both the
     * connect timeout and the hammer reset.
     */
    public void disconnectDevice(boolean timeout) {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        if (mCallback != null) {
            if (timeout) {
                mCallback.error(20001, "连接超时");
            } else {
                mCallback.success(5, "onClose");
            }
            mCallback = null;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns null once the device has been disconnected.
     */
    public String getName() {
        if (mGatt != null) {
            return mGatt.getDevice().getName();
        }

        return null;
    }
}
