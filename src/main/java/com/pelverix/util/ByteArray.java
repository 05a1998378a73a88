/*
 * Turns bytes into upper-case two-digit hex strings, one per byte.
 */
package com.pelverix.util;

/**
 * 字节数组工具.
 */
public class ByteArray {

    /**
     * @param bytes 字节数组, 为null时返回空数组
     * @return 每个字节对应一个两位十六进制字符串
     */
    public static String[] toHexStringArray(byte[] bytes) {
        if (bytes == null) {
            return new String[0];
        }
        String[] hex = new String[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF keeps negative bytes positive, so (byte) -1 gives FF.
            hex[i] = String.format("%02X", bytes[i] & 0xFF);
        }
        return hex;
    }
}
