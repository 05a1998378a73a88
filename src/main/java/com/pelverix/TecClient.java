/*
 * Requests timestamp tokens from an HTTP server and reads and checks the responses. An instance
 * holds the server address, port, path and timeout set by SetHttpServerInfo, which must be called
 * before GenTokenByPlain or GenTokenByDigest; those hash the plaintext, build a request carrying
 * the digest, its OID and a fixed BigInteger 100, post its DER encoding, and return the raw
 * response only when the status is granted or grantedWithMods. The static accessors unwrap and
 * parse the token from those response bytes anew on each call. Verification recomputes the
 * plaintext digest with the token's own algorithm and compares it before checking the signature.
 */
package com.pelverix;

import com.pelverix.connection.TecClientHttpConnection;
import com.pelverix.exception.TecTokenException;
import com.pelverix.util.TecClientProcessor;
import com.pelverix.util.TimeStampToken;
import com.pelverix.util.asn1.TecIDs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Store;

public class TecClient{
	/**
	 * Static and returned unchanged by GetVersion.
	 */
	private static String version="1.0";
	//http服务端信息
	private String ip;
	private int port;
	/**
	 * Used if SetHttpServerInfo is never called; ip then stays null and port and timeout stay 0.
	 */
	private String path="/tec";
	private int timeout;


	/**
	 * Indexed by the numeric status parsed from a response: 0 and 1 are accepted, and any other
	 * index picks the text put in the thrown error, e.g. 2 gives rejection.
	 */
	static final String[] status ={
		"granted", 
		"grantedWithMods", 
		"rejection", 
		"waiting", 
		"revocationWarning", 
		"revocationNotification"
	};	
	
	/**
	 * Only stores the values; nothing is checked or connected here, so bad values surface at the
	 * next request.
	 */
	public void SetHttpServerInfo(String aip, int aport, String apath, int atimeout) throws TecClientException{
		ip=aip;
		port=aport;
		path=apath;
		timeout=atimeout;
	}
	
