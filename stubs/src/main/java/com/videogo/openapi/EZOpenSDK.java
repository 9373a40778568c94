/*
 * Stand-in for the EZVIZ open SDK's entry point and cloud (not served). The cloud is the JSON file
 * named by the system property "ezviz.devices" (default: ezviz_devices.json in the stubs module's
 * resources): the app key and access token it accepts, and its devices with serial, name,
 * encryption and verify code, pan-tilt/zoom/talk capabilities, cameras with their video levels and
 * record files by day ("daysAgo" counted from today). Its error codes: 10017 app key, 110002
 * access token, 120002 unknown device, 160000 pan-tilt or zoom not supported; the player adds
 * 400035/400036 for a missing/wrong verify code (the codes PlayerView checks) and 360010 for talk
 * not supported.
 */
package com.videogo.openapi;

import android.app.Application;

import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants.EZPTZAction;
import com.videogo.openapi.EZConstants.EZPTZCommand;
import com.videogo.openapi.EZConstants.EZTalkbackCapability;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceRecordFile;
import com.videogo.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EZOpenSDK {
    private static final String DEVICES_PROPERTY = "ezviz.devices";
    private static final String TAG = "EZOpenSDK";
    private static EZOpenSDK sInstance;

    private final String appKey;
    private final JSONObject cloud;
    private volatile String accessToken;

    private EZOpenSDK(String appKey, JSONObject cloud) {
        this.appKey = appKey;
        this.cloud = cloud;
    }

    /**
     * application is not used here; false comes only when the device file cannot be read or
     * parsed.
     */
    public static synchronized boolean initLib(Application application, String appKey) {
        try {
            sInstance = new EZOpenSDK(appKey, loadCloud());
            LogUtil.d(TAG, "initLib " + appKey);
            return true;
        } catch (IOException | JSONException e) {
            LogUtil.d(TAG, "device file unreadable: " + e);
            return false;
        }
    }

    public static synchronized EZOpenSDK getInstance() {
        return sInstance;
    }

    private static JSONObject loadCloud() throws IOException, JSONException {
        String path = System.getProperty(DEVICES_PROPERTY);
        InputStream in = path == null || path.isEmpty()
                ? EZOpenSDK.class.getClassLoader().getResourceAsStream("ezviz_devices.json")
                : new FileInputStream(path);
        if (in == null) {
            throw new IOException("ezviz_devices.json not found");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            in.close();
        }
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Checks the app key and token, then finds the device; each failure has its own code. */
    JSONObject device(String deviceSerial) throws BaseException {
        if (!cloud.optString("appKey").equals(appKey)) {
            throw new BaseException(10017, "appKey异常");
        }
        if (accessToken == null || !cloud.optString("accessToken").equals(accessToken)) {
            throw new BaseException(110002, "accessToken异常或过期");
        }
        JSONArray devices = cloud.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device.optString("serial").equals(deviceSerial)) {
                return device;
            }
        }
        throw new BaseException(120002, "设备不存在");
    }

    JSONObject camera(JSONObject device, int cameraNo) {
        JSONArray cameras = device.optJSONArray("cameras");
        for (int i = 0; cameras != null && i < cameras.length(); i++) {
            if (cameras.optJSONObject(i).optInt("no") == cameraNo) {
                return cameras.optJSONObject(i);
            }
        }
        return null;
    }

    public EZDeviceInfo getDeviceInfo(String deviceSerial) throws BaseException {
        JSONObject device = device(deviceSerial);
        List<EZCameraInfo> cameras = new ArrayList<>();
        JSONArray array = device.optJSONArray("cameras");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject camera = array.optJSONObject(i);
            List<Integer> levels = new ArrayList<>();
            JSONArray levelArray = camera.optJSONArray("levels");
            for (int j = 0; levelArray != null && j < levelArray.length(); j++) {
                levels.add(levelArray.optInt(j));
            }
            synchronized (camera) {
                cameras.add(new EZCameraInfo(camera.optInt("no"), camera.optInt("level"), levels));
            }
        }
        return new EZDeviceInfo(deviceSerial, device.optString("name"), device.optBoolean("encrypt") ? 1 : 0,
                device.optBoolean("ptz"), device.optBoolean("zoom"),
                EZTalkbackCapability.valueOf("EZTalkback" + device.optString("talk", "NoSupport")), cameras);
    }

    public EZPlayer createPlayer(String deviceSerial, int cameraNo) {
        return new EZPlayer(this, deviceSerial, cameraNo);
    }

    /** Sets the level the camera streams at from the next real play on; false if it lacks it. */
    public boolean setVideoLevel(String deviceSerial, int cameraNo, int videoLevel) throws BaseException {
        JSONObject camera = camera(device(deviceSerial), cameraNo);
        JSONArray levels = camera == null ? null : camera.optJSONArray("levels");
        for (int i = 0; levels != null && i < levels.length(); i++) {
            if (levels.optInt(i) == videoLevel) {
                synchronized (camera) {
                    try {
                        camera.put("level", videoLevel);
                    } catch (JSONException e) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * cameraNo is ignored here and in the device search, so every record the device file lists for
     * the span comes back.
     */
    public List<EZCloudRecordFile> searchRecordFileFromCloud(String deviceSerial, int cameraNo,
                                                             Calendar startTime, Calendar endTime) throws BaseException {
        List<EZCloudRecordFile> files = new ArrayList<>();
        for (Calendar[] span : records(deviceSerial, true, startTime, endTime)) {
            files.add(new EZCloudRecordFile(span[0], span[1]));
        }
        return files;
    }

    public List<EZDeviceRecordFile> searchRecordFileFromDevice(String deviceSerial, int cameraNo,
                                                               Calendar startTime, Calendar endTime) throws BaseException {
        List<EZDeviceRecordFile> files = new ArrayList<>();
        for (Calendar[] span : records(deviceSerial, false, startTime, endTime)) {
            files.add(new EZDeviceRecordFile(span[0], span[1]));
        }
        return files;
    }

    /** The device's records of one kind that start inside [startTime, endTime]. */
    private List<Calendar[]> records(String deviceSerial, boolean cloudRecords, Calendar startTime,
                                     Calendar endTime) throws BaseException {
        List<Calendar[]> spans = new ArrayList<>();
        JSONArray records = device(deviceSerial).optJSONArray("records");
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record.optBoolean("cloud") != cloudRecords) {
                continue;
            }
            Calendar start = time(record.optInt("daysAgo"), record.optString("start"));
            Calendar stop = time(record.optInt("daysAgo"), record.optString("stop"));
            if (!start.before(startTime) && !start.after(endTime)) {
                spans.add(new Calendar[]{start, stop});
            }
        }
        return spans;
    }

    private static Calendar time(int daysAgo, String hhmmss) {
        String[] parts = hhmmss.split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        calendar.set(Calendar.SECOND, Integer.parseInt(parts[2]));
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** Moves the device's pan-tilt head; a device without it (or without zoom) refuses. */
    public boolean controlPTZ(String deviceSerial, int cameraNo, EZPTZCommand command, EZPTZAction action,
                              int speed) throws BaseException {
        JSONObject device = device(deviceSerial);
        boolean zoom = command == EZPTZCommand.EZPTZCommandZoomIn || command == EZPTZCommand.EZPTZCommandZoomOut;
        if (!device.optBoolean("ptz") || (zoom && !device.optBoolean("zoom"))) {
            throw new BaseException(160000, "设备不支持云台控制");
        }
        // Only logged in this stub; the EZVIZ SDK sends the command to the device.
        LogUtil.d(TAG, "ptz " + deviceSerial + " " + command + " " + action + " speed " + speed);
        return true;
    }
}
