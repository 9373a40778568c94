/*
 * These tests drive the MEngineerKit plugin through Bridge against Robolectric's Bluetooth,
 * location and permission shadows. Each test calls a plugin action by name with JSON arguments. It
 * then plays the device side by hand: it fires LE scan callbacks, adds discoverable GATT services,
 * calls notifyConnection and pushes characteristic changes. Kept callbacks are collected as
 * Results whose message JSON carries a code and data. setUp clears the BLEHelper singleton and
 * turns GPS on, so each test starts from a fresh helper with location enabled. A custom GATT
 * shadow holds each operation until the test completes it, to check that operations run one at a
 * time.
 */
package com.zalrevio.plugin.engineerkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.zalrevio.Bridge;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MEngineerKitTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Granted or denied as one group; the scan path asks for all four together.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT};

    private Context app;

    @Before
    public void setUp() {
        // BLEHelper is a process-wide singleton: each test's app gets its own.
        ReflectionHelpers.setStaticField(BLEHelper.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        // GPS is on by default, because checksAndAddressErrors shows a search failing with code
        // 10002 once it is off.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static int code(Bridge.Result r) throws Exception {
        // Every Result message here is a JSON object with an integer "code".
        return new JSONObject(r.message).getInt("code");
    }

    /** Service FFE0 with a characteristic FFE1 of the given properties, which the GATT will discover. */
    private static BluetoothGattCharacteristic notifyCharacteristic(BluetoothGatt gatt, int properties) {
        // Written in full form on the Bluetooth base UUID; the short "FFE0" and "FFE1" in the
        // connect arguments must resolve to these.
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(
                UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                properties, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(value);
        // The service appears only when the plugin calls discoverServices, so this must come
        // before notifyConnection.
        shadowOf(gatt).addDiscoverableService(service);
        return value;
    }

    private static String data(Bridge.Result r) throws Exception {
        // Objects and arrays come back as their JSON text, for example "[1,255]", and strings come
        // back as they are.
        return new JSONObject(r.message).get("data").toString();
    }

    @Test
    public void searchConnectReadAndDisconnect() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Bridge bridge = Bridge.start();

        // scanPeriod 3000 ends the scan after 3 s of main-looper time, which idleFor advances
        // below.
        String search = bridge.exec("MEngineerKit", "searchDevice", "[{\"scanPeriod\":3000}]");
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Meter");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        // The same device is reported twice, yet the results hold one device entry: start, Meter,
        // finish.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        List<Bridge.Result> found = bridge.await(search, 10000);
        assertEquals(3, found.size());
        assertEquals("start", data(found.get(0)));
        assertEquals("{\"name\":\"Meter\",\"address\":\"" + ADDRESS + "\"}", data(found.get(1)));
        assertEquals("finish", data(found.get(2)));

        String connect = bridge.exec("MEngineerKit", "connectBLE", "[{\"address\":\"" + ADDRESS
                + "\",\"serviceUuid\":\"FFE0\",\"characterUuid\":\"FFE1\"}]");
        // The first GATT opened on the device is the one connectBLE created.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic value = notifyCharacteristic(gatt, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // The signed byte (byte) 0xFF is reported as 255, so data arrives as unsigned values:
        // [1,255].
        value.setValue(new byte[]{1, (byte) 0xFF});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, value);

        List<Bridge.Result> listed = bridge.call("MEngineerKit", "getConnectedDevices", "[]", 10000);
        assertEquals("[{\"name\":\"Meter\",\"address\":\"" + ADDRESS + "\"}]", listed.get(0).message);
        // Disconnecting ends the connect callback: it sends onDisconnect, then a final code 5
        // onClose with keep false.
        bridge.call("MEngineerKit", "disconnectDevice", "[\"" + ADDRESS + "\"]", 10000);

        List<Bridge.Result> r = bridge.await(connect, 10000);
        assertEquals(4, r.size());
        assertEquals("onConnect", data(r.get(0)));
        assertEquals(2, code(r.get(1)));
        assertEquals("[1,255]", data(r.get(1)));
        assertEquals("onDisconnect", data(r.get(2)));
        assertEquals("{\"code\":5,\"data\":\"onClose\"}", r.get(3).message);
        assertFalse(r.get(3).keep);
    }

    /** A late scan result, a ruler's status packet, and a new scan once Bluetooth went off. */
    @Test
    public void lateScanResultRulerStatusAndScanAfterPowerOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Bridge bridge = Bridge.start();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Ruler");

        // No scanPeriod is given, so this scan runs until stopSearchDevice.
        String search = bridge.exec("MEngineerKit", "searchDevice", "[]");
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(device, -40, new byte[0]);
        bridge.call("MEngineerKit", "stopSearchDevice", "[]", 2000);
        BluetoothDevice late = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(late).setName("Late");
        // A result arriving after the stop must add nothing; the three results are all there were
        // once stopping ended.
        scan.onLeScan(late, -40, new byte[0]);
        assertEquals(3, bridge.resultsOf(search).size());

        // Type 1 gives no service or characteristic UUIDs, yet data still arrives from the FFE1
        // characteristic set up below.
        String connect = bridge.exec("MEngineerKit", "connectBLE", "[{\"address\":\"" + ADDRESS + "\",\"type\":1}]");
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic value = notifyCharacteristic(gatt, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // The 0x2902 descriptor is the client characteristic configuration, which a subscription
        // writes to turn on notifications.
        value.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowOf(gatt).notifyConnection(ADDRESS);
        // "A;M1:12.5" splits after "A;" at the colon into mode M1 and value 12.5 (result 2), while
        // "AT+OK" yields the code 20002 result.
        for (String packet : new String[]{"AT+OK", "A;M1:12.5"}) {
            value.setValue(packet.getBytes());
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, value);
        }
        List<Bridge.Result> r = bridge.resultsOf(connect);
        assertEquals(20002, code(r.get(1)));
        assertEquals("{\"mode\":\"M1\",\"value\":\"12.5\"}", data(r.get(2)));

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Lets the main looper deliver the broadcast before the next search starts.
        bridge.pump(50);
        String again = bridge.exec("MEngineerKit", "searchDevice", "[]");
        // A new scan callback is registered after power-off, and the first device result again
        // sits at index 1, after start.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        assertEquals("{\"name\":\"Ruler\",\"address\":\"" + ADDRESS + "\"}",
                data(bridge.resultsOf(again).get(1)));
    }

    /** Android's GATT: an operation is refused while another is outstanding, which complete() ends. */
    @Implements(BluetoothGatt.class)
    public static class ShadowOneOperationGatt extends ShadowBluetoothGatt {
        /**
         * At most one held operation; start refuses a second one while this is set.
         */
        private Runnable outstanding;

        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
            // The read is held, not run; super runs only when the test calls complete().
            return start(() -> super.readCharacteristic(c));
        }

        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
            return start(() -> super.writeCharacteristic(c));
        }

        /** The value is sent as it is at the call. */
        @Implementation
        protected boolean writeDescriptor(BluetoothGattDescriptor d) {
            // Captures the bytes now and puts them back before the held write runs, so a later
            // setValue on the same descriptor cannot change what gets recorded.
            byte[] sent = d.getValue();
            return start(() -> {
                d.setValue(sent);
                super.writeDescriptor(d);
            });
        }

        private boolean start(Runnable operation) {
            // Refusal returns false, as the platform does, and does not queue, so the caller must
            // wait for the outstanding one to finish.
            if (outstanding != null) return false;
            outstanding = operation;
            return true;
        }

        boolean complete() {
            Runnable operation = outstanding;
            outstanding = null;
            // The field is cleared before the run, so anything the run triggers can start its own
            // operation at once.
            if (operation != null) operation.run();
            // Returns false when nothing was held, which ends the test's drain loops.
            return operation != null;
        }
    }

    /** Read, write and subscribe follow each other, also when a reconnect discovers the services again. */
    @Test
    @Config(shadows = ShadowOneOperationGatt.class)
    public void aNewDiscoveryEndsTheOldSubscriptionAndSubscribesAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Bridge bridge = Bridge.start();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Ruler");
        bridge.exec("MEngineerKit", "searchDevice", "[]");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        bridge.call("MEngineerKit", "stopSearchDevice", "[]", 2000);

        bridge.exec("MEngineerKit", "connectBLE", "[{\"address\":\"" + ADDRESS + "\",\"type\":1}]");
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The cast works only because @Config installs this shadow for BluetoothGatt.
        ShadowOneOperationGatt operations = (ShadowOneOperationGatt) shadowOf(gatt);
        BluetoothGattCharacteristic value = notifyCharacteristic(gatt, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        value.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        // The value is set before connecting, so the held read returns a parsable packet.
        value.setValue("A;M1:1.0".getBytes());
        shadowOf(gatt).notifyConnection(ADDRESS);
        while (operations.complete()) ;
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, operations.getLatestWrittenBytes());

        // A second discovery on the same GATT must repeat the sequence and end with the
        // subscription written again.
        gatt.discoverServices();
        while (operations.complete()) ;
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, operations.getLatestWrittenBytes());
    }

    @Test
    public void observerReportsPowerChanges() throws Exception {
        Bridge bridge = Bridge.start();
        String observer = bridge.exec("MEngineerKit", "registerBlueToothObserver", "[]");
        // Two state broadcasts in a row must come out as two results in the same order.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        bridge.pump(100);
        List<Bridge.Result> r = bridge.resultsOf(observer);
        assertEquals("onPoweredOff", data(r.get(0)));
        assertEquals("onPoweredOn", data(r.get(1)));
        // Resigning replies with a message of "null" instead of a JSON object.
        assertEquals("null", bridge.call("MEngineerKit", "resignBlueToothObserver", "[]", 10000).get(0).message);
    }

    @Test
    public void checksAndAddressErrors() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        Bridge bridge = Bridge.start();
        // Permissions are denied after start, so the search has to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        String search = bridge.exec("MEngineerKit", "searchDevice", "[]");
        bridge.pump(50);
        // The refusal is fed back under the request code the plugin actually used, as the system
        // would deliver it.
        int request = shadowOf(bridge.activity).getLastRequestedPermission().requestCode;
        int[] refused = new int[PERMISSIONS.length];
        java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        bridge.activity.onRequestPermissionsResult(request, PERMISSIONS, refused);
        assertEquals(1100, code(bridge.await(search, 10000).get(0)));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The address was never found by a scan in this test, so connectDevice fails with ok false
        // and code 20001.
        Bridge.Result unknown = bridge.call("MEngineerKit", "connectDevice", "[{\"address\":\"" + ADDRESS
                + "\",\"serviceUuid\":\"FFE0\",\"characterUuid\":\"FFE1\"}]", 2000).get(0);
        assertFalse(unknown.ok);
        assertEquals(20001, code(unknown));

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(10002, code(bridge.call("MEngineerKit", "searchDevice", "[]", 10000).get(0)));

        // Clearing the singleton makes the next call build a new helper, which then sees Bluetooth
        // reported as unsupported.
        ReflectionHelpers.setStaticField(BLEHelper.class, "instance", null);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(10001, code(bridge.call("MEngineerKit", "getConnectedDevices", "[]", 10000).get(0)));
    }
}