	public byte[] GenTokenByPlain(String digestAlg, byte[] plain ) throws TecClientException{
		byte[] digest = null;
		MessageDigest md = null;
		String digestOid="";
		
		try{
			// A null or empty name uses SHA-1; names compare ignoring case, so "SHA256" and
			// "sha256" both select SHA-256.
			if(digestAlg != null && !digestAlg.equals("") ){
				if(digestAlg.equalsIgnoreCase("sha1")){
					md = MessageDigest.getInstance("SHA1");
					md.update(plain);
					digest = md.digest();
					digestOid = TecIDs.id_SHA1.getId();
				}else if(digestAlg.equalsIgnoreCase("sha256")){
					md = MessageDigest.getInstance("SHA-256");
					md.update(plain);
					digest = md.digest();
					digestOid = TecIDs.id_SHA256.getId();
				}else if(digestAlg.equalsIgnoreCase("SHA384")){
					md = MessageDigest.getInstance("SHA-384");
					md.update(plain);
					digest = md.digest();
					digestOid = TecIDs.id_SHA384.getId();
				}else if(digestAlg.equalsIgnoreCase("SHA512")){
					md = MessageDigest.getInstance("SHA-512");
					md.update(plain);
					digest = md.digest();
					digestOid = TecIDs.id_SHA512.getId();
				}else if(digestAlg.equalsIgnoreCase("SM3")){

					// SM3 goes through Bouncy Castle's lightweight digest instead of a JCA
					// provider; its output is 32 bytes, which sets the buffer size.
					SM3Digest sm3 = new SM3Digest();
					sm3.update(plain, 0, plain.length);
					digest = new byte[32];
					sm3.doFinal(digest, 0);
					digestOid = TecIDs.id_SM3.getId();

				}else{
					// Any other name, e.g. "md5", is hashed with SHA-1 and labelled with the SHA-1
					// OID, so the algorithm used can differ from the one asked for.
					md = MessageDigest.getInstance("SHA1");
					md.update(plain);
					digest = md.digest();
					digestOid = TecIDs.id_SHA1.getId();
				}
			}else{
				md = MessageDigest.getInstance("SHA1");
				md.update(plain);
				digest = md.digest();
				digestOid = TecIDs.id_SHA1.getId();
			}
		}catch(java.security.NoSuchAlgorithmException e1){
			e1.printStackTrace();
			// A missing digest provider becomes a TecClientException carrying code 403.
			throw new TecClientException(403);
		}
		try {
			return GenTokenByDigest( digest,digestOid );
		} catch (TecClientException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public byte[] GenTokenByDigest(byte[] digest, String algId ) throws TecClientException{
		
		TimeStampReq request = TecClientProcessor.generateTimeStampReq( digest, algId, BigInteger.valueOf(100) );
		// The single timeout value is passed for both timeout parameters of the connection.
		TecClientHttpConnection conn = new TecClientHttpConnection(ip, port, path, timeout, timeout);
		byte[] bresp = null;
		try {    
			bresp = conn.sendAndReceive(request.getEncoded());
		} catch (IOException e) {
			e.printStackTrace();
		}
		int statusNum = 0;
		try {
			// Any failure while reading the status, including a response that does not parse,
			// becomes a format error.
			statusNum = TecClientProcessor.parseRespStatus(bresp);
		} catch (Exception e) {
			e.printStackTrace();
			throw new TecClientException("获取到的时间戳响应格式不正确");
		}
	
		// Returns the whole response, not just the token; the static accessors extract the token
		// from it themselves.
		if(statusNum== 0 || statusNum== 1){	
			return bresp;
		}
		
		throw new TecClientException("时间戳返回错误:"+status[statusNum]);

	}
	
	//解析方法
	/**
	 * @param bresp 时间戳数据
	 * @return 时间戳生成时间
	 * @throws TecClientException
	 */
	public static Date GetTokenGeneratedTime(byte[] bresp) throws TecClientException {
		// Each accessor unwraps the token from the full response and parses it again; a
		// TecTokenException is rewrapped with its message appended.
		try {
			TimeStampToken token=null;
			byte[] btoken;


			btoken = TecClientProcessor.parseTimeStampTokenBytes(bresp);
			token = new TimeStampToken(btoken);

			return token.getGenTime();
		} catch (TecTokenException e) {
			e.printStackTrace();
			throw new TecClientException("获取时间戳生成时间失败："+e.getMessage());
		}
	}
	
	public static String GetTokenMessageDigestAlg(byte[] bresp) throws TecClientException {
		try {
			TimeStampToken token=null;
			byte[] btoken;

			btoken = TecClientProcessor.parseTimeStampTokenBytes(bresp);
			token = new TimeStampToken(btoken);
			
			return token.getMessageHashAlg();
		} catch (TecTokenException e) {
			e.printStackTrace();
			throw new TecClientException("获取时间戳摘要算法失败："+e.getMessage());
		}
	}

	public static byte[] GetTokenSignature(byte[] bresp) throws TecClientException {
		try {
			TimeStampToken token=null;
			byte[] btoken;

			btoken = TecClientProcessor.parseTimeStampTokenBytes(bresp);
			token = new TimeStampToken(btoken);

			return token.getSignature();
		} catch (TecTokenException e) {
			e.printStackTrace();
			throw new TecClientException("获取时间戳签名数据失败："+e.getMessage());
		}
	}
	
	/**
	 * @param plain 原文数据
	 * @return 时间戳请求（DER）
	 * @throws IOException 
	 * @throws TecClientException 
	 * 
	 * 方法说明：根据数据原文生成时间戳请求（SHA1摘要）
	 * 验签方法：无需验签
	 * 特殊错误：无
	 */
	public static byte[] GenTimeStampReqByPlain( byte[] plain ) throws TecClientException, IOException{
		byte[] digest = null;
		MessageDigest md = null;
		
		try {
			// Always SHA-1, labelled with the SHA-1 OID.
			md = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			throw new TecClientException(403);
		}
		
		md.update(plain);
		digest = md.digest();
		try {
			return GenTimeStampReqByDigest( digest,  TecIDs.id_SHA1.getId() );
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

	}
	
	/**
	 * 方法说明：根据数据原文按给定的摘要算法生成时间戳请求
	 */
	private static byte[] GenTimeStampReqByPlain( byte[] plain, String algId ) throws TecClientException, IOException{
		try {
			// algId is an OID string, used both to look up the digest in the Bouncy Castle
			// provider and to label the request, so the digest and its label match.
			return GenTimeStampReqByDigest( MessageDigest.getInstance(algId, new BouncyCastleProvider()).digest(plain), algId );
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			throw new TecClientException(403);
		}
	}

	/**
	 * @param digest 数据摘要值
	 * @param algId 摘要哈希算法OID
	 * @return 时间戳请求（DER）
	 * @throws TecClientException 
	 * @throws IOException 
	 * 
	 * 方法说明：根据数据摘要生成时间戳请求
	 * 验签方法：无需验签
	 * 特殊错误：无
	 */
	public static byte[] GenTimeStampReqByDigest( byte[] digest, String algId ) throws TecClientException, IOException{ 
		// Builds and encodes the request without any network call.
		return TecClientProcessor.generateTimeStampReq( digest, algId, BigInteger.valueOf(100) ).getEncoded();
	}

	/**
	 * @param plain 原文数据
	 * @param bresp 时间戳响应数据
	 * @param signerCert 签发者证书
	 * @return 0 验证响应数据成功
	 * @return -1 验证响应数据失败
	 * @throws TecClientException 
	 * @throws IOException 
	 * 
	 * 方法说明：根据数据原文验证时间戳数据
	 * 验签方法：验证TSA颁发的响应数据
	 * 特殊错误：无
	 */
	public static int verifyTimeStampToken( byte[] plain, byte[] bresp, X509Certificate signerCert) throws TecClientException, IOException{
		try {
			// A parse failure raising TSPException yields -1, while IOException propagates to the
			// caller.
			TimeStampResponse response = new TimeStampResponse(bresp);
			
			org.bouncycastle.tsp.TimeStampToken timeStampToken=response.getTimeStampToken();
			
			byte[] tokenDigest = response.getTimeStampToken().getTimeStampInfo().getMessageImprintDigest();
			//生成时间戳请求

			TimeStampRequest request = new TimeStampRequest(GenTimeStampReqByPlain(plain, timeStampToken.getTimeStampInfo().getMessageImprintAlgOID().getId()));
			byte[] plainDigest = request.getMessageImprintDigest();
			// A mismatch returns -1 before any signature check is attempted.
			if(!Arrays.areEqual(tokenDigest, plainDigest)){
				//数据不一致
				return -1;
			}
			try {
				// A caller-supplied certificate takes precedence; otherwise the signer is looked
				// up by SID among certificates embedded in the token, a token with no match
				// returns -1, and only the first match is used.
				if(signerCert != null){
					timeStampToken.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(signerCert));
				}else{
					Store store = timeStampToken.getCertificates();
					Collection certs = store.getMatches(timeStampToken.getSID());
					if(certs.size()==0){
						return -1;
					}
					X509CertificateHolder  crt = (X509CertificateHolder) certs.iterator().next();
					timeStampToken.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(crt)); 
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		} catch (TSPException e) {
			e.printStackTrace();
			return -1;
		}
		// 0 is reached only after both the digest comparison and the signature validation pass.
		return 0;
		
	}

	/**
	 * @param plain 原文数据
	 * @param bresp 时间戳响应数据
	 * @return 验证结果
	 */
	public static int verifyTimeStampToken( byte[] plain, byte[] bresp ) throws TecClientException, TecTokenException, CertificateException{
		TimeStampReq req = null;
		TimeStampToken token=null;
		// Parses with the project's own TimeStampToken and verifies against the certificate
		// embedded in the token, leaving the final result to TecClientProcessor.
		try{
			byte[] btoken= TecClientProcessor.parseTimeStampTokenBytes(bresp);
			token = new TimeStampToken(btoken); 
		}catch (TecTokenException e) {
			e.printStackTrace();
			throw new TecClientException("时间数据格式错误");
		} 
		try {
			req = TimeStampReq.getInstance( GenTimeStampReqByPlain(plain, token.getMessageImprint().getHashAlgorithm().getAlgorithm().getId()));
		} catch (IOException e) {
			e.printStackTrace();
			throw new TecClientException("根据明文生成时间戳请求失败");
		}
		byte[] bytes = token.getCertifacate();
		// Uses the default certificate factory, and a decoding failure throws CertificateException
		// out of this method.
		CertificateFactory cFactory = CertificateFactory.getInstance("X.509");
		X509Certificate signerCert = (X509Certificate) cFactory.generateCertificate(new ByteArrayInputStream(bytes));
		
		return TecClientProcessor.verifyTimeStampToken(req, token, signerCert);
			
	}
	
	/**
	 * @param digest 数据摘要值
	 * @param algId 摘要哈希算法OID
	 * @param bresp 时间戳响应数据
	 * @param signerCert 签发者证书
	 * @return 验证结果
	 */
	public static int verifyTimeStampToken( byte[] digest, String algId, byte[] bresp, X509Certificate signerCert) throws TecClientException{ 
		
		TimeStampReq req = null;
		try {
			// No hashing here: digest must already be computed with the algorithm algId names, and
			// the request is built only to carry them into the comparison.
			req = TimeStampReq.getInstance(GenTimeStampReqByDigest( digest,  algId));
		} catch (IOException e) {
			e.printStackTrace();
			throw new TecClientException("生成时间戳请求失败");
		}
		
		TimeStampToken token=null;
		try{
			byte[] btoken= TecClientProcessor.parseTimeStampTokenBytes(bresp);
			token = new TimeStampToken(btoken); 
		}catch (TecTokenException e) {
			e.printStackTrace();
			throw new TecClientException("时间戳格式错误");
		} 
		
		return TecClientProcessor.verifyTimeStampToken(req, token, signerCert);
	}
	
	/**
	 * @param bresp 时间戳数据
	 * @return 时间戳序列号
	 * @throws TecClientException
	 */
	public static String GetTokenSerialNumber(byte[] bresp) throws TecClientException {
		try {
			TimeStampToken token=null;
			byte[] btoken;
			
			btoken = TecClientProcessor.parseTimeStampTokenBytes(bresp);
			token = new TimeStampToken(btoken);

			return token.getTokenSerialNumber().toString();
		} catch (TecTokenException e) {
			e.printStackTrace();
			throw new TecClientException("获取时间戳序列失败"+e.getMessage());
		}
	}
	
	/**
	 * @param bresp 时间戳数据
	 * @return 时间戳摘要数据
	 * @throws TecClientException
	 */
	public static byte[] GetTokenMessageDigest(byte[] bresp) throws TecClientException {
		try {
			TimeStampToken token=null;
			byte[] btoken;

			btoken = TecClientProcessor.parseTimeStampTokenBytes(bresp);
			token = new TimeStampToken(btoken);

			return token.getHashedMessage();
		} catch (TecTokenException e) {
			e.printStackTrace();
			throw new TecClientException("获取时间戳摘要数据失败"+e.getMessage());
		}
	}

	/**
	 * @param bresp 时间戳数据
	 * @return 时间戳中的证书
	 * @throws TecClientException
	 */
	public static byte[] GetTokenCertificate(byte[] bresp) throws TecClientException {
		try {
			TimeStampToken token=null;
			byte[] btoken;

			btoken = TecClientProcessor.parseTimeStampTokenBytes(bresp);
			token = new TimeStampToken(btoken);

			// Returns the raw certificate bytes, which Demo decodes as X.509.
			return token.getCertifacate();
		} catch (TecTokenException e) {
			e.printStackTrace();
			throw new TecClientException("获取时间戳中证书失败"+e.getMessage());
		}
	}
	
	public static String GetVersion(){	
		return version;
	}
	
}
