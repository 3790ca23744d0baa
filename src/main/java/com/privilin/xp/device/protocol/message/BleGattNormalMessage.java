/*
 * Data frame holding the joined payload of all frames of one message; getData returns the stored
 * array itself.
 */
package com.privilin.xp.device.protocol.message;

/**
 * 数据包：一条完整的消息（多帧时已拼接）
 */
public class BleGattNormalMessage extends BleGattBaseMessage {

    private final byte[] data;

    public BleGattNormalMessage(byte seqNumber, byte[] data) {
        super(TYPE_NORMAL, seqNumber);
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
