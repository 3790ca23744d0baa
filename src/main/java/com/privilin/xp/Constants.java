/*
 * Shared settings for the plugin: the BLE service and characteristic UUIDs used during
 * provisioning, the device hotspot address and port for provisioning UDP sends, and the local UDP
 * port IoManager listens on.
 */
package com.privilin.xp;

import java.util.UUID;

public class Constants {

    /**
     * BLE 配网模组的服务和特征值
     */
    public static final UUID uuid_service = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID uuid_characteristics_out = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID uuid_characteristics_in = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    /**
     * 通知开关描述符（Client Characteristic Configuration）
     */
    public static final UUID uuid_client_config = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * 设备热点的地址和端口（配网时 UDP 发送的目标）
     */
    public static String deviceApHost = "192.168.4.1";
    /**
     * These host and port fields are mutable statics rather than constants, so a value changed at
     * run time is seen by every later reader.
     */
    public static int deviceApPort = 3333;

    /**
     * 局域网设备通讯（IoManager）监听的本地 UDP 端口
     */
    public static int localIoPort = 6000;
}
