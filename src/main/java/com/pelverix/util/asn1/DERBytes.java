/*
 * Reads the header of one DER element at a given offset: the tag byte and a definite length. It
 * records where the content starts, how long the content is and the element's total length.
 * DERUtil uses these values to step from one sibling element to the next.
 */
package com.pelverix.util.asn1;

/**
 * 读取DER编码数据.
 * <pre>
 * 主要功能包括：
 * 1.根据字节流获取构造符
 * 2.根据字节流获取Tag类型
 * 3.获得实际存放的数据的起始位置
 * 4.获得该元素的数据长度
 * </pre>
 */

public class DERBytes {
    /**
     * Total size of the element: tag byte, length octets and content.
     */
    private int length;
    private int tag;
    private int contentOffset;
    private int contentLength;

    /**
     * Needs at least a tag byte and one length byte at offset, and rejects a declared content
     * length that runs past the end of data.
     */
    public DERBytes(byte[] data, int offset)
            throws DERDecodeException {

        if ((offset + 2) > data.length) {
            throw new DERDecodeException("offset out of range");
        }

        // The byte is stored sign-extended, so 0xFF reads as -1 and 0xA0 as -96; bit tests still
        // see the original low bits.
        tag = data[offset];
        if (tag == -1) {
            throw new DERDecodeException("no data to read");
        }
        readContentLength(data, offset + 1);
        if (contentLength > data.length - contentOffset) {
            throw new DERDecodeException("bytes error");
        }
        // Example: header 30 82 01 00 at offset 0 gives contentOffset 4, contentLength 256 and
        // length 260.
        length = contentOffset - offset + contentLength;
    }

    public int getLength() {
        return this.length;
    }

    /**
     * Bit 0x20 of the tag marks a constructed encoding, such as 0x30 for SEQUENCE.
     */
    public boolean isConstructed() {
        if ((tag & 0x20) != 0) {
            return true;
        }
        return false;
    }

    public int getTag() {
        return this.tag;
    }

    public int getContentOffset() {
        return this.contentOffset;
    }

    public int getContentLength() {
        return this.contentLength;
    }

    /**
     * Short form holds 0 to 127 in one byte; long form gives a count of up to four big-endian
     * length bytes that follow it.
     */
    protected void readContentLength(byte[] data, int offset) throws DERDecodeException {
        contentLength = data[offset];
        this.contentOffset = offset + 1;

        // the length byte is signed, so 0x80 reads as -128
        if (contentLength == -128) {
            throw new DERDecodeException("indefinite-length encoding");
        }
        if (contentLength < 0) {
            int size = contentLength & 0x7F;
            if (size > 4) {
                throw new DERDecodeException("DER length more than 4 bytes");
            }
            this.contentOffset += size;
            if (this.contentOffset >= data.length) {
                throw new DERDecodeException("EOF found reading length");
            }
            contentLength = 0;
            for (int i = 0, j = offset + 1; i < size; j++) {
                int next = data[j] & 0xFF;
                contentLength = (contentLength << 8) + next;

                i++;
            }
            // Four length bytes with the top bit set overflow int into a negative value, which is
            // rejected here.
            if (contentLength < 0) {
                throw new DERDecodeException("corrupted length");
            }
        }
    }
}
