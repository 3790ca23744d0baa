/*
 * Scans for nearby devices whose WiFi SSID or Bluetooth name starts with para.ssidKey and returns
 * them to the page as JSON text. run first makes sure location permission (and on Android 12 and
 * above Bluetooth scan and connect) is granted, blocking on monitor until Cordova's permission
 * callback or 60 seconds, so it belongs on a worker thread. It then starts Bluetooth discovery,
 * runs the WiFi scan through WifiUtils and stops discovery, so Bluetooth results are collected
 * only while the WiFi scan runs. buildList merges both lists by name, stores the matched Bluetooth
 * devices under "bleDevice" and marks each entry with the current SSID.
 */
package com.privilin.xp.device;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.util.Log;

import com.privilin.xp.util.ResultJSON;
import com.privilin.xp.util.WifiUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描 WiFi 和 BLE，列出名称以 ssidKey 开头的设备；BLE 设备存入 "bleDevice" 供配网使用
 */
public class ListSsidTask extends DeviceTask {
    private static final String TAG = "ListSsidTask";
    /**
     * Passed to Cordova with the request; the permission callback below does not check it.
     */
    private static final int LOCATION_REQUEST_CODE = 0x479;
    /**
     * From Android 12, Bluetooth scanning and connecting are runtime permissions as well.
     */
    private static final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    private final CordovaInterface cordova;
    private final Activity context;
    private final JSONObject para;
    private final CallbackContext callbackContext;

    private final Object monitor = new Object();
    /**
     * Guarded by monitor; tells a real answer apart from the 60-second wait simply running out.
     */
    private boolean permissionAnswered = false;
    /**
     * Guarded by its own lock because the receiver adds devices on the main thread while run reads
     * them on the task thread.
     */
    private final List<BluetoothDevice> bleDevices = new ArrayList<>();

    private ListSsidTask(CordovaInterface cordova, JSONObject para, CallbackContext callbackContext) {
        super();
        this.cordova = cordova;
        this.context = cordova.getActivity();
        this.para = para;
        this.callbackContext = callbackContext;
    }

    public static synchronized DeviceTask getInstance(CordovaInterface cordova, JSONObject para, CallbackContext callbackContext) {
        if (instance != null) {
            instance.taskQuit();
            instance = null;
        }
        instance = new ListSsidTask(cordova, para, callbackContext);
        return instance;
    }

    @Override
    public void run() {
        try {
            // false when location is denied or no answer comes within 60 seconds.
            if (!requestPermission()) {
                callbackContext.error(ResultJSON.result(-2, "未授予定位权限"));
                return;
            }
            // A missing ssidKey throws JSONException, which the catch below reports as -1.
            String ssidKey = para.getString("ssidKey");
            BluetoothAdapter adapter = startBleScan();
            // Bluetooth discovery runs only for as long as this WiFi scan call takes.
            List<ScanResult> wifiList = WifiUtils.getInstance(context).getWifiList();
            stopBleScan(adapter);
            // The array is sent as a string, so the page receives JSON text rather than an array
            // value.
            callbackContext.success(buildList(ssidKey, wifiList).toString());
        } catch (Exception e) {
            Log.e(TAG, "run: ", e);
            callbackContext.error(ResultJSON.result(-1, e.getMessage()));
        } finally {
            taskDone();
        }
    }

