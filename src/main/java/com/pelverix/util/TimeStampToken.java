/*
 * Parses a DER-encoded CMS ContentInfo that wraps a SignedData time-stamp token, once, in the
 * constructor. It keeps three things: the raw bytes, the decoded TSTInfo and the SignerInfo set.
 * The getters for the TSTInfo (imprint, serial, nonce, generation time) work at once. Methods that
 * read a signer's attributes first run checkSigner, so setSignerCert must come before
 * verifySignature, getMessageDigest, getSignDigestAlg or getSignEncryptAlg. verifySignature joins
 * these steps: it re-reads the SignedData from the raw bytes and checks the messageDigest
 * attribute against a digest of the TSTInfo bytes. It then checks the signature over the signed
 * attributes with the certificate's public key.
 */
package com.pelverix.util;

import com.pelverix.exception.TecTokenException;
import com.pelverix.util.asn1.DERDecodeException;
import com.pelverix.util.asn1.DEREncodeException;
import com.pelverix.util.asn1.DERUtil;
import com.pelverix.util.asn1.TecIDs;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.tsp.TSTInfo;

/**
 * 获取时间戳签名及验签操作.
 * <pre>
 * 主要功能包括：
 * 1.验证并获得时间戳签名请求参数
 * 2.获得时间戳申请原始数据的摘要值
 * 3.获取时间戳申请原始数据摘要值的摘要算法
 * 4.获得申请时间戳请求的随机数(Nonce)
 * 5.获得时间戳序列号
 * 6.获得时间戳服务器生成时间戳签名的时间
 * 7.获得时间戳服务器签名信息
 * 8.获取时间戳签名中包含的签名者信息
 * 9.获取时戳签名使用的证书
 * 10.验证时间戳签名
 * </pre>
 */


public class TimeStampToken {
    /**
     * The token's SignerInfos, searched by containSignerInfo and by both getSignerInfo overloads;
     * an empty set makes those lookups fail with code 605.
     */
    private ASN1Set signers;


    /**
     * TSTInfo decoded from the encapsulated content; it backs the imprint, serial, nonce and time
     * getters, none of which need a certificate.
     */
    private TSTInfo tstoken;


    /**
     * Raw token bytes, kept so verifySignature and getCertifacate can parse the structure again
     * from the original encoding.
     */
    private byte[] btoken;

    /**
     * Certificate to verify against; it is null until setSignerCert is called, and checkSigner
     * rejects null with code 604.
     */
    private X509Certificate signerCert;

    /**
     * Throws code 602 when the encapsulated content type is not id_ct_TSTInfo, 603 when the
     * imprint length does not fit its hash algorithm, and 502 on any DER decode failure.
     */
    public TimeStampToken(byte[] btoken) throws TecTokenException {


        try {
            ContentInfo
                    token = ContentInfo.getInstance(DERUtil.derDecode(btoken));
            SignedData signeddata = SignedData.getInstance(token.getContent());
            ContentInfo encont = signeddata.getEncapContentInfo();
            if (!TecIDs.id_ct_TSTInfo.equals(encont.getContentType())) {
                throw new TecTokenException(602);
            }
            this.btoken = btoken;
            // The encapsulated content is an OCTET STRING that wraps the DER TSTInfo, so its
            // octets are decoded a second time.
            byte[] encapBytes = ((DEROctetString) encont.getContent()).getOctets();
            ASN1Object tobj = DERUtil.derDecode(encapBytes);
            tstoken = TSTInfo.getInstance(tobj);
            MessageImprint imp = tstoken.getMessageImprint();
            // Example: a SHA256 imprint must be 32 bytes. For an algorithm TecIDs does not list,
            // getHashByteSize gives -1, which no array length equals, so such tokens also fail
            // with 603.
            if (imp.getHashedMessage().length != TecIDs.getHashByteSize(imp.getHashAlgorithm()
                    .getAlgorithm())) {
                throw new TecTokenException(603);
            }
            signers = signeddata.getSignerInfos();
        } catch (DERDecodeException ex) {
            throw new TecTokenException(502);
        }
    }

    public void setSignerCert(X509Certificate signerCert) {
        this.signerCert = signerCert;
    }

