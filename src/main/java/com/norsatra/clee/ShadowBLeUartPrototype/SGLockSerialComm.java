package com.norsatra.clee.ShadowBLeUartPrototype;

import java.util.Arrays;

/**
 * The lock's frame. On the air a frame is a three-byte packet header (type 0x00, the number of
 * bytes after the header, 0x00), then 0xFB and the message. Types 0x01 and 0x02 are the lock's
 * short status packets, so a frame never uses them.
 */
public class SGLockSerialComm {

    private static final byte FRAME_TYPE = 0x00;
    private static final byte FRAME_START = (byte) 0xFB;
    private static final int HEADER_LENGTH = 4;

    /**
     * For the message 4B 05 31 32 53 this gives 00 06 00 FB 4B 05 31 32 53.
     */
    public byte[] SGLockFrameBuilder(byte[] message) {
        byte[] frame = new byte[message.length + HEADER_LENGTH];
        frame[0] = FRAME_TYPE;
        frame[1] = (byte) (message.length + 1);
        frame[2] = 0x00;
        frame[3] = FRAME_START;
        System.arraycopy(message, 0, frame, HEADER_LENGTH, message.length);
        return frame;
    }

    /**
     * Takes a received frame from its 0xFB on and gives the message that follows the 0xFB.
     */
    public byte[] SGLockFrameMessageExtractor(byte[] frame) {
        return Arrays.copyOfRange(frame, 1, frame.length);
    }
}