    /**
     * 没有定位权限（Android 12 起还有蓝牙扫描、连接权限）时通过 Cordova 请求，最多等 60 秒；定位权限是必需的
     */
    private boolean requestPermission() {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (!cordova.hasPermission(permission)) {
                missing.add(permission);
            }
        }
        // Everything already granted: no dialog is shown.
        if (missing.isEmpty()) {
            return true;
        }
        // The lock is held while requesting, so a fast callback blocks on synchronized until wait
        // releases the lock and cannot notify before the wait has begun.
        synchronized (monitor) {
            cordova.requestPermissions(new CordovaPlugin() {
                @Override
                public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                    synchronized (monitor) {
                        permissionAnswered = true;
                        monitor.notify();
                    }
                }
            }, LOCATION_REQUEST_CODE, missing.toArray(new String[0]));
            try {
                // Returns early on notify, on the 60-second timeout or on interruption by
                // taskQuit; only the notify sets permissionAnswered.
                monitor.wait(60 * 1000);
            } catch (InterruptedException ignore) {
            }
            // Only location decides the result; if the Bluetooth permissions are denied,
            // startBleScan just skips Bluetooth.
            return permissionAnswered && cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            synchronized (bleDevices) {
                for (BluetoothDevice d : bleDevices) {
                    // Deduplicated by hardware address, because ACTION_FOUND can arrive several
                    // times for the same device.
                    if (d.getAddress().equals(device.getAddress())) {
                        return;
                    }
                }
                bleDevices.add(device);
            }
        }
    };

    private BluetoothAdapter startBleScan() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Returning null skips Bluetooth, and stopBleScan then does nothing, so the receiver is
        // unregistered only when it was registered here.
        if (adapter == null || !adapter.isEnabled()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !cordova.hasPermission(Manifest.permission.BLUETOOTH_SCAN))) {
            return null;
        }
        context.registerReceiver(bleReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        adapter.startDiscovery();
        return adapter;
    }

    private void stopBleScan(BluetoothAdapter adapter) {
        if (adapter == null) {
            return;
        }
        adapter.cancelDiscovery();
        context.unregisterReceiver(bleReceiver);
    }

    private JSONArray buildList(String ssidKey, List<ScanResult> wifiList) throws JSONException {
        List<BluetoothDevice> matched = new ArrayList<>();
        synchronized (bleDevices) {
            for (BluetoothDevice d : bleDevices) {
                // Devices without a name are never listed.
                if (d.getName() != null && d.getName().startsWith(ssidKey)) {
                    matched.add(d);
                }
            }
        }
        // Stored even when empty, replacing the list from any earlier scan.
        setStorage("bleDevice", matched);

        WifiInfo wifiInfo = WifiUtils.getInstance(context).wifiManager.getConnectionInfo();
        String cssid = "";
        // A positive link speed is taken as an active connection; getSSID wraps the name in
        // quotes, so "\"Home\"" becomes Home. Otherwise the first scan result's SSID is used, or
        // "" when the scan is empty.
        if (wifiInfo != null && wifiInfo.getLinkSpeed() > 0) {
            cssid = wifiInfo.getSSID().replace("\"", "");
        } else if (!wifiList.isEmpty()) {
            cssid = wifiList.get(0).SSID;
        }

        JSONArray jsonArray = new JSONArray();
        List<String> listed = new ArrayList<>();
        for (ScanResult scanResult : wifiList) {
            // WiFi entries come first and repeated SSIDs are skipped. Example: with ssidKey "XP",
            // scan results XP_01 twice and Bluetooth devices XP_01 and XP_02 give XP_01 once with
            // its Bluetooth address, then XP_02 from Bluetooth only.
            if (scanResult.SSID.startsWith(ssidKey) && !listed.contains(scanResult.SSID)) {
                listed.add(scanResult.SSID);
                jsonArray.put(entry(scanResult.SSID, cssid, bleAddress(matched, scanResult.SSID)));
            }
        }
        for (BluetoothDevice d : matched) {
            // A Bluetooth device is listed on its own only when no WiFi entry already has its
            // name.
            if (!listed.contains(d.getName())) {
                listed.add(d.getName());
                jsonArray.put(entry(d.getName(), cssid, d.getAddress()));
            }
        }
        return jsonArray;
    }

    private static String bleAddress(List<BluetoothDevice> devices, String name) {
        for (BluetoothDevice d : devices) {
            if (name.equals(d.getName())) {
                return d.getAddress();
            }
        }
        return "";
    }

    private static JSONObject entry(String ssid, String cssid, String bleaddr) throws JSONException {
        JSONObject object = new JSONObject();
        // devName is the ssid with the prefix "dev_", for example dev_XP_01.
        object.put("devName", "dev_" + ssid);
        object.put("ssid", ssid);
        object.put("cssid", cssid);
        object.put("bleaddr", bleaddr);
        return object;
    }

    @Override
    public void taskDone() {
        if (instance == this) {
            instance = null;
        }
    }
}