    /**
     * A bad signature returns false, while a digest mismatch throws code 603. An unknown algorithm
     * maps to 404, an unusable key to 401, and a SignatureException to a message exception.
     */
    public boolean verifySignature() throws TecTokenException {
        checkSigner();
        try {
            // Index 1 of the outer ContentInfo SEQUENCE is the explicit [0] wrapper that follows
            // the content-type OID; passing true strips that wrapper's header and leaves the
            // SignedData bytes themselves.
            byte[] bsigneddata = DERUtil.readConstructedElementByIndex(btoken, 1, true);
            SignedData signedData = SignedData.getInstance(DERUtil.derDecode(bsigneddata));
            byte[] derEncapContent = DEROctetString.getInstance(signedData.getEncapContentInfo().
                    getContent()).getOctets();
            try {
                // The digest name, such as SHA256, comes from the SignerInfo matched to
                // signerCert; a name the installed providers do not recognise ends in code 404.
                MessageDigest md = MessageDigest
                        .getInstance(getSignDigestAlg());
                md.update(derEncapContent);
                byte[] messageDigest = md.digest();
                byte[] messageDigestInSignerInfo = getMessageDigest();
                // This also fails when the signer has no messageDigest attribute, because
                // getMessageDigest then returns null and Arrays.equals of an array and null is
                // false.
                if (!Arrays.equals(messageDigest, messageDigestInSignerInfo)) {
                    throw new TecTokenException(603);
                }
                ASN1Set signedAttributes = getSignerInfo(signerCert).
                        getAuthenticatedAttributes();
                // Encoding the attributes as a plain DER SET, not in the [0]-tagged form they have
                // inside SignerInfo, gives the byte string that a CMS signer signs over.
                byte[] message = DERUtil.derEncode(signedAttributes);
                // For example, SHA256 and RSA give SHA256withRSA, a standard JCA signature name.
                String alg = getSignDigestAlg() + "with" + getSignEncryptAlg();
                Signature sig = Signature.getInstance(alg);
                sig.initVerify(signerCert.getPublicKey());
                sig.update(message);
                return sig.verify(getSignature());
            } catch (DEREncodeException ex) {
                throw new TecTokenException(502);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                throw new TecTokenException(404);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                throw new TecTokenException(401);
            } catch (SignatureException e) {
                e.printStackTrace();
                throw new TecTokenException("invalid PublicKey");
            }
        } catch (DERDecodeException ex) {
            throw new TecTokenException(502);
        }
    }


    /**
     * Reads the first SignerInfo in the set and never consults signerCert, so it works without
     * setSignerCert.
     */
    public byte[] getSignature() throws TecTokenException {
        return getSignerInfo().getEncryptedDigest().getOctets();
    }


    /**
     * Returns the first value of the messageDigest signed attribute. If there are several such
     * attributes, the last one scanned wins; if there are none, it returns null.
     */
    public byte[] getMessageDigest() throws TecTokenException {
        checkSigner();

        SignerInfo signerInfo = getSignerInfo(signerCert);
        ASN1Set signerAttribute = signerInfo.getAuthenticatedAttributes();
        byte[] messageDigest = null;
        for (int i = 0; i < signerAttribute.size(); i++) {
            Attribute signedAttribute = Attribute.getInstance(signerAttribute.getObjectAt(i));
            if (signedAttribute.getAttrType().equals(TecIDs.id_messageDigest)) {
                ASN1Encodable msg = signedAttribute.getAttrValues().getObjectAt(0);
                ASN1OctetString msgo = DEROctetString.getInstance(msg);
                messageDigest = msgo.getOctets();
            }
        }

        return messageDigest;
    }

    /**
     * Maps the matched signer's digest algorithm OID to a name through TecIDs.getAlgName, which
     * yields null for OIDs it does not list.
     */
    public String getSignDigestAlg() throws TecTokenException {
        checkSigner();

        return TecIDs.getAlgName(getSignerInfo(signerCert).getDigestAlgorithm().getAlgorithm());
    }

    /**
     * Same lookup for the signer's signature algorithm OID, giving names such as RSA or SM2.
     */
    public String getSignEncryptAlg() throws TecTokenException {
        checkSigner();

        return TecIDs.getAlgName(getSignerInfo(signerCert).getDigestEncryptionAlgorithm()
                .getAlgorithm());
    }


