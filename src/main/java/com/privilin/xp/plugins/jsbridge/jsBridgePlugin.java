/*
 * Exposes native Android features to the web layer as a Cordova plugin: device access-point
 * provisioning, UDP and CoAP messaging, a local message and config store, push aliases, clipboard,
 * ringtones, Wi-Fi, Bluetooth and location state, system settings pages, and third-party login and
 * sharing. The execute method picks a private handler from the action string and passes it the
 * first argument object. Each handler runs inline, on the UI thread or on Cordova's thread pool,
 * and answers through the CallbackContext it was given, mostly with ResultJSON payloads. Many
 * handlers report failure as a success reply that carries a non-200 code, so the JS side must read
 * the code rather than rely on the error path. The ringtone, the waitForResume flag and the
 * JPUSHID counter are static, so every instance of the plugin shares them. thirdPartyLogin must
 * register this plugin for activity results before the login starts, so that onActivityResult can
 * forward the outcome.
 */
package com.privilin.xp.plugins.jsbridge;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.privilin.xp.IoManager;
import com.privilin.xp.ThirdPartyLogins;
import com.privilin.xp.db.DBManager;
import com.privilin.xp.db.model.DeviceModel;
import com.privilin.xp.device.ConfigDeviceApTask;
import com.privilin.xp.device.ConnectWifiTask;
import com.privilin.xp.device.DeviceTask;
import com.privilin.xp.device.ListSsidTask;
import com.privilin.xp.device.UdpTask;
import com.privilin.xp.receiver.MyReceiver;
import com.privilin.xp.socket.coap.CoAPWorker;
import com.privilin.xp.util.H5PageUtils;
import com.privilin.xp.util.ResultJSON;
import com.privilin.xp.util.WifiUtils;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class jsBridgePlugin extends CordovaPlugin {

    /**
     * Shared-preferences key that userAgreedToPrivacyPolicy sets to true. It is public so other
     * code can check whether consent was given.
     */
    public static final String USER_AGREED_TO_PRIVACY_POLICY = "UserAgreedToPrivacyPolicy";

    /**
     * Request code passed to cordova.requestPermission in getLocationEnabled when fine location
     * has not been granted yet.
     */
    private static final int FINE_LOCATION_CODE = 0x478;
    /**
     * The ringtone that playSystemRingtone started last. It is static so a stop or a new play from
     * any plugin instance can halt the one already playing. It is reset to null after each stop.
     */
    private static Ringtone ringtone;

    /**
     * Polled by changeWifi's worker thread, which sleeps until this becomes false. changeWifi sets
     * it to true itself before it starts waiting.
     */
    public static boolean waitForResume = true;
    public static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 0x473;
    /**
     * Sequence number for JPush calls. Each setAlias, deleteAlias and cleanTags call takes the
     * current value and post-increments it, so every request gets a distinct number. For example,
     * if it is 5 when logout runs, deleteAlias gets 5, cleanTags gets 6, and the counter is left
     * at 7.
     */
    public static int JPUSHID = 1;
    public static String aliasName = "";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Each branch hands args.getJSONObject(0) to its handler. That call throws JSONException
        // out of execute when the first argument is missing or is not an object, so the handler
        // never sees such a call.
        if (action.equals("listDeviceAp")) {
            this.listDeviceAp(args.getJSONObject(0), callbackContext);
        } else if (action.equals("connectDeviceAp")) {
            this.connectDeviceAp(args.getJSONObject(0), callbackContext);
        } else if (action.equals("connectWifi")) {
            this.connectWifi(args.getJSONObject(0), callbackContext);
        } else if (action.equals("manualConnectDeviceAp")) {
            this.manualConnectDeviceAp(args.getJSONObject(0), callbackContext);
        } else if (action.equals("toDevice")) {
            this.toDevice(args.getJSONObject(0), callbackContext);
        } else if (action.equals("toCloud")) {
            this.toCloud(args.getJSONObject(0), callbackContext);
        } else if (action.equals("registerCallback")) {
            this.registerCallback(args.getJSONObject(0), callbackContext);
        } else if (action.equals("unregisterCallback")) {
            this.unregisterCallback(args.getJSONObject(0), callbackContext);
        } else if (action.equals("loadUserDevice")) {
            this.loadUserDevice(args.getJSONObject(0), callbackContext);
        } else if (action.equals("getDeviceIp")) {
            this.getDeviceIp(args.getJSONObject(0), callbackContext);
        } else if (action.equals("checkUpdate")) {
            this.checkUpdate(args.getJSONObject(0), callbackContext);
        } else if (action.equals("sendUdpMessage")) {
            this.sendUdpMessage(args.getJSONObject(0), callbackContext);
        } else if (action.equals("receiveUdpMessage")) {
            this.receiveUdpMessage(args.getJSONObject(0), callbackContext);
        } else if (action.equals("closeUdp")) {
            this.closeUdp(args.getJSONObject(0), callbackContext);
        } else if (action.equals("onUdpError")) {
            this.onUdpError(args.getJSONObject(0), callbackContext);
        } else if (action.equals("createUdpSocket")) {
            this.createUdpSocket(args.getJSONObject(0), callbackContext);
        } else if (action.equals("requestCoap")) {
            this.requestCoap(args.getJSONObject(0), callbackContext);
        } else if (action.equals("onCoap")) {
            this.onCoap(args.getJSONObject(0), callbackContext);
        } else if (action.equals("endCoap")) {
            this.endCoap(args.getJSONObject(0), callbackContext);
        } else if (action.equals("closeCoap")) {
            this.closeCoap(args.getJSONObject(0), callbackContext);
        } else if (action.equals("changeWifi")) {
            this.changeWifi(args.getJSONObject(0), callbackContext);
        } else if (action.equals("hasNewMessage")) {
            this.hasNewMessage(args.getJSONObject(0), callbackContext);
        } else if (action.equals("getMessage")) {
            this.getMessage(args.getJSONObject(0), callbackContext);
        } else if (action.equals("readMessage")) {
            this.readMessage(args.getJSONObject(0), callbackContext);
        } else if (action.equals("delMessage")) {
            this.delMessage(args.getJSONObject(0), callbackContext);
        } else if (action.equals("setAlias")) {
            this.setAlias(args.getJSONObject(0), callbackContext);
        } else if (action.equals("copyToClip")) {
            this.copyToClip(args.getJSONObject(0), callbackContext);
        } else if (action.equals("getConfig")) {
            this.getConfig(args.getJSONObject(0), callbackContext);
        } else if (action.equals("updateConfig")) {
            this.updateConfig(args.getJSONObject(0), callbackContext);
        } else if (action.equals("thirdPartyLogin")) {
            this.thirdPartyLogin(args.getJSONObject(0), callbackContext);
        } else if (action.equals("getSystemRingtones")) {
            this.getSystemRingtones(args.getJSONObject(0), callbackContext);
        } else if (action.equals("playSystemRingtone")) {
            this.playSystemRingtone(args.getJSONObject(0), callbackContext);
        } else if (action.equals("stopSystemRingtone")) {
            this.stopSystemRingtone(args.getJSONObject(0), callbackContext);
        } else if (action.equals("getCurrentWiFiSSID")) {
            // These two handlers ignore their input, so they receive null instead of reading args.
            this.getCurrentWiFiSSID(null, callbackContext);
        } else if (action.equals("getBleState")) {
            this.getBleState(null, callbackContext);
        } else if (action.equals("openSettings")) {
            // optJSONObject returns null instead of throwing, so openSettings also works when the
            // JS side passes no argument.
            this.openSettings(args.optJSONObject(0), callbackContext);
        } else if (action.equals("socialShare")) {
            this.socialShare(args.getJSONObject(0), callbackContext);
        } else if (action.equals("logout")) {
            this.logout(args.getJSONObject(0), callbackContext);
        } else if (action.equals("getAppVersion")) {
            this.getAppVersion(args.getJSONObject(0), callbackContext);
        } else if (action.equals("getLocationEnabled")) {
            this.getLocationEnabled(args.getJSONObject(0), callbackContext);
        } else if (action.equals("openLocationSettings")) {
            this.openLocationSettings(args.getJSONObject(0), callbackContext);
        } else if (action.equals("userAgreedToPrivacyPolicy")) {
            this.userAgreedToPrivacyPolicy(args.getJSONObject(0), callbackContext);
        } else if (action.equals("exitApp")) {
            this.exitApp(args.getJSONObject(0), callbackContext);
        } else if (action.equals("getInstalledApplications")) {
            this.getInstalledApplications(args.getJSONObject(0), callbackContext);
        } else {
            // Returning false tells Cordova the action is unknown. Every recognised action returns
            // true, even when its reply will arrive later from another thread.
            return false;
        }

        return true;
    }

    /**
     * Persists a configuration object sent as a JSON string under "config". Both a parse failure
     * and a storage failure reply through success with code -1, the same as a missing key.
     */
    private void updateConfig(final JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    if (para.has("config")) {
                        try {
                            String config = para.getString("config");
                            // The value is a string holding JSON, not a nested object, so it must
                            // be parsed here before DBManager receives it.
                            JSONObject jsonObject = new JSONObject(config);
                            DBManager.updateConfig(cordova.getContext(), jsonObject);
                            callbackContext.success(ResultJSON.result(200, "OK"));
                        } catch (Exception e) {
                            callbackContext.success(ResultJSON.result(-1, "请传入内容"));
                        }
                    } else {
                        callbackContext.success(ResultJSON.result(-1, "请传入内容"));
                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Reads the stored configuration on a pool thread. It replies with code 200 and the config,
     * with 100 when DBManager returns null, and with -100 when the read throws. All three go
     * through success.
     */
    private void getConfig(JSONObject jsonObject, CallbackContext callbackContext) {
        if (jsonObject != null) {
            // The activity is captured here on the calling thread and reused inside the runnable.
            Context context = cordova.getActivity();
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject config = DBManager.selectConfig(context);
                        if (config == null) {
                            callbackContext.success(ResultJSON.result(100, "未取到配置"));
                        } else {
                            callbackContext.success(ResultJSON.result(200, "OK", config));
                        }
                    } catch (Exception e) {
                        callbackContext.success(ResultJSON.result(-100, "未取到配置"));
                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Copies para.text to the system clipboard. The work runs on the UI thread instead of the
     * pool. A missing "text" key gives an error carrying a ResultJSON object, while an exception
     * gives an error carrying a plain string.
     */
    private void copyToClip(final JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            final Activity context = cordova.getActivity();
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (para.has("text")) {
                        try {
                            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("data", para.getString("text"));
                            clipboardManager.setPrimaryClip(clip);
                            callbackContext.success(ResultJSON.result(200, "OK"));
                        } catch (Exception e) {
                            callbackContext.error("复制出错");
                        }
                    } else {
                        callbackContext.error(ResultJSON.result(-1, "请传入内容"));
                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Stores the alias as the user key in DBManager, then sets it as the JPush alias. Problems
     * with the alias reply through success with code -1 rather than through error.
     */
    private void setAlias(final JSONObject para, final CallbackContext callbackContext) {
        // Runs synchronously before any checks: it marks the privacy policy as accepted and calls
        // ThirdPartyLogins.register. Both parameters are null, which that method never reads.
        userAgreedToPrivacyPolicy(null, null);
        if (para != null) {
            Context context = cordova.getActivity();
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    if (para.has("alias")) {
                        try {
                            String alias = para.getString("alias");
                            DBManager.setUserKey(context, alias);
                            // Each call post-increments the shared JPUSHID, so repeated alias
                            // changes use different sequence numbers.
                            JPushInterface.setAlias(context, JPUSHID++, alias);
                            callbackContext.success(ResultJSON.result(200, "OK"));
                        } catch (Exception e) {
                            callbackContext.success(ResultJSON.result(-1, "请设置别名"));
                        }
                    } else {
                        callbackContext.success(ResultJSON.result(-1, "请设置别名"));
                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Ignores its argument and does no null check. It returns whatever JSONObject
     * DBManager.hasNewMessage builds, wrapped with code 200.
     */
    private void hasNewMessage(JSONObject jsonObject, CallbackContext callbackContext) {
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                JSONObject msgNums = DBManager.hasNewMessage(cordova.getContext());
                callbackContext.success(ResultJSON.result(200, "OK", msgNums));
            }
        });
    }

    /**
     * Looks up stored messages by "msgType" or by "ids". msgType wins when both keys are present.
     * A value that getString cannot read leaves the local variable null, and that null is passed
     * on to DBManager unchanged.
     */
    private void getMessage(final JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    if (para.has("msgType")) {
                        String msgType = null;
                        try {
                            msgType = para.getString("msgType");
                        } catch (Exception e) {
                        }
                        JSONArray msgs = DBManager.selectMsg(cordova.getContext(), msgType);
                        callbackContext.success(ResultJSON.result(200, "OK", msgs));
                    } else if (para.has("ids")) {
                        String ids = null;
                        try {
                            ids = para.getString("ids");
                        } catch (Exception e) {
                        }
                        JSONArray msgs = DBManager.selectMsgByIds(cordova.getContext(), ids);
                        callbackContext.success(ResultJSON.result(200, "OK", msgs));
                    } else {
                        callbackContext.success(ResultJSON.result(-1, "未选中消息"));
                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Marks messages as read by "ids", by "msgType", or by both. The two checks are independent,
     * so a request with both keys runs both updates, and each update sends its own reply. Code -1
     * is sent only when neither key is present.
     */
    private void readMessage(final JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    if (para.has("ids")) {
                        String ids = null;
                        try {
                            ids = para.getString("ids");
                        } catch (Exception e) {
                        }
                        DBManager.updateMsgStatus(ids);
                        callbackContext.success(ResultJSON.result(200, "OK"));
                    }
                    if (para.has("msgType")) {
                        String msgType = null;
                        try {
                            msgType = para.getString("msgType");
                        } catch (Exception e) {
                        }
                        DBManager.updateMsgTypeStatus(cordova.getContext(), msgType);
                        callbackContext.success(ResultJSON.result(200, "OK"));
                    }
                    if (!para.has("ids") && !para.has("msgType")) {
                        callbackContext.success(ResultJSON.result(-1, "未选中消息"));
                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Deletes the messages named by "ids". A missing key and an unreadable value both leave ids
     * null, and both produce the code -1 reply.
     */
    private void delMessage(final JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    String ids = null;
                    if (para.has("ids")) {
                        try {
                            ids = para.getString("ids");
                        } catch (Exception e) {
                        }
                    }
                    if (ids != null) {
                        DBManager.deleteMsg(ids);
                        callbackContext.success(ResultJSON.result(200, "OK"));
                    } else {
                        callbackContext.success(ResultJSON.result(-1, "未选中消息"));
                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Opens the system Wi-Fi settings, then blocks a pool thread until waitForResume turns false.
     * After that it reports the SSID the device is connected to, or an empty string when it is not
     * connected.
     */
    private void changeWifi(JSONObject jsonObject, final CallbackContext callbackContext) {
        if (jsonObject != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    cordova.getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    // 等待从WiFi设置页返回
                    waitForResume = true;
                    // Polls every 500 ms. An interrupt is only logged, and the loop keeps waiting
                    // until the flag changes.
                    while (waitForResume) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    WifiInfo wifiInfo = WifiUtils.getInstance(cordova.getActivity()).wifiManager.getConnectionInfo();
                    String wifiSSID = "";
                    // A network id of -1 means no network is configured for the current
                    // connection, so the SSID stays empty.
                    if ((wifiInfo != null) && wifiInfo.getNetworkId() > -1) {
                        wifiSSID = wifiInfo.getSSID();
                        // WifiInfo.getSSID returns a UTF-8 SSID wrapped in double quotes. For
                        // example, "\"Home\"" is trimmed to "Home", while a value without quotes
                        // is passed through as it is.
                        if (wifiSSID.startsWith("\"") && wifiSSID.endsWith("\"")) {
                            wifiSSID = wifiSSID.substring(1, wifiSSID.length() - 1);
                        }
                    }
                    callbackContext.success(ResultJSON.result(200, "OK", wifiSSID));
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * This and the next three handlers each forward their argument and callback unchanged to the
     * matching static CoAPWorker method on a pool thread. The callback is answered by CoAPWorker,
     * not here.
     */
    private void closeCoap(final JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    CoAPWorker.close(para, callbackContext);
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void requestCoap(final JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {

                    CoAPWorker.request(para, callbackContext);
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void onCoap(final JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    CoAPWorker.on(para, callbackContext);
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void endCoap(final JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    CoAPWorker.end(para, callbackContext);
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * The contents of para are not read. The non-null check only gates the call, and
     * UdpTask.createSocket gets just the callback.
     */
    private void createUdpSocket(JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    UdpTask.createSocket(callbackContext);
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * This, onUdpError and closeUdp read the socket id from "socket". A missing key becomes an
     * error built with UdpTask.jsonResult(-1, message), and all other replies come from UdpTask.
     */
    private void receiveUdpMessage(final JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {

                    try {
                        String socketId = para.getString("socket");
                        UdpTask.receiveUdpMessage(socketId, callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UdpTask.jsonResult(-1, e.getMessage()));
                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void onUdpError(JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        String socketId = para.getString("socket");
                        UdpTask.error(socketId, callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UdpTask.jsonResult(-1, e.getMessage()));
                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void closeUdp(final JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {

                    try {
                        String socketId = para.getString("socket");
                        UdpTask.closeUdp(socketId, callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UdpTask.jsonResult(-1, e.getMessage()));
                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Needs "socket", "msg", "ip" and an integer "port". If any is missing or mistyped, getString
     * or getInt throws before UdpTask.sendMessage runs, and the exception message is returned as
     * an error.
     */
    private void sendUdpMessage(final JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String socketId = para.getString("socket");
                        String msg = para.getString("msg");
                        String ip = para.getString("ip");
                        int port = para.getInt("port");
                        UdpTask.sendMessage(socketId, msg, ip, port, callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UdpTask.jsonResult(-1, e.getMessage()));
                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    @Override
    public Boolean shouldAllowBridgeAccess(String url) {
        return super.shouldAllowBridgeAccess(url);
    }

    /**
     * Builds a ListSsidTask, which is a DeviceTask, and submits it to the pool. The Future from
     * submit is handed back to the task through setFuture, and the task answers the callback
     * itself.
     */
    private void listDeviceAp(JSONObject para, CallbackContext callbackContext) {
        if (para != null) {
            DeviceTask deviceTask = ListSsidTask.getInstance(cordova, para, callbackContext);
            deviceTask.setFuture(cordova.getThreadPool().submit(deviceTask));
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Scans for Wi-Fi networks and lists the ones whose SSID starts with para.ssidKey. Every
     * outcome, including exceptions and a null list, is sent through success as a plain string.
     */
    private void listDeviceAp2(final JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    List<ScanResult> wifiList;
                    try {
                        wifiList = WifiUtils.getInstance(cordova.getContext()).getWifiList();
                    } catch (Throwable e) {
                        callbackContext.success(e.getMessage());
                        return;
                    }
                    WifiInfo wifiInfo = WifiUtils.getInstance(cordova.getContext()).wifiManager.getConnectionInfo();
                    if (wifiList == null) {
                        callbackContext.success("list null");
                    } else {
                        JSONArray jsonArray = new JSONArray();
                        try {
                            String ssidKey = para.getString("ssidKey");
                            JSONObject object;
                            // For example, with ssidKey "AB" and scan results "AB_01" and "Home",
                            // only "AB_01" is kept, and it gets devName "dev_AB_01".
                            for (ScanResult scanResult : wifiList) {
                                if (scanResult.SSID.startsWith(ssidKey)) {
                                    object = new JSONObject();
                                    object.put("devName", "dev_" + scanResult.SSID);
                                    object.put("ssid", scanResult.SSID);
                                    // A link speed above zero is taken to mean an active
                                    // connection, so its SSID with every quote removed is used.
                                    // Otherwise the first scan result's SSID is used as cssid.
                                    if (wifiInfo.getLinkSpeed() > 0) {
                                        object.put("cssid", wifiInfo.getSSID().replace("\"", ""));
                                    } else {
                                        object.put("cssid", wifiList.get(0).SSID);
                                    }
                                    jsonArray.put(object);
                                }
                            }
                        } catch (Exception e) {
                            callbackContext.success(e.getMessage());
                            return;
                        }
                        callbackContext.success(jsonArray.toString());
                    }
                }
            });

        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Looks up the stored device for para.devId. It always replies through success with a JSON
     * string: code 200 and the stored ip when the device is found, or code -1 and an empty devIp
     * when it is not. optString turns a missing devId into an empty string.
     */
    private void getDeviceIp(JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    JSONObject o = new JSONObject();
                    JSONObject data = new JSONObject();
                    try {
                        DeviceModel device = DBManager.selectDevice(para.optString("devId"));
                        data.put("devId", para.optString("devId"));
                        data.put("devIp", device == null ? "" : device.ip);
                        o.put("code", device == null ? -1 : 200);
                        o.put("data", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callbackContext.success(o.toString());
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Passes model, checkMd5, token and downloadUrl to H5PageUtils.downloadControlPage, in that
     * order. optString turns missing keys into empty strings, and there is no null check on para.
     * The reply is sent from the lambda whenever H5PageUtils invokes it.
     */
    private void checkUpdate(JSONObject para, CallbackContext callbackContext) {
        String model = para.optString("model");
        String token = para.optString("token");
        String checkMd5 = para.optString("checkMd5");
        String downloadUrl = para.optString("downloadUrl");
        new H5PageUtils(cordova.getActivity())
                .downloadControlPage(model,
                        checkMd5,
                        token,
                        downloadUrl,
                        url -> {
                            JSONObject res = new JSONObject();
                            // TextUtils.isEmpty treats null and "" alike, so both produce the code
                            // -1 error reply.
                            if (!TextUtils.isEmpty(url)) {
                                try {
                                    res.put("code", 200).put("url", url);
                                } catch (JSONException ex) {
                                    // Inside a lambda, this is the enclosing plugin, so the log
                                    // tag is the plugin's simple class name.
                                    Log.e(this.getClass().getSimpleName(), "put long: ", ex);
                                }
                                callbackContext.success(res);
                            } else {
                                try {
                                    res.put("code", -1).put("msg", "控制模型下载失败，请联系管理员");
                                } catch (JSONException ex) {
                                    Log.e(this.getClass().getSimpleName(), "put long: ", ex);
                                }
                                callbackContext.error(res);
                            }
                        });
    }

    /**
     * Uses the same submit-then-setFuture pattern as listDeviceAp, but the ConfigDeviceApTask here
     * and the ConnectWifiTask below receive the activity rather than the CordovaInterface.
     */
    private void connectDeviceAp(JSONObject para, CallbackContext callbackContext) {
        if (para != null) {
            DeviceTask deviceTask = ConfigDeviceApTask.getInstance(cordova.getActivity(), para, callbackContext);
            deviceTask.setFuture(cordova.getThreadPool().submit(deviceTask));
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void connectWifi(JSONObject para, CallbackContext callbackContext) {
        if (para != null) {
            DeviceTask deviceTask = ConnectWifiTask.getInstance(cordova.getActivity(), para, callbackContext);
            deviceTask.setFuture(cordova.getThreadPool().submit(deviceTask));
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Replies success with an empty string straight away whenever para is non-null. No other work
     * is done.
     */
    private void manualConnectDeviceAp(final JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {

            callbackContext.success("");
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }


    /**
     * Runs synchronously on the calling thread. The IoManager singleton takes the argument and the
     * callback and is responsible for replying.
     */
    private void toDevice(final JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            IoManager.getInstance().toDevice(para, callbackContext);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void toCloud(JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            IoManager.getInstance().toCloud(para, callbackContext);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Gives this CallbackContext to IoManager under the "pageId" key. A missing pageId is returned
     * as an error holding the exception message.
     */
    private void registerCallback(JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            try {
                String key = para.getString("pageId");
                IoManager.getInstance().registerCallback(key, callbackContext);
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * On success this never answers the callback, and an exception is dropped silently. Only a
     * null argument gets a reply.
     */
    private void unregisterCallback(final JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            try {
                String key = para.getString("pageId");
                IoManager.getInstance().unregisterCallback(key);
            } catch (Exception e) {

            }
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Always asks DBManager.loadUserDevice with a null argument and returns the result's string
     * form. If that throws, the exception is swallowed and the callback gets no reply.
     */
    private void loadUserDevice(JSONObject para, final CallbackContext callbackContext) {
        if (para != null) {
            try {
                callbackContext.success(DBManager.loadUserDevice(null).toString());
            } catch (Exception e) {

            }
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * This plugin must be registered as the activity-result callback before the login runs on a
     * pool thread. Otherwise any result from an activity that the login opens would not reach
     * onActivityResult below.
     */
    private void thirdPartyLogin(final JSONObject para, final CallbackContext callbackContext) {
        cordova.setActivityResultCallback(this);
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                Activity context = cordova.getActivity();
                ThirdPartyLogins.login(para, callbackContext, context);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 回调到ThirdPartyLogins处理
        ThirdPartyLogins.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Lists at most the first 20 system ringtones as name and index pairs. Each index is the
     * cursor position that playSystemRingtone later expects. For example, with 35 ringtones only
     * indexes 0 to 19 are returned.
     */
    private void getSystemRingtones(JSONObject jsonObject, CallbackContext callbackContext) {
        Context context = cordova.getContext();
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                RingtoneManager manager = new RingtoneManager(context);
                Cursor cursor = manager.getCursor();
                int length = Math.min(cursor.getCount(), 20);
                JSONArray arr = new JSONArray();
                for (int i = 0; i < length; i++) {
                    Ringtone ringtone = manager.getRingtone(i);
                    try {
                        JSONObject ring = new JSONObject();
                        ring.put("name", ringtone.getTitle(context));
                        ring.put("index", i);
                        arr.put(ring);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The cursor is closed only after every title has been read, because
                // manager.getRingtone(i) works through this same manager and its cursor.
                cursor.close();
                callbackContext.success(ResultJSON.result(200, "", arr));
            }
        });
    }

    /**
     * Stops any ringtone already playing, then plays the one at jsonObject.index. An index at or
     * past the cursor count is rejected with an error. Every return path closes the cursor.
     */
    private void playSystemRingtone(JSONObject jsonObject, CallbackContext callbackContext) {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        ringtone = null;
        RingtoneManager manager = new RingtoneManager(cordova.getContext());
        Cursor cursor = manager.getCursor();
        try {
            int index = jsonObject.getInt("index");
            if (index >= cursor.getCount()) {
                cursor.close();
                callbackContext.error("此铃声不存在，数组越界");
                return;
            }
            ringtone = manager.getRingtone(index);
            // Ringtone.setLooping and setVolume exist only from API 28 (Android 9). Older devices
            // play with their default behaviour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.setLooping(false);
                ringtone.setVolume(1);
            }
            ringtone.play();
        } catch (JSONException e) {
            e.printStackTrace();
            cursor.close();
            callbackContext.error(e.getMessage());
            return;
        }
        cursor.close();
        callbackContext.success(ResultJSON.result(200, ""));
    }

    /**
     * Stops and clears the shared ringtone even if it was already finished, then also calls
     * MyReceiver.stopRingtone. It always replies 200.
     */
    private void stopSystemRingtone(JSONObject jsonObject, CallbackContext callbackContext) {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        ringtone = null;
        MyReceiver.stopRingtone();
        callbackContext.success(ResultJSON.result(200, ""));
    }

    private void getCurrentWiFiSSID(JSONObject jsonObject, CallbackContext callbackContext) {
        // The reply comes from WifiUtils' callback, which may run later. A null SSID produces an
        // error with an empty message.
        WifiUtils.getCurrentWiFiSsid(cordova.getActivity(), new WifiUtils.GetWiFiSsidCallback() {
            @Override
            public void callback(String ssid) {
                if (ssid != null) {
                    callbackContext.success(ResultJSON.result(200, "", ssid));
                } else {
                    callbackContext.error("");
                }
            }
        });
    }

    /**
     * Reports Bluetooth state as the data value of a 200 reply: -3 when the device has no adapter,
     * 0 when Bluetooth is on, and -1 when it is off.
     */
    private void getBleState(JSONObject data, CallbackContext callbackContext) {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            // 设备不支持蓝牙
            callbackContext.success(ResultJSON.result(200, "", -3));
            return;
        }
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // 蓝牙已打开
            callbackContext.success(ResultJSON.result(200, "", 0));
        } else {
            // 蓝牙未打开
            callbackContext.success(ResultJSON.result(200, "", -1));
        }
    }

    /**
     * Opens the app's details page by default. "location" switches to the location source
     * settings, and "permission" or any other value keeps the default. This sends no reply to the
     * callback.
     */
    private void openSettings(JSONObject data, CallbackContext callbackContext) {
        String action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
        if (data != null && data.has("page")) {
            try {
                String pageName = data.getString("page");
                switch (pageName) {
                    case "permission":
                        //权限管理页面
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                        break;
                    case "location":
                        //GPS 设置页面
                        action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Intent mIntent = new Intent(action);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package URI is attached for every choice, including the location settings action.
        mIntent.setData(Uri.fromParts("package", cordova.getActivity().getPackageName(), null));
        cordova.getActivity().startActivity(mIntent);
    }

    /**
     * Only "type" is checked up front. A missing "text" makes getString throw, which gives the
     * "share error" reply.
     */
    private void socialShare(JSONObject data, CallbackContext callbackContext) {
        if (!data.has("type")) {
            callbackContext.error("type == null");
            return;
        }
        try {
            ThirdPartyLogins.share(cordova.getActivity(), data.getString("type"), data.getString("text"));
            callbackContext.success(ResultJSON.result(200, ""));
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error("share error");
        }
    }

    /**
     * Clears the JPush alias and tags, each call using its own JPUSHID value, then calls
     * ThirdPartyLogins.logout. It sends no reply.
     */
    private void logout(JSONObject data, CallbackContext callbackContext) {
        // 删除极光推送别名，标签
        JPushInterface.deleteAlias(cordova.getContext(), JPUSHID++);
        JPushInterface.cleanTags(cordova.getContext(), JPUSHID++);
        // 调用ThirdPartyLogins处理
        ThirdPartyLogins.logout();
    }

    /**
     * Returns the versionName from this app's own PackageInfo. NameNotFoundException is the
     * checked exception that getPackageInfo declares.
     */
    private void getAppVersion(JSONObject data, CallbackContext callbackContext) {
        try {
            PackageInfo packageInfo = cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0);
            String versionName = packageInfo.versionName;
            callbackContext.success(ResultJSON.result(200, "", versionName));
        } catch (PackageManager.NameNotFoundException e) {
            callbackContext.error("getAppVersion error");
            e.printStackTrace();
        }
    }

    /**
     * Reports location readiness as the data value of a 200 reply: 0 when usable, -1 when the
     * permission is held but GPS is off on Android 10 and later, and -2 when the permission is
     * denied. Below Android 10 only the permission is checked.
     */
    private void getLocationEnabled(JSONObject jsonObject, CallbackContext callbackContext) {
        LocationManager locationManager = (LocationManager) cordova.getContext().getSystemService(Context.LOCATION_SERVICE);
        // 判断是否有定位权限
        if (cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Android 10 以上需要判断是否开启GPS
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                callbackContext.success(ResultJSON.result(200, "", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 0 : -1));
            } else {
                callbackContext.success(ResultJSON.result(200, "", 0));
            }
        } else {
            // The permission result goes to this anonymous CordovaPlugin, not to jsBridgePlugin,
            // so the callback and locationManager captured here handle the reply. An empty
            // grantResults array is treated as a denial.
            cordova.requestPermission(new CordovaPlugin() {
                @Override
                public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            callbackContext.success(ResultJSON.result(200, "", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 0 : -1));
                        } else {
                            callbackContext.success(ResultJSON.result(200, "", 0));
                        }
                    } else {
                        // 未授予定位权限
                        callbackContext.success(ResultJSON.result(200, "", -2));
                    }
                }
            }, FINE_LOCATION_CODE, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Starts the system location settings screen in a new task and sends no reply.
     */
    private void openLocationSettings(JSONObject jsonObject, CallbackContext callbackContext) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.getActivity().startActivity(intent);
    }

    /**
     * Records consent with apply, which writes to disk asynchronously, then calls
     * ThirdPartyLogins.register. It never reads its parameters, which is why setAlias can call it
     * with nulls, and it sends no reply when invoked from JS.
     */
    private void userAgreedToPrivacyPolicy(JSONObject jsonObject, CallbackContext callbackContext) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity()).edit();
        editor.putBoolean(jsBridgePlugin.USER_AGREED_TO_PRIVACY_POLICY, true);
        editor.apply();

        ThirdPartyLogins.register(cordova.getActivity());
    }

    /**
     * Finishes the hosting activity without answering the callback.
     */
    private void exitApp(JSONObject jsonObject, CallbackContext callbackContext) {
        cordova.getActivity().finish();
    }

    private void getInstalledApplications(JSONObject jsonObject, CallbackContext callbackContext) {
        // Wraps the value from ThirdPartyLogins.getInstalledApplications in a new JSONObject and
        // returns it as the data of a 200 reply.
        callbackContext.success(ResultJSON.result(200, "", new JSONObject(ThirdPartyLogins.getInstalledApplications(cordova.getActivity()))));
    }
}
