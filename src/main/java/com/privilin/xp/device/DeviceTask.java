/*
 * Base for the device tasks, which share one static instance slot, a static key/value storage and
 * one WiFi state broadcast receiver. The subclasses' getInstance methods call taskQuit on the old
 * instance before replacing it, and taskDone clears it. The receiver, registered once by
 * listenWifiState, forwards each WIFI_STATE_CHANGED broadcast to the current task through
 * statusChange. taskQuit can cancel only after setFuture has been given the task's Future.
 */
package com.privilin.xp.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * 设备任务（扫描、配网、连 WiFi）。同一时间只有一个任务在运行，保存在 instance 中；
 * 任务运行期间系统的 WiFi 状态广播交给它的 statusChange。
 */
public abstract class DeviceTask implements Runnable {

    /**
     * Written inside the subclasses' synchronized getInstance, but read without a lock by
     * getInstance() here and by the WiFi receiver.
     */
    protected static DeviceTask instance;

    /**
     * 任务之间共享的数据，例如扫描到的 BLE 设备（"bleDevice"）
     */
    private static final Map<String, Object> storage = new HashMap<>();

    /**
     * Registered on the application context, so it is not tied to any single task or activity.
     */
    private static BroadcastReceiver wifiStateReceiver;

    private Future<?> future;

    public static DeviceTask getInstance() {
        return instance;
    }

    public static synchronized Object getStorage(String key) {
        return storage.get(key);
    }

    public static synchronized void setStorage(String key, Object value) {
        storage.put(key, value);
    }

    /**
     * 注册一次 WiFi 状态广播，转给当前运行的任务
     */
    protected static synchronized void listenWifiState(Context context) {
        if (wifiStateReceiver != null) {
            return;
        }
        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Read once so a concurrent change of instance cannot leave a null between the
                // check and the call.
                DeviceTask task = instance;
                if (task != null && WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    // WIFI_STATE_UNKNOWN is passed when the broadcast carries no state extra.
                    task.statusChange(intent.getAction(), intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
                }
            }
        };
        context.getApplicationContext().registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    public void setFuture(Future<?> future) {
        this.future = future;
    }

    /**
     * 结束正在运行的任务
     */
    public void taskQuit() {
        if (future != null) {
            // cancel(true) interrupts the thread running the task; ListSsidTask's permission wait
            // ends on that interruption.
            future.cancel(true);
        }
    }

    public abstract void taskDone();

    public void statusChange(String action, int status) {
    }

    public void handleActivityResult(int requestCode, int resultCode) {
    }

    public void backFromSystemPage(int resultCode) {
    }
}
