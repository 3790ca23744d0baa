/*
 * Decodes incoming frames. An ack returns at once with its sequence byte. Data frames append their
 * payload to one static buffer, and only the frame whose remaining count is 0 returns the joined
 * bytes and clears the buffer; every other frame returns null.
 */
package com.privilin.xp.device.protocol;

import com.privilin.xp.device.protocol.message.BleGattAckMessage;
import com.privilin.xp.device.protocol.message.BleGattBaseMessage;
import com.privilin.xp.device.protocol.message.BleGattNormalMessage;

import java.io.ByteArrayOutputStream;

/**
 * 解析模组发来的帧。确认包直接返回；数据包在最后一帧到达时返回拼接好的消息，
 * 之前的帧和读不懂的帧返回 null
 */
public class BleGattMessageParser {

    private static final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public static synchronized BleGattBaseMessage parse(byte[] frame) {
        // Anything shorter than a type byte plus a sequence byte is dropped.
        if (frame == null || frame.length < 2) {
            return null;
        }
        switch (frame[0]) {
            // Acks and unknown types leave the buffer untouched, so they can arrive between the
            // frames of one message.
            case BleGattBaseMessage.TYPE_ACK:
                return new BleGattAckMessage(frame[1]);
            case BleGattBaseMessage.TYPE_NORMAL:
                if (frame.length < BleGattMessageBuilder.HEADER_LENGTH) {
                    return null;
                }
                pending.write(frame, BleGattMessageBuilder.HEADER_LENGTH, frame.length - BleGattMessageBuilder.HEADER_LENGTH);
                // Intermediate frames only accumulate, and the message returned at the end carries
                // the sequence byte of the final frame.
                if (frame[2] != 0) {
                    return null;
                }
                byte[] data = pending.toByteArray();
                pending.reset();
                return new BleGattNormalMessage(frame[1], data);
            default:
                return null;
        }
    }
}
