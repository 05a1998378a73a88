/*
 * Tests HttpResp and HttpReq parsing of the status or request line, headers and body, toString
 * output, absolute request URLs, URL rules, and the refusal of malformed or non-ASCII messages.
 */
package com.pelverix.util.http;

import static org.junit.Assert.*;

import java.net.ProtocolException;

import org.junit.Test;

public class HttpMessageTest {

    @Test
    public void responseParsed() throws Exception {
        HttpResp resp = new HttpResp();
        resp.parse("HTTP/1.1 200 OK\r\nContent-Type: application/timestamp-reply\r\nX-Test: a b\r\n\r\nhi".getBytes());
        String text = resp.toString();
        assertTrue(text, text.startsWith("HTTP/1.1 200 OK"));
        // toString lists the body bytes in hex separated by two spaces, so hi shows as 68 and 69.
        assertTrue(text, text.contains("68  69  "));
        assertEquals("application/timestamp-reply", resp.getHeaderValue("Content-Type"));
        assertEquals("a b", resp.getHeaderValue("X-Test"));
        assertArrayEquals("hi".getBytes(), resp.getContent());
    }

    @Test
    public void requestParsed() throws Exception {
        HttpReq req = new HttpReq();
        // Host and port come from the absolute URL in the request line, since no Host header is
        // given.
        req.parse("POST http://127.0.0.1:8318/tsa HTTP/1.1\r\nContent-Length: 2\r\n\r\nab".getBytes());
        assertEquals("POST", req.getMethod());
        assertEquals("127.0.0.1", req.getHost());
        assertEquals(8318, req.getPort());
        assertEquals("HTTP/1.1", req.getVersion());
        assertEquals("2", req.getHeaderValue("Content-Length"));
        assertArrayEquals("ab".getBytes(), req.getContent());
    }

    @Test
    public void urlRules() throws Exception {
        HttpReq req = new HttpReq();
        // The colon after the path is not taken as a port, so the port falls back to 80. An https
        // URL is refused with ProtocolException.
        req.parseURL("http://tsa.test/a:b");
        assertEquals("tsa.test", req.getHost());
        assertEquals(80, req.getPort());
        try {
            req.parseURL("https://tsa.test/");
            fail();
        } catch (ProtocolException expected) {
        }
    }

    @Test
    public void malformedMessagesRefused() throws Exception {
        try {
            // Headers that are not ended by a blank line are refused.
            new HttpResp().parse("HTTP/1.1 200 OK\r\nX-Test: a\r\n".getBytes());
            fail();
        } catch (ProtocolException expected) {
        }
        try {
            // é encoded as UTF-8 gives bytes above 0x7F, which the parser refuses as non-ASCII.
            new HttpResp().parse("HTTP/1.1 200 OK\r\nX-Test: \u00e9\r\n\r\n".getBytes("UTF-8"));
            fail();
        } catch (HttpCharsetException expected) {
        }
    }
}
