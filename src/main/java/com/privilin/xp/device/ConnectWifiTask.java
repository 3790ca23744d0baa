/*
 * Connects the phone to the WiFi network named by para.ssid, with an optional pwd, as a
 * DeviceTask. On Android 10 and above connectWifi_10 answers asynchronously through the
 * WifiStateHandler methods onConnected and onFailed; below that connectWifi returns the result
 * directly. Each reported outcome ends in taskDone, which clears the shared instance only while it
 * still points to this task.
 */
package com.privilin.xp.device;

import android.app.Activity;
import android.net.Network;
import android.os.Build;
import android.util.Log;

import com.privilin.xp.device.handler.WifiStateHandler;
import com.privilin.xp.util.ResultJSON;
import com.privilin.xp.util.WifiUtils;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

/**
 * 连接指定的 WiFi（ssid, pwd）。Android 10 及以上用 WifiNetworkSpecifier 请求网络，以下用 WifiManager
 */
public class ConnectWifiTask extends DeviceTask implements WifiStateHandler {
    private static final String TAG = "ConnectWifiTask";

    private final Activity context;
    private final JSONObject para;
    private final CallbackContext callbackContext;
    private final WifiUtils wifiUtils;

    private ConnectWifiTask(Activity activity, JSONObject para, CallbackContext callbackContext) {
        super();
        this.context = activity;
        this.para = para;
        this.callbackContext = callbackContext;
        this.wifiUtils = WifiUtils.getInstance(activity);
    }

    /**
     * Cancels any running task before replacing it, so instance holds one task at a time; this
     * only builds the task, and run has to be called separately.
     */
    public static synchronized DeviceTask getInstance(Activity context, JSONObject para, CallbackContext callbackContext) {
        if (instance != null) {
            instance.taskQuit();
            instance = null;
        }
        instance = new ConnectWifiTask(context, para, callbackContext);
        return instance;
    }

    @Override
    public void run() {
        String ssid = para.optString("ssid");
        // pwd is null when the key is absent, rather than the empty string optString would give.
        String pwd = para.has("pwd") ? para.optString("pwd") : null;
        if (ssid.isEmpty()) {
            callbackContext.error(ResultJSON.result(-1, "请传入ssid"));
            taskDone();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 结果在 onConnected / onFailed 中回调
            wifiUtils.connectWifi_10(ssid, pwd, this);
            return;
        }
        if (wifiUtils.connectWifi(ssid, pwd)) {
            callbackContext.success(ResultJSON.result(200, "OK", ssid));
        } else {
            callbackContext.error(ResultJSON.result(-2, "WIFI连接失败"));
        }
        taskDone();
    }

    @Override
    public void onConnected(Network network) {
        Log.i(TAG, "onConnected: " + network);
        // Reports the ssid from the request, not one read from the connected network.
        callbackContext.success(ResultJSON.result(200, "OK", para.optString("ssid")));
        taskDone();
    }

    @Override
    public void onFailed() {
        callbackContext.error(ResultJSON.result(-2, "WIFI连接失败"));
        taskDone();
    }

    @Override
    public void taskDone() {
        // The check keeps an older task finishing late from clearing a newer task out of instance.
        if (instance == this) {
            instance = null;
        }
    }
}
