package com.privilin.xp.device.handler;

import android.net.Network;

/**
 * WifiNetworkCallback 把 WiFi 连接的结果告诉它
 */
public interface WifiStateHandler {

    void onConnected(Network network);

    void onFailed();
}
