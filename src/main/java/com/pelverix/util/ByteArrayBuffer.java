/*
 * Growable byte buffer over ByteArrayOutputStream. Bytes are appended one at a time, the buffer
 * can be cleared for reuse, and its contents are copied out as an array.
 */
package com.pelverix.util;

import java.io.ByteArrayOutputStream;

/**
 * 可增长的字节缓冲区.
 */
public class ByteArrayBuffer {
    private ByteArrayOutputStream buf = new ByteArrayOutputStream();

    public void append(byte b) {
        buf.write(b);
    }

    public void clear() {
        buf.reset();
    }

    public boolean isEmpty() {
        return buf.size() == 0;
    }

    /**
     * @return 已追加数据的副本, 未追加时为空数组
     */
    public byte[] array() {
        return buf.toByteArray();
    }
}
