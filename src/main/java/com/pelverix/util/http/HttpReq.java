package com.pelverix.util.http;

import com.pelverix.util.ByteArray;

import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Enumeration;

/**
 *Http请求.
 */
public class HttpReq extends HttpMessage {
    /**
     * the method of request.
     */
    private String method;

    /**
     * the http protocol version.
     */
    private String httpVersion;

    /**
     * host.
     */
    private String host;

    /**
     * port.
     */
    private int port = -1;

    /**
     * Initialize a new instance of HttpReq.
     */
    public HttpReq() {
    }

    /**
     * 清空.
     */
    public void clear() {
        super.clear();
        this.method = "";
        this.httpVersion = "";
        this.host = "";
        this.port = -1;
    }

    /**
     * parse the start line.
     */
    public void parseStartLine(String line) throws ProtocolException {
        char c = ' ';

        int j = 0;
        int k = 0;

        for (j = 0; j < line.length(); j += 1)
            if (line.charAt(j) != c)
                break;

        // Throws StringIndexOutOfBoundsException when no space follows the method, because k is
        // -1.
        k = line.indexOf(c, j);
        this.method = line.substring(j, k);

        for (j = k + 1; j < line.length(); j += 1)
            if (line.charAt(j) != c)
                break;

        k = line.indexOf(c, j);
        // Only an absolute URL is accepted here; a path such as "/index" fails in parseURL.
        String url = line.substring(j, k);

        parseURL(url);

        for (j = k + 1; j < line.length(); j += 1)
            if (line.charAt(j) != c)
                break;

        // Takes exactly 8 characters, for example "HTTP/1.1"; a shorter remainder throws.
        this.httpVersion = line.substring(j, 8 + j);
    }

    /**
     * @param spec
     *            String
     * @throws ProtocolException
     */
    public void parseURL(String spec) throws ProtocolException {

        URL url = null;

        try {
            url = new URL(spec);
            // The scheme is compared without regard to case, and only http passes, so https is
            // refused.
            if ((url == null)
                    || (!url.getProtocol().toUpperCase().equals("HTTP"))) {
                throw new ProtocolException("not http protocol.");
            }
        } catch (MalformedURLException e1) {
            throw new ProtocolException("http protocol format error");
        }

        // the scheme must be followed by two slashes.
        int i = spec.indexOf(':');

        // Written as "http:/x", the string still needs "//" after the colon even if URL accepted
        // it.
        if ((spec.charAt(1 + i) != '/')
                || (spec.charAt(2 + i) != '/'))
            throw new ProtocolException("http protocol format error");
        // Skips ":" and "//" so that i points to the first character of the host.
        i += 3;

        // host and port end where the path begins
        int end = spec.indexOf('/', i);
        if (end == -1)
            end = spec.length();

        int j = spec.indexOf(':', i);

        // A colon after the first slash belongs to the path and is not taken as a port separator.
        if (j == -1 || j > end) {
            this.host = spec.substring(i, end);
            // With no explicit port, 80 is used.
            this.port = 80;
        } else {
            this.host = spec.substring(i, j);
            this.port = Integer.parseInt(spec.substring(j + 1, end));
        }
    }

    /**
     * @return the request method
     */
    public String getMethod() {
        return this.method;
    }

    /**
     * @return http version
     */
    public String getVersion() {
        return this.httpVersion;
    }

    /**
     * Returns the host name of the request target.
     *
     * @return String host name
     */
    public String getHost() {
        return this.host;
    }

    /**
     * Returns the port of the request target.
     *
     * @return int port
     */
    public int getPort() {
        return this.port;
    }

    /**
     * @return string value of the http req.
     */
    public String toString() {
        StringBuffer sbuf = new StringBuffer();

        // The request line is not kept, so a fixed label is printed instead.
        sbuf.append("Http Start line...");
        sbuf.append(System.getProperty("line.separator"));

        Enumeration eKeys = getHeaderKeys();
        while (eKeys.hasMoreElements()) {
            String key = (String) eKeys.nextElement();
            String value = getHeaderValue(key);
            sbuf.append(key + ": " + value);
            sbuf.append(System.getProperty("line.separator"));
        }

        // Before any parse the content is null, so the hex dump is skipped.
        if (getContent() == null)
            return sbuf.toString();

        String[] nList;
        nList = ByteArray.toHexStringArray(getContent());
        int i = 0;
        int n = 0;

        // hex dump, 16 bytes per line
        for (i = 0, n = 0; i < nList.length; ++i, ++n) {
            // A line break is written before every 17th byte, so each line holds at most 16 bytes.
            if (n == 0x10) {
                sbuf.append(System.getProperty("line.separator"));
                n = 0;
            }

            sbuf.append(nList[i] + "  ");
        }

        // Ends a partial last line; a full line already ended when n was reset.
        if (n != 0)
            sbuf.append(System.getProperty("line.separator"));
        return sbuf.toString();
    }
}
