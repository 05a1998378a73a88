/*
 * Builds RFC 3161 time-stamp requests with Bouncy Castle, reads the status and the token out of a
 * DER response, and checks a token against the request it is given. The methods are static and
 * share no state.
 */
package com.pelverix.util;

import com.pelverix.exception.TecTokenException;
import com.pelverix.util.asn1.DERDecodeException;
import com.pelverix.util.asn1.DERUtil;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * 时间戳请求的生成与响应的解析、验证.
 */
public class TecClientProcessor {

    public static TimeStampReq generateTimeStampReq(byte[] digest, String algId, BigInteger nonce) {
        MessageImprint imprint = new MessageImprint(new AlgorithmIdentifier(new ASN1ObjectIdentifier(algId)), digest);
        // No policy and no extensions are set; certReq TRUE asks the authority to put its signing
        // certificate in the token.
        return new TimeStampReq(imprint, null, new ASN1Integer(nonce), ASN1Boolean.TRUE, null);
    }

    /**
     * @param resp 时间戳响应（DER）
     * @return 响应状态（PKIStatus）
     */
    public static int parseRespStatus(byte[] resp) {
        // The PKIStatus values are 0 granted, 1 grantedWithMods and 2 rejection, with higher
        // values for waiting and revocation notices.
        return TimeStampResp.getInstance(resp).getStatus().getStatus().intValue();
    }

    /**
     * @param resp 时间戳响应（DER）
     * @return 时间戳（DER）
     * @throws TecTokenException
     */
    public static byte[] parseTimeStampTokenBytes(byte[] resp) throws TecTokenException {
        try {
            // The token is the second element of the TimeStampResp SEQUENCE, after the status. A
            // failed decode, including one on a response that has no second element, becomes error
            // 502.
            return DERUtil.readConstructedElementByIndex(resp, 1, false);
        } catch (DERDecodeException e) {
            throw new TecTokenException(502);
        }
    }

    /**
     * @return 0 验证成功, -1 验证失败
     */
    public static int verifyTimeStampToken(TimeStampReq req, TimeStampToken token, X509Certificate signerCert) {
        MessageImprint imprint = req.getMessageImprint();
        // The hash algorithm OID and the digest bytes must both match the request, or -1 is
        // returned before any signature check.
        if (!imprint.getHashAlgorithm().getAlgorithm().equals(token.getMessageImprint().getHashAlgorithm().getAlgorithm())
                || !Arrays.equals(imprint.getHashedMessage(), token.getHashedMessage())) {
            return -1;
        }
        token.setSignerCert(signerCert);
        try {
            return token.verifySignature() ? 0 : -1;
        } catch (TecTokenException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
