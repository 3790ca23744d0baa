/*
 * Builds a 303-byte message into frames and parses them back, then checks acknowledgments and bad
 * frames against the same parser, which keeps unfinished frames between calls.
 */
package com.privilin.xp.device.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.privilin.xp.device.protocol.message.BleGattBaseMessage;
import com.privilin.xp.device.protocol.message.BleGattNormalMessage;

import java.util.List;

import org.junit.Test;

public class BleGattMessageTest {

    @Test
    public void framesSplitCountDownAndRejoin() {
        String msg = "x".repeat(300) + "end";
        List<byte[]> frames = BleGattMessageBuilder.buildNormalMessage(msg);
        assertEquals(2, frames.size());
        byte[] a = frames.get(0), b = frames.get(1);
        // type 1, seq, frames left; a full frame fits the 247 MTU's 244-byte write
        assertEquals(244, a.length);
        // Each frame starts with type 1, a sequence number and the count of frames left. 244 minus
        // 3 leaves 241 payload bytes in the first frame and 62 in the second, which has a seq one
        // higher and a count of 0.
        assertArrayEquals(new byte[]{1, a[1], 1, 1, (byte) (a[1] + 1), 0}, new byte[]{a[0], a[1], a[2], b[0], b[1], b[2]});
        // Parse returns null while frames remain and the whole text on the last frame.
        assertNull(BleGattMessageParser.parse(a));
        assertEquals(msg, new String(((BleGattNormalMessage) BleGattMessageParser.parse(b)).getData()));
        BleGattBaseMessage ack = BleGattMessageParser.parse(new byte[]{0, b[1]});
        assertArrayEquals(new byte[]{0, b[1]}, new byte[]{ack.getType(), ack.getSeqNumber()});
        // Type 5 and a 2-byte frame, shorter than the 3-byte header, both parse to null.
        assertNull(BleGattMessageParser.parse(new byte[]{5, 0, 0}));
        assertNull(BleGattMessageParser.parse(new byte[]{1, 0}));
        // the unreadable frames left nothing behind: the next message stands alone
        assertEquals("ok", new String(((BleGattNormalMessage) BleGattMessageParser.parse(new byte[]{1, 3, 0, 'o', 'k'})).getData()));
    }
}
