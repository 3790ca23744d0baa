/*
 * Common fields of a decoded frame; the two type constants are the values of byte 0 that the
 * builder writes and the parser switches on.
 */
package com.privilin.xp.device.protocol.message;

/**
 * BLE 配网帧：第 0 字节为类型（0 确认包，1 数据包），第 1 字节为序号
 */
public abstract class BleGattBaseMessage {

    public static final byte TYPE_ACK = 0;
    public static final byte TYPE_NORMAL = 1;

    protected final byte type;
    protected final byte seqNumber;

    protected BleGattBaseMessage(byte type, byte seqNumber) {
        this.type = type;
        this.seqNumber = seqNumber;
    }

    public byte getType() {
        return type;
    }

    public byte getSeqNumber() {
        return seqNumber;
    }
}
