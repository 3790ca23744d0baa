/*
 * Gives the web page raw UDP sockets addressed by string ids. createSocket binds a socket to a
 * free port and returns its id; the other static methods look the id up in sockets and answer -3
 * when it is unknown. receiveUdpMessage starts one daemon reader thread per socket that pushes
 * each datagram with sender ip and port to the latest receive callback, kept open with
 * keepCallback. Send and read failures go to the callback registered through error, and closeUdp
 * removes the id and closes the socket, which ends the reader thread.
 */
package com.privilin.xp.device;

import android.util.Log;

import com.privilin.xp.util.ResultJSON;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 页面使用的 UDP socket：创建、发送、接收、错误回调、关闭，按 socket id 区分
 */
public class UdpTask {
    private static final String TAG = "UdpTask";

    /**
     * Ids start at 1 and are never reused while the process runs.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final Map<String, UdpTask> sockets = new ConcurrentHashMap<>();

    private final DatagramSocket socket;
    private CallbackContext receiveCallback;
    private CallbackContext errorCallback;
    /**
     * Guarded by synchronized(task) so that at most one reader thread is started per socket.
     */
    private boolean receiving = false;

    private UdpTask(DatagramSocket socket) {
        this.socket = socket;
    }

    public static JSONObject jsonResult(int code, String msg) {
        return ResultJSON.result(code, msg);
    }

    public static void createSocket(CallbackContext callbackContext) {
        try {
            String id = String.valueOf(nextId.getAndIncrement());
            // The no-argument constructor binds to a free local port chosen by the system.
            sockets.put(id, new UdpTask(new DatagramSocket()));
            callbackContext.success(ResultJSON.result(200, "OK", id));
        } catch (IOException e) {
            callbackContext.error(jsonResult(-2, e.getMessage()));
        }
    }

    private static UdpTask find(String socketId, CallbackContext callbackContext) {
        UdpTask task = sockets.get(socketId);
        if (task == null) {
            // find answers the error itself, so callers only need to return on null.
            callbackContext.error(jsonResult(-3, "socket不存在"));
        }
        return task;
    }

    public static void sendMessage(String socketId, String msg, String ip, int port, CallbackContext callbackContext) {
        UdpTask task = find(socketId, callbackContext);
        if (task == null) {
            return;
        }
        try {
            byte[] data = msg.getBytes(StandardCharsets.UTF_8);
            task.socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
            callbackContext.success(ResultJSON.result(200, "OK"));
        } catch (IOException e) {
            callbackContext.error(jsonResult(-2, e.getMessage()));
            // The sender gets the failure directly, and the registered error callback, if any,
            // gets it as well.
            task.reportError(e);
        }
    }

    public static void receiveUdpMessage(String socketId, CallbackContext callbackContext) {
        UdpTask task = find(socketId, callbackContext);
        if (task == null) {
            return;
        }
        synchronized (task) {
            // A later call only swaps the callback; the thread already running sends the next
            // packets to the new one.
            task.receiveCallback = callbackContext;
            if (task.receiving) {
                return;
            }
            task.receiving = true;
        }
        // Started outside the lock; the receiving flag already stops a second start.
        Thread thread = new Thread(task::receive, "UdpTask-" + socketId);
        thread.setDaemon(true);
        thread.start();
    }

    public static void error(String socketId, CallbackContext callbackContext) {
        UdpTask task = find(socketId, callbackContext);
        if (task != null) {
            // Nothing is sent now; the callback is kept for reportError and replaces any earlier
            // one.
            task.errorCallback = callbackContext;
        }
    }

    public static void closeUdp(String socketId, CallbackContext callbackContext) {
        UdpTask task = find(socketId, callbackContext);
        if (task == null) {
            return;
        }
        // Removed before closing, so later calls with this id get -3.
        sockets.remove(socketId);
        task.socket.close();
        callbackContext.success(ResultJSON.result(200, "OK"));
    }

    private void receive() {
        // The buffer is reused for every packet; datagrams longer than 4096 bytes are cut to that
        // length.
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                JSONObject data = new JSONObject();
                data.put("message", new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8));
                data.put("ip", packet.getAddress().getHostAddress());
                data.put("port", packet.getPort());
                PluginResult result = new PluginResult(PluginResult.Status.OK, ResultJSON.result(200, "OK", data));
                result.setKeepCallback(true);
                // The field is read for each packet, so a callback swapped by receiveUdpMessage
                // takes effect from the next datagram.
                receiveCallback.sendPluginResult(result);
            } catch (IOException e) {
                // Closing by closeUdp also makes receive throw; that case is not reported as an
                // error.
                if (!socket.isClosed()) {
                    reportError(e);
                }
                break;
            } catch (JSONException e) {
                Log.e(TAG, "receive: ", e);
            }
        }
    }

    private void reportError(Exception e) {
        // Copied to a local so a concurrent error() call cannot change it between the null check
        // and the send.
        CallbackContext callbackContext = errorCallback;
        if (callbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, jsonResult(-2, e.getMessage()));
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
    }
}
