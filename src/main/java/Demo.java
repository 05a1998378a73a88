/*
 * Runs an interactive check of the timestamp client: reads server settings from standard input,
 * requests a token for a fixed four-byte plaintext hashed with SHA-1, saves the raw response to
 * timestamp.tok, prints the fields read from it, then decodes the embedded signer certificate and
 * verifies the response against the same plaintext. The response bytes bresp are the one piece of
 * state carried along the whole path, and every static accessor parses them again on its own.
 */
import com.pelverix.TecClient;
import com.pelverix.TecClientException;
import com.pelverix.exception.TecTokenException;
import com.pelverix.util.ByteArray;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Demo {

	public static void main( String[] args ) throws IOException, TecTokenException, CertificateException
	{
		byte[] b = new byte[4];
		
		try {
			System.out.println("#################TEC test Program################");
			TecClient tecClient = new TecClient();
			String[] param=null;
			// Repeats the prompt until splitting the line on single spaces gives exactly four
			// tokens.
			do{

				System.out.println("请输入http服务地址、端口、内部路径和超时时间。格式为：ip port path timeout");
				BufferedReader buf = new BufferedReader(new InputStreamReader(System.in));
				String str = buf.readLine();
				param = str.split(" ");


			}while(param.length != 4);
			// Port and timeout are parsed as integers, so a non-numeric value throws
			// NumberFormatException out of main.
			tecClient.SetHttpServerInfo(param[0],Integer.parseInt(param[1]),  param[2],  Integer.parseInt(param[3]));
			
			System.out.println("正在获取时间戳 ...");

			// b is hashed here and hashed again during verification at the end, so the same bytes
			// must reach both calls or the digests will not match.
			byte[] bresp = tecClient.GenTokenByPlain("sha1", b);
			System.out.println("获取时间戳完毕");
			
			try{ 
				File tokenFile = new File("timestamp.tok"); 
				// try-with-resources closes the stream even when the write fails, and a failure
				// here is only printed, so parsing still runs on the in-memory response.
				try(FileOutputStream tokenOut = new FileOutputStream(tokenFile)){ 
					tokenOut.write(bresp);  
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			System.out.println("\n时间戳数据解析如下：");
			System.out.println("时间戳生成日期: "+TecClient.GetTokenGeneratedTime(bresp));
			System.out.println("时间戳序列号 : "+TecClient.GetTokenSerialNumber(bresp));
			System.out.println("时间戳摘要算法 : "+TecClient.GetTokenMessageDigestAlg(bresp));
			String[] digests = ByteArray.toHexStringArray(TecClient.GetTokenMessageDigest(bresp));
			System.out.println("时间戳摘要数据("+digests.length+"):");
			for(int i=0;i<digests.length;i++){
				System.out.print(digests[i]);
			}
			String[] sig = ByteArray.toHexStringArray(TecClient.GetTokenSignature(bresp));
			System.out.println("\n时间戳签名数据("+sig.length+"):");
			for(int i=0;i<sig.length;i++){
				System.out.print(sig[i]);
			}
			String [] cert = ByteArray.toHexStringArray(TecClient.GetTokenCertificate(bresp));
			System.out.println("\n时间戳证书("+cert.length+"):");
			for(int i=0;i<cert.length;i++){
				System.out.print(cert[i]);
			}
			System.out.println("\n");

			String ver = TecClient.GetVersion();
			System.out.println("版本号"+ver+"\n");
			
			
			X509Certificate tsacert = null;
			try{
				// A decoding failure is only printed; tsacert then stays null and verification
				// falls back to the certificate carried inside the token.
				CertificateFactory cf = CertificateFactory.getInstance("X.509", new BouncyCastleProvider());  
				tsacert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(TecClient.GetTokenCertificate(bresp)));
			}catch(Exception e){
				e.printStackTrace();
			}
						
			// Prints 0 when the imprint matches b and the signature validates, -1 otherwise.
			System.out.println("\n验证时间戳 : "+TecClient.verifyTimeStampToken(b, bresp, tsacert));
		} catch (TecClientException e) {
			e.printStackTrace();
		}
	}
}
