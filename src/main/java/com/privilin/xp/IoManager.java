/*
 * Runs local-network device communication in mode 1. switchIoMode binds one UDP socket on
 * Constants.localIoPort and starts a daemon thread that parses each datagram as JSON and passes it
 * to onReport. onReport stores or updates the reporting device through DBManager, then hands the
 * report to the request waiting on that devId, or else pushes it to every registered page
 * callback. toDevice looks up the device's stored ip and port, sends through the same socket and
 * waits in waitingReplies until a report arrives or the timer fires after replyTimeout. toDevice
 * therefore needs switchIoMode first and a stored address for the device.
 */
package com.privilin.xp;

import android.util.Log;

import com.privilin.xp.db.DBManager;
import com.privilin.xp.db.model.DeviceModel;
import com.privilin.xp.util.ResultJSON;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 局域网设备通讯（模式 1）：一个 UDP socket 监听设备上报，上报的设备存入本地；
 * 等待该设备回复的请求先收到上报，否则推给所有注册的页面
 */
public class IoManager {
    private static final String TAG = "IoManager";

    /**
     * 等待设备回复的时间（毫秒）
     */
    public static long replyTimeout = 5000;

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static IoManager instance;

    /**
     * Used both for receiving reports and sending commands; null until switchIoMode succeeds and
     * again after stopIo.
     */
    private DatagramSocket socket;
    /**
     * Keyed by page id; each callback is answered with keepCallback so the same page can receive
     * every later report.
     */
    private final Map<String, CallbackContext> pageCallbacks = new ConcurrentHashMap<>();
    /**
     * At most one pending request per devId: a later toDevice for the same device replaces the
     * earlier callback in this map.
     */
    private final Map<String, CallbackContext> waitingReplies = new ConcurrentHashMap<>();
    /**
     * Runs the reply timeouts scheduled by toDevice on a single thread.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public static synchronized IoManager getInstance() {
        if (instance == null) {
            instance = new IoManager();
        }
        return instance;
    }

    public synchronized void switchIoMode(int mode) {
        // Only mode 1 opens a socket; any other mode, or a socket that is already open, returns
        // without change, so repeated calls never try to bind the port twice.
        if (mode != 1 || (socket != null && !socket.isClosed())) {
            return;
        }
        try {
            socket = new DatagramSocket(Constants.localIoPort);
        } catch (IOException e) {
            // On a bind failure, such as the port already in use, socket keeps its previous null
            // or closed value and toDevice keeps answering -3.
            Log.e(TAG, "switchIoMode: ", e);
            return;
        }
        // The thread gets this exact socket, so after stopIo and a new switchIoMode the old thread
        // ends on its closed socket instead of reading from the new one.
        final DatagramSocket s = socket;
        Thread receiver = new Thread(() -> receive(s), "IoManager");
        // Daemon, so the blocked receive loop does not keep the process alive.
        receiver.setDaemon(true);
        receiver.start();
    }

    public synchronized void stopIo() {
        if (socket != null) {
            // Closing makes the receive call blocked in the reader thread throw, which ends that
            // thread's loop.
            socket.close();
            socket = null;
        }
    }

    private void receive(DatagramSocket s) {
        // The buffer is reused for every packet; a datagram longer than 4096 bytes is cut to that
        // length before parsing.
        byte[] buffer = new byte[4096];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
                String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
                onReport(new JSONObject(text), packet.getAddress().getHostAddress(), packet.getPort());
            } catch (IOException e) {
                break;
            } catch (Exception e) {
                Log.e(TAG, "设备上报数据出错: ", e);
            }
        }
    }

    /**
     * 设备上报：保存设备，回复等待中的请求，否则推给注册的页面
     */
    private void onReport(JSONObject report, String ip, int port) {
        String devId = report.optString("devId");
        // A report without devId is neither stored nor forwarded.
        if (devId.isEmpty()) {
            return;
        }
        // An unknown devId gets a new model; a known one keeps its stored fields that the report
        // leaves out.
        DeviceModel device = DBManager.selectDevice(devId);
        if (device == null) {
            device = new DeviceModel();
            device.id = devId;
        }
        device.ip = ip;
        device.port = port;
        device.isOnline = 1;
        // The stored values are the defaults, so a report {"devId":"a1"} refreshes the address and
        // online flag but keeps the earlier onoff and name.
        device.onoff = report.optInt("onoff", device.onoff);
        device.name = report.optString("name", device.name);
        DBManager.saveDevice(device);

        // remove hands the report to the waiting request exactly once, and in that case the page
        // callbacks do not receive it.
        CallbackContext waiting = waitingReplies.remove(devId);
        if (waiting != null) {
            waiting.success(ResultJSON.result(200, "OK", report));
            return;
        }
        for (CallbackContext callbackContext : pageCallbacks.values()) {
            // A fresh result per page, each with keepCallback, so every page callback stays open
            // for later reports.
            PluginResult result = new PluginResult(PluginResult.Status.OK, ResultJSON.result(200, "OK", report));
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
    }

    public void registerCallback(String pageId, CallbackContext callbackContext) {
        pageCallbacks.put(pageId, callbackContext);
    }

    public void unregisterCallback(String pageId) {
        pageCallbacks.remove(pageId);
    }

    /**
     * para: {devId, data}，data 发给该设备，回复或超时后回调
     */
    public void toDevice(JSONObject para, CallbackContext callbackContext) {
        String devId = para.optString("devId");
        DeviceModel device = DBManager.selectDevice(devId);
        // The field is read once so a concurrent stopIo cannot set it to null between the check
        // below and the send.
        DatagramSocket s = socket;
        // The device needs a stored ip, which onReport writes when the device reports.
        if (device == null || device.ip == null) {
            callbackContext.error(ResultJSON.result(-1, "设备不存在"));
            return;
        }
        if (s == null) {
            callbackContext.error(ResultJSON.result(-3, "本地通讯未开启"));
            return;
        }
        // data may be any JSON value: an object is sent as its JSON text, and a missing data key
        // becomes the text "null".
        byte[] data = String.valueOf(para.opt("data")).getBytes(StandardCharsets.UTF_8);
        // Registered before sending so that a reply arriving right after the send is already
        // matched to this callback.
        waitingReplies.put(devId, callbackContext);
        try {
            s.send(new DatagramPacket(data, data.length, InetAddress.getByName(device.ip), device.port));
        } catch (IOException e) {
            // The two-argument remove only removes the entry if it still maps to this callback.
            waitingReplies.remove(devId, callbackContext);
            callbackContext.error(ResultJSON.result(-3, e.getMessage()));
            return;
        }
        timer.schedule(() -> {
            // The timeout fires only if no report removed the entry first, so a request gets
            // either the reply or -2, never both.
            if (waitingReplies.remove(devId, callbackContext)) {
                callbackContext.error(ResultJSON.result(-2, "设备无响应"));
            }
        }, replyTimeout, TimeUnit.MILLISECONDS);
    }

    /**
     * 本地模式下云端格式的指令经 ProtocolTransfer 转成设备指令后直接发给设备
     */
    public void toCloud(JSONObject para, CallbackContext callbackContext) {
        toDevice(ProtocolTransfer.transferCloudToDevice(para), callbackContext);
    }
}
