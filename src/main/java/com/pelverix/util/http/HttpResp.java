/*
 * Parses an HTTP response status line into its version, numeric code and reason, while the
 * inherited parse splits headers and body. Because the parent's parse calls clear before
 * parseStartLine, the fields always describe the last parsed message. toString renders everything
 * back as text, with the body as a hex dump.
 */
package com.pelverix.util.http;

import com.pelverix.util.ByteArray;

import java.util.Enumeration;

/**
 * Http响应.
 */
public class HttpResp extends HttpMessage {
    /**
     * HTTP协议版本.
     */
    private String serverVersion = "";

    /**
     * 响应代码.
     */
    private int responseCode = -1;

    /**
     * 响应原因
     */
    private String responseReason = "";

    /**
     * 构造函数.
     */
    public HttpResp() {
    }

    /**
     * 解析起始行.
     *
     * @param line
     *            String
     */
    public void parseStartLine(String line) {
        int p = 0;

        // The version ends at the first space, so a line with no space makes substring throw.
        p = line.indexOf(' ');
        this.serverVersion = line.substring(0, p);

        // skip the spaces after the version
        for (; p < line.length(); p += 1)
            if (line.charAt(1 + p) != ' ')
                break;

        // the response code .
        int j = 4;
        // The loop leaves p on the last space before the code, and adding 4 lands just past a
        // three-digit code. For "HTTP/1.1 200 OK", p goes from 8 to 12, the code is substring(9,
        // 12) = "200" and the reason is "OK".
        p += j;
        this.responseCode = Integer.parseInt(line
                .substring(p - j + 1, p));

        // the reason line .
        this.responseReason = line.substring(p).trim();
    }

    /**
     * 清空.
     */
    public void clear() {
        // Restores the field initializers' defaults before each new parse.
        super.clear();
        this.responseReason = "";
        this.responseCode = -1;
        this.serverVersion = "";
    }

    /**
     * @return http resp string value.
     */
    public String toString() {
        StringBuffer sbuf = new StringBuffer();
        // Before any parse this prints the defaults, with code -1.
        sbuf.append(serverVersion + " " + responseCode + " "
                + responseReason);
        sbuf.append(System.getProperty("line.separator"));

        Enumeration eKeys = getHeaderKeys();
        while (eKeys.hasMoreElements()) {
            String key = (String) eKeys.nextElement();
            String value = getHeaderValue(key);
            sbuf.append(key + ": " + value);
            sbuf.append(System.getProperty("line.separator"));
        }

        int i = 0;
        int n = 0;
        String[] nList = ByteArray.toHexStringArray(getContent());

        // hex dump, 16 bytes per line
        for (i = 0, n = 0; i < nList.length; ++i, ++n) {
            // A line break goes in before every 17th byte, so each line holds 16 hex values.
            if (n == 0x10) {
                sbuf.append(System.getProperty("line.separator"));
                n = 0;
            }

            sbuf.append(nList[i] + "  ");
        }

        // n is zero only when the body has no bytes, so a non-empty dump always ends its last
        // line.
        if (n != 0) {
            sbuf.append(System.getProperty("line.separator"));
        }
        return sbuf.toString();
    }
}
