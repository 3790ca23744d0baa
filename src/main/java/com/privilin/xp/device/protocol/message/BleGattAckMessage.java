/*
 * Ack frame whose sequence byte echoes the acknowledged data frame.
 */
package com.privilin.xp.device.protocol.message;

/**
 * 确认包：回显被确认的数据帧的序号
 */
public class BleGattAckMessage extends BleGattBaseMessage {

    public BleGattAckMessage(byte seqNumber) {
        super(TYPE_ACK, seqNumber);
    }
}
