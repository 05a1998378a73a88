/*
 * Decodes US-ASCII bytes to a String one byte per char and refuses any byte of 0x80 or above.
 */
package com.pelverix.util.http;

/**
 * Http工具.
 */
public class HttpUtil {

    /**
     * @param bytes US-ASCII字节
     * @return 字符串
     * @throws HttpCharsetException 含有US-ASCII以外的字节
     */
    public static String asciiToString(byte[] bytes) throws HttpCharsetException {
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Bytes 0x80 to 0xFF are negative in Java, and the message prints them unsigned, so
            // 0xE9 shows as 233.
            if (bytes[i] < 0) {
                throw new HttpCharsetException("not US-ASCII: " + (bytes[i] & 0xFF));
            }
            chars[i] = (char) bytes[i];
        }
        return new String(chars);
    }
}
