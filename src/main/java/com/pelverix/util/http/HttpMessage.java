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
     * @param line
     *            String
     */
    public void parseHeader(String line) {
        String str = null;
        int j = line.indexOf(':');

        // With no colon, or a colon in the first position, the key stays null and Hashtable.put
        // then throws NullPointerException.
        if (j > 0)
            str = line.substring(0, j).trim();

        // skip the spaces after the colon
        for (j += 1; j < line.length(); j += 1)
            if (line.charAt(j) != ' ')
                break;

        // When there is no colon, j starts at 0, so the whole line becomes the value.
        line = line.substring(j).trim();
        // A repeated header name replaces the earlier value, so only the last one is kept.
        this.header.put(str, line);
    }

    /**
     * 解析起始行.
     *
     * @param line
     *            String
     */
    abstract public void parseStartLine(String line)
            throws ProtocolException;

    /**
     * @param bytes
     *            byte[]
     * @throws ProtocolException
     * @throws HttpCharsetException
     */
    public void parse(byte[] bytes)
            throws ProtocolException, HttpCharsetException {
        // Clears state first so a failed parse never mixes old headers with new ones.
        clear();

        ByteArrayBuffer buf = new ByteArrayBuffer();
        int n = -1;

        int i = 0;

        // read the start line
        for (i = 0; i < bytes.length; i += 1) {
            n = bytes[i];
            if ((n == '\r') || (n == '\n')) {
                // CRLF is consumed as one terminator, while a lone CR or LF also ends the line.
                if (i + 1 < bytes.length
                        && bytes[i + 1] == '\n')
                    i += 1;

                break;
            }

            buf.append((byte) n);
        }

        parseStartLine(HttpUtil.asciiToString(buf.array()));
        buf.clear();
        // A message with no line terminator after the start line is rejected.
        if (i >= bytes.length)
            throw new ProtocolException("abort");

        // header lines, up to the empty line
        for (i += 1; i < bytes.length; i += 1) {
            n = bytes[i];
            if ((n == '\n') || (n == '\r')) {

                // get next char
                n = (i + 1 < bytes.length) ? bytes[i + 1] : -1;
                // Only LF is joined to the current terminator, so CRLF counts as one line break
                // and a bare CR or LF counts as one too.
                if (n == '\n') {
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
        if (i >= bytes.length) {
            throw new ProtocolException("abort");
        }

        // the rest is the content
        buf.clear();
        for (i += 1; i < bytes.length; i += 1)
            buf.append(bytes[i]);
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
