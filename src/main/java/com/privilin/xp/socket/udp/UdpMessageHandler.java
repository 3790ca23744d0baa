package com.privilin.xp.socket.udp;

/**
 * 接收 UdpClient 收到的每个数据报
 */
public interface UdpMessageHandler {

    void handleMessage(byte[] data);
}
