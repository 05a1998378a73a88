package com.pelverix.util.http;

import com.pelverix.util.ByteArrayBuffer;

import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Http消息.
 */
public abstract class HttpMessage {
    /**
     * 头信息.
     */
    private Hashtable header = new Hashtable();

    /**
     * 内容集.
     */
    private byte[] content;

    /**
     * 构造函数.
     */
    public HttpMessage() {
    }

    /**
     * 清空.
     */
    protected void clear() {
        this.header.clear();
        this.content = null;
    }

    /**
     * 解析头信息.
     *
     * @param paramString
     *            String
     */
    public void parseHeader(String paramString) {
        String str = null;
        int i = 32;
        int j = paramString.indexOf(':');

        // With no colon, or a colon in the first position, the key stays null and Hashtable.put
        // then throws NullPointerException.
        if (j > 0)
            str = paramString.substring(0, j).trim();

        // skip the spaces after the colon
        for (j += 1; j < paramString.length(); j += 1)
            if (paramString.charAt(j) != i)
                break;

        // When there is no colon, j starts at 0, so the whole line becomes the value.
        paramString = paramString.substring(j).trim();
        // A repeated header name replaces the earlier value, so only the last one is kept.
        this.header.put(str, paramString);
    }

    /**
     * 解析起始行.
     *
     * @param paramString
     *            String
     */
    abstract public void parseStartLine(String paramString)
            throws ProtocolException;

    /**
     * @param paramArrayOfByte
     *            byte[]
     * @throws ProtocolException
     * @throws HttpCharsetException
     */
    public void parse(byte[] paramArrayOfByte)
            throws ProtocolException, HttpCharsetException {
        // Clears state first so a failed parse never mixes old headers with new ones.
        clear();

        ByteArrayBuffer buf = new ByteArrayBuffer();
        int n = -1;

        int i = 0;
        int r = 13; // \r
        int j = 10; // \n

        // read the start line
        for (i = 0; i < paramArrayOfByte.length; i += 1) {
            n = paramArrayOfByte[i];
            if ((n == r) || (n == j)) {
                // CRLF is consumed as one terminator, while a lone CR or LF also ends the line.
                if (i + 1 < paramArrayOfByte.length
                        && paramArrayOfByte[i + 1] == j)
                    i += 1;

                break;
            }

            buf.append((byte) n);
        }

        parseStartLine(HttpUtil.asciiToString(buf.array()));
        buf.clear();
        // A message with no line terminator after the start line is rejected.
        if (i >= paramArrayOfByte.length)
            throw new ProtocolException("abort");

        // header lines, up to the empty line
        for (i += 1; i < paramArrayOfByte.length; i += 1) {
            n = paramArrayOfByte[i];
            if ((n == j) || (n == r)) {

                // get next char
                n = (i + 1 < paramArrayOfByte.length) ? paramArrayOfByte[i + 1] : -1;
                // Only LF is joined to the current terminator, so CRLF counts as one line break
                // and a bare CR or LF counts as one too.
                if (n == j) {
                    i += 1;
                }
                // parse line
                if (buf.isEmpty())
                    break;
                parseHeader(HttpUtil.asciiToString(buf.array()));
                buf.clear();
                continue;
            }

            buf.append((byte) n);
        }

        // A message with no empty line after its headers is rejected, even when no body is
        // expected.
        if (i >= paramArrayOfByte.length) {
            throw new ProtocolException("abort");
        }

        // the rest is the content
        buf.clear();
        for (i += 1; i < paramArrayOfByte.length; i += 1)
            buf.append(paramArrayOfByte[i]);
        // The content is every byte after the empty line; for an empty body this is an empty
        // array, not null.
        this.content = buf.array();
    }

    /**
     * 返回内容.
     *
     * @return byte[]
     */
    public byte[] getContent() {
        return this.content;
    }

    /**
     * @return String the header value, or null if the key is absent
     */
    public String getHeaderValue(String key) {
        if (this.header.containsKey(key))
            return (String) this.header.get(key);
        return null;
    }

    public Enumeration getHeaderKeys() {
        return this.header.keys();
    }
}
