/*
 * Sends one DER time-stamp request as an HTTP/1.0 POST over a plain socket and returns the body of
 * the reply. Each call opens its own connection with the stored timeouts and writes a hand-built
 * header followed by the request. It then reads until the server closes the stream and lets
 * HttpResp split off the body. The socket is closed in every case.
 */
package com.pelverix.connection;

import com.pelverix.util.http.HttpCharsetException;
import com.pelverix.util.http.HttpResp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 通过HTTP向时间戳服务发送请求并接收响应.
 */
public class TecClientHttpConnection {
    private String ip;
    private int port;
    private String path;
    private int connectTimeout;
    private int readTimeout;

    public TecClientHttpConnection(String ip, int port, String path, int connectTimeout, int readTimeout) {
        this.ip = ip;
        this.port = port;
        this.path = path;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * @param request 时间戳请求（DER）
     * @return 响应内容
     * @throws IOException
     */
    public byte[] sendAndReceive(byte[] request) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, port), connectTimeout);
            // Both timeouts are in milliseconds, and 0 means wait without limit, as Socket defines
            // them.
            socket.setSoTimeout(readTimeout);

            // HTTP/1.0 with Connection: close makes the server end the stream after replying, and
            // the read loop below relies on that to stop.
            String head = "POST " + path + " HTTP/1.0\r\n"
                    + "Host: " + ip + ":" + port + "\r\n"
                    + "Content-Type: application/timestamp-query\r\n"
                    + "Content-Length: " + request.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes("US-ASCII"));
            out.write(request);
            out.flush();

            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) != -1; ) {
                reply.write(b, 0, n);
            }

            HttpResp resp = new HttpResp();
            resp.parse(reply.toByteArray());
            return resp.getContent();
        } catch (HttpCharsetException e) {
            throw new IOException(e.getMessage());
        } finally {
            socket.close();
        }
    }
}
