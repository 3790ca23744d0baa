/*
 * Splits a string's UTF-8 bytes into frames of at most 244 bytes, each a 3-byte header followed by
 * up to 241 data bytes. Every frame is stamped with the next value of a class-wide sequence
 * counter.
 */
package com.privilin.xp.device.protocol;

import com.privilin.xp.device.protocol.message.BleGattBaseMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 把消息切成 BLE 数据帧：[类型 1][序号][后面还有几帧][数据...]，每帧不超过 MTU 247 可写的 244 字节
 */
public class BleGattMessageBuilder {

    public static final int MTU = 247;
    public static final int HEADER_LENGTH = 3;
    public static final int MAX_FRAME_LENGTH = MTU - 3;
    public static final int MAX_DATA_LENGTH = MAX_FRAME_LENGTH - HEADER_LENGTH;

    private static byte seqNumber = 0;

    public static synchronized List<byte[]> buildNormalMessage(String message) {
        byte[] raw = message.getBytes(StandardCharsets.UTF_8);
        // Ceiling division with a floor of one: 500 bytes give (500 + 240) / 241 = 3 frames of
        // 241, 241 and 18 bytes, and an empty string still yields one 3-byte frame.
        int count = Math.max(1, (raw.length + MAX_DATA_LENGTH - 1) / MAX_DATA_LENGTH);
        List<byte[]> frames = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int offset = i * MAX_DATA_LENGTH;
            int length = Math.min(MAX_DATA_LENGTH, raw.length - offset);
            byte[] frame = new byte[HEADER_LENGTH + length];
            frame[0] = BleGattBaseMessage.TYPE_NORMAL;
            // The byte counter is shared by all calls and wraps from 127 to -128; synchronized
            // keeps numbering from interleaving across threads.
            frame[1] = seqNumber++;
            // Counts the frames still to come, so the last frame carries 0, which is what the
            // parser waits for; the 3-frame example carries 2, 1 and 0.
            frame[2] = (byte) (count - 1 - i);
            System.arraycopy(raw, offset, frame, HEADER_LENGTH, length);
            frames.add(frame);
        }
        return frames;
    }
}