    /**
     * Guard shared by the signer-dependent methods: code 604 when no certificate is set, and a
     * message exception when containSignerInfo finds no signer for it.
     */
    protected void checkSigner() throws TecTokenException {

        if (signerCert == null) {
            throw new TecTokenException(604);
        }


        if (!this.containSignerInfo(signerCert)) {
            throw new TecTokenException("验证证书不是时间戳的签名证书");
        }

    }

    public MessageImprint getMessageImprint() {
        return tstoken.getMessageImprint();
    }


    public byte[] getHashedMessage() {
        return tstoken.getMessageImprint().getHashedMessage();
    }


    public String getMessageHashAlg() {
        return TecIDs.getAlgName(tstoken.getMessageImprint().getHashAlgorithm().getAlgorithm());
    }


    public BigInteger getTokenSerialNumber() {
        return tstoken.getSerialNumber().getValue();
    }


    /**
     * A TSTInfo may carry no nonce, in which case this returns null instead of throwing.
     */
    public BigInteger getNonce() {
        return tstoken.getNonce() == null ? null : tstoken.getNonce().getValue();
    }


    /**
     * Code 606 when the GeneralizedTime cannot be parsed into a Date.
     */
    public Date getGenTime() throws TecTokenException {
        try {

            return tstoken.getGenTime().getDate();
        } catch (ParseException e) {
            throw new TecTokenException(606);
        }
    }

    /**
     * Matches on issuer name alone through DERUtil.compareX500Name; unlike
     * getSignerInfo(X509Certificate), it does not compare the serial number.
     */
    public boolean containSignerInfo(X509Certificate signerCert) {
        if (this.signers.size() <= 0) {
            return false;
        }
        SignerInfo signer = null;
        IssuerAndSerialNumber isn = null;

        for (int i = 0; i < signers.size(); i++) {
            signer = SignerInfo.getInstance(this.signers.getObjectAt(i));
            isn = IssuerAndSerialNumber.getInstance(signer.getSID().getId());
            if (DERUtil.compareX500Name(isn.getName(), signerCert.getIssuerDN())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first SignerInfo whose issuer and serial number both match the certificate, or
     * throws code 605 when the set is empty or nothing matches.
     */
    public SignerInfo getSignerInfo(X509Certificate signerCert) throws TecTokenException {
        if (this.signers.size() <= 0) {
            throw new TecTokenException(605);
        }

        SignerInfo signer = null;
        IssuerAndSerialNumber isn = null;
        int i = 0;

        for (i = 0; i < signers.size(); i++) {
            signer = SignerInfo.getInstance(this.signers.getObjectAt(i));
            isn = IssuerAndSerialNumber.getInstance(signer.getSID().getId());
            if (DERUtil.compareX500Name(isn.getName(), signerCert.getIssuerDN())
                    && isn.getSerialNumber().getValue().equals(signerCert.getSerialNumber())) {
                break;
            }
        }

        // i reaches the set size only when the loop ran to the end without a break, meaning no
        // signer matched.
        if (i == signers.size()) {
            throw new TecTokenException(605);
        }
        return signer;
    }

    public SignerInfo getSignerInfo() throws TecTokenException {
        if (this.signers.size() <= 0) {
            throw new TecTokenException(605);
        }

        return SignerInfo.getInstance(this.signers.getObjectAt(0));
    }


    /**
     * Parses the raw token again and returns the DER encoding of the first entry in its
     * certificates set; any failure along the way becomes a message exception.
     */
    public byte[] getCertifacate() throws TecTokenException {
        try {
            ContentInfo
                    token = ContentInfo.getInstance(DERUtil.derDecode(btoken));
            SignedData signeddata = SignedData.getInstance(token.getContent());

            ASN1Set certSet = signeddata.getCertificates();
            ASN1Encodable cert = certSet.getObjectAt(0);

            return ((ASN1Object) cert).getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
            throw new TecTokenException("get cert err");
        }
    }

    public int getSignerNum() {
        return signers.size();
    }

    /**
     * index must lie between 0 and getSignerNum() - 1; the signer's SID is read as an
     * IssuerAndSerialNumber.
     */
    public IssuerAndSerialNumber getSignerIdentifier(int index) {
        SignerInfo signer = SignerInfo.getInstance(signers.getObjectAt(index));
        return IssuerAndSerialNumber.getInstance(signer.getSID().getId());
    }

    /**
     * Returns the TSTInfo held in the field itself, not a copy.
     */
    public TSTInfo getTstoken() {
        return tstoken;
    }

}
