/*
 * Runs TecClient and Demo against TsaStub servers started on free loopback ports. One server is
 * shared by all tests through startTsa and stopTsa. The helper client points a TecClient at a
 * given server with path /tsa and timeout 5000, and the helper cert decodes the signing
 * certificate that a response carries. The tests cover token fields, SHA-1, SHA-256 and SM3
 * digests, and the verify overloads with right and wrong data or certificates. They also cover a
 * request built with no server and the messages for a rejected request and a closed port.
 */
import static org.junit.Assert.*;

import com.pelverix.TecClient;
import com.pelverix.TecClientException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.tsp.TimeStampRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** TecClient and Demo against the stand-in TSA of stubs/, started in-process. */
public class TecClientTest {
    private static HttpServer tsa;
    private static final byte[] PLAIN = "hello".getBytes();

    @BeforeClass
    public static void startTsa() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress().
        tsa = TsaStub.start(0);
    }

    @AfterClass
    public static void stopTsa() {
        tsa.stop(0);
    }

    private static TecClient client(HttpServer server) throws TecClientException {
        TecClient client = new TecClient();
        client.SetHttpServerInfo("127.0.0.1", server.getAddress().getPort(), "/tsa", 5000);
        return client;
    }

    /**
     * This works because the stub adds its certificate to every token it issues.
     */
    private static X509Certificate cert(byte[] resp) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(TecClient.GetTokenCertificate(resp)));
    }

    @Test
    public void demoPrintsAndVerifiesToken() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // One input line gives Demo its host, port, path and timeout. Its output is captured as
        // UTF-8 so the Chinese labels can be matched.
        System.setIn(new ByteArrayInputStream(("127.0.0.1 " + tsa.getAddress().getPort() + " /tsa 5000\n").getBytes()));
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Demo.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
            // The streams are restored and timestamp.tok is deleted from the working directory
            // even when Demo throws.
            new File("timestamp.tok").delete();
        }
        String text = printed.toString("UTF-8");
        // Demo is expected to use SHA1 with 20 digest bytes, and 0 is the success code of
        // verification.
        assertTrue(text, text.contains("时间戳摘要算法 : SHA1"));
        assertTrue(text, text.contains("时间戳摘要数据(20):"));
        assertTrue(text, text.contains("验证时间戳 : 0"));
    }

    @Test
    public void tokenFieldsReadBack() throws Exception {
        byte[] resp = client(tsa).GenTokenByPlain("sha1", PLAIN);
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(PLAIN), TecClient.GetTokenMessageDigest(resp));
        assertEquals("SHA1", TecClient.GetTokenMessageDigestAlg(resp));
        // The stub signs with a 2048-bit RSA key, so the signature is 2048 / 8 = 256 bytes.
        assertEquals(256, TecClient.GetTokenSignature(resp).length);
        assertTrue(cert(resp).getSubjectX500Principal().getName().contains("CN=TSA Stub"));
        assertTrue(Math.abs(TecClient.GetTokenGeneratedTime(resp).getTime() - new Date().getTime()) < 60000);
        // The stub counts serials from 1 for each server, so a positive number is expected.
        assertTrue(Long.parseLong(TecClient.GetTokenSerialNumber(resp)) > 0);
    }

    @Test
    public void sha256AndSm3Tokens() throws Exception {
        byte[] resp = client(tsa).GenTokenByPlain("sha256", PLAIN);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(PLAIN);
        assertEquals("SHA256", TecClient.GetTokenMessageDigestAlg(resp));
        assertArrayEquals(digest, TecClient.GetTokenMessageDigest(resp));
        // 2.16.840.1.101.3.4.2.1 is the SHA-256 OID. The null-certificate and two-argument forms
        // are expected to verify as well.
        assertEquals(0, TecClient.verifyTimeStampToken(digest, "2.16.840.1.101.3.4.2.1", resp, cert(resp)));
        assertEquals(0, TecClient.verifyTimeStampToken(PLAIN, resp, null));
        assertEquals(0, TecClient.verifyTimeStampToken(PLAIN, resp));

        resp = client(tsa).GenTokenByPlain("SM3", PLAIN);
        SM3Digest sm3 = new SM3Digest();
        sm3.update(PLAIN, 0, PLAIN.length);
        byte[] sm3Digest = new byte[32];
        sm3.doFinal(sm3Digest, 0);
        assertEquals("SM3", TecClient.GetTokenMessageDigestAlg(resp));
        assertArrayEquals(sm3Digest, TecClient.GetTokenMessageDigest(resp));
    }

    @Test
    public void verifyOverloads() throws Exception {
        byte[] resp = client(tsa).GenTokenByPlain("sha1", PLAIN);
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(PLAIN);
        byte[] other = "other".getBytes();
        X509Certificate cert = cert(resp);

        assertEquals(0, TecClient.verifyTimeStampToken(PLAIN, resp, cert));
        assertEquals(0, TecClient.verifyTimeStampToken(PLAIN, resp, null));
        assertEquals(0, TecClient.verifyTimeStampToken(PLAIN, resp));
        // 1.3.14.3.2.26 is the SHA-1 OID, paired here with the SHA-1 digest of PLAIN.
        assertEquals(0, TecClient.verifyTimeStampToken(digest, "1.3.14.3.2.26", resp, cert));

        assertEquals(-1, TecClient.verifyTimeStampToken(other, resp, cert));
        assertEquals(-1, TecClient.verifyTimeStampToken(other, resp));
        assertEquals(-1, TecClient.verifyTimeStampToken(MessageDigest.getInstance("SHA-1").digest(other), "1.3.14.3.2.26", resp, cert));

        // A second stub makes its own key and certificate, so its certificate must not verify the
        // first server's token.
        HttpServer otherTsa = TsaStub.start(0);
        try {
            X509Certificate otherCert = cert(client(otherTsa).GenTokenByPlain("sha1", PLAIN));
            assertEquals(-1, TecClient.verifyTimeStampToken(PLAIN, resp, otherCert));
            assertEquals(-1, TecClient.verifyTimeStampToken(digest, "1.3.14.3.2.26", resp, otherCert));
            // With a digest and a null certificate the result is -1, unlike the plain-text form
            // with null, which gave 0 above.
            assertEquals(-1, TecClient.verifyTimeStampToken(digest, "1.3.14.3.2.26", resp, null));
        } finally {
            otherTsa.stop(0);
        }
    }

    @Test
    public void requestWithoutTsa() throws Exception {
        // GenTimeStampReqByPlain needs no server. The request is expected to use SHA-1 and nonce
        // 100 and to ask for the certificate.
        TimeStampRequest request = new TimeStampRequest(TecClient.GenTimeStampReqByPlain(PLAIN));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(PLAIN), request.getMessageImprintDigest());
        assertEquals("1.3.14.3.2.26", request.getMessageImprintAlgOID().getId());
        assertEquals(100, request.getNonce().intValue());
        assertTrue(request.getCertReq());
    }

    @Test
    public void refusedAndUnreachable() throws Exception {
        try {
            client(tsa).GenTokenByDigest(new byte[20], "1.2.3.4");
            fail();
        } catch (TecClientException e) {
            assertEquals("时间戳返回错误:rejection", e.getMessage());
        }

        int closedPort;
        // Closing the ServerSocket at once leaves a port that was free a moment ago with nothing
        // listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TecClient client = new TecClient();
        client.SetHttpServerInfo("127.0.0.1", closedPort, "/tsa", 2000);
        try {
            client.GenTokenByPlain("sha1", PLAIN);
            fail();
        } catch (TecClientException e) {
            // A failed connection is reported with the message for a malformed response.
            assertEquals("获取到的时间戳响应格式不正确", e.getMessage());
        }
    }
}
