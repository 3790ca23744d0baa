/*
 * Reports the result of a network request: when the network becomes available it binds the process
 * to it and then tells the handler, and when no network can be provided it reports failure. A null
 * handler is allowed.
 */
package com.privilin.xp.device.callback;

import android.net.ConnectivityManager;
import android.net.Network;

import androidx.annotation.NonNull;

import com.privilin.xp.device.handler.WifiStateHandler;

/**
 * 请求到指定 WiFi 后把进程绑定到该网络，再通知 handler；请求失败时通知失败
 */
public class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {

    private final ConnectivityManager manager;
    private final WifiStateHandler handler;

    public WifiNetworkCallback(ConnectivityManager manager, WifiStateHandler handler) {
        this.manager = manager;
        this.handler = handler;
    }

    @Override
    public void onAvailable(@NonNull Network network) {
        // Binding comes before onConnected, so sockets the handler opens already route over this
        // network rather than the default one.
        manager.bindProcessToNetwork(network);
        if (handler != null) {
            handler.onConnected(network);
        }
    }

    @Override
    public void onUnavailable() {
        if (handler != null) {
            handler.onFailed();
        }
    }
}
