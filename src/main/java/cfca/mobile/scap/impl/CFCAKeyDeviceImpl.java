/*
 * A key device that wraps one driver and keeps a cached list of its certificates. getInstance and
 * initCerts fill the cache from the driver. Deleting or importing a certificate calls the driver
 * first and then rebuilds the whole cache. createCertReq has the driver generate an RSA key pair
 * and sign a PKCS#10 request for it, returning the request as Base64. changePassword delegates to
 * the driver.
 */
package cfca.mobile.scap.impl;

import android.content.Context;

import cfca.mobile.constant.CFCAPublicConstant;
import cfca.mobile.constant.PKCSUtil;
import cfca.mobile.exception.CodeException;
import cfca.mobile.keydevice.NJGovPrivateInterface;
import cfca.mobile.scap.CFCACertificate;
import cfca.mobile.scap.CFCAKeyDevice;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.cipher.JKey;
import org.bouncycastle.util.encoders.Base64;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CFCAKeyDeviceImpl implements CFCAKeyDevice, Serializable {
	
	private static final long serialVersionUID = -3537793758228766276L;

	/**
	 * Instances are created only by getInstance.
	 */
	private CFCAKeyDeviceImpl() {}
	
	private CFCAKeyDriver driver;
	
	public CFCAKeyDriver getDriver() {
		return driver;
	}

	public void setDriver(CFCAKeyDriver driver) {
		this.driver = driver;
	}
	
	/**
	 * Replaced as a whole by initCerts, never edited in place. Every certificate in it refers back
	 * to this device.
	 */
	private List<CFCACertificate> certificates;

	public void setCertificates(List<CFCACertificate> certificates) {
		this.certificates = certificates;
	}

	public List<CFCACertificate> getCertificates() {
		return certificates;
	}
 
	
	/**
	 * 配置数据
	 */
	private int publicKeyLen_1024 = 1024;
	private int publicKeyLen_2048 = 2048;
	
	
	/**
	 * The driver is set before certificates are built because each certificate signs through this
	 * device. One unparsable certificate aborts the whole call with S_INVALID_CERTIFICATE. A null
	 * or empty driver list gives an empty certificate list, not null.
	 */
	public static CFCAKeyDeviceImpl getInstance(CFCAKeyDriver driver, int deviceType, String deviceName, Context context) 
			throws CodeException {
		
		CFCAKeyDeviceImpl device = new CFCAKeyDeviceImpl();
		
		device.setDriver(driver);

		List<byte[]> certDerLst = driver.getX509Certificates(context);
		
		List<CFCACertificate> certLst = new ArrayList<CFCACertificate>();
		
		if(certDerLst != null && certDerLst.size() > 0){
			
			for (byte[] certDer : certDerLst) {
				certLst.add(CFCACertificateImpl.getInstance(certDer, device));
			}
		}
		
		device.setCertificates(certLst);
		
		return device;
	}
	
	
	/**
	 * Builds a fresh list and installs it only after every certificate parses. A parse failure
	 * therefore leaves the previous list in place.
	 */
	private void initCerts(Context context) throws CodeException {
		
		List<byte[]> certDerLst = driver.getX509Certificates(context);
		List<CFCACertificate> certLst = new ArrayList<CFCACertificate>();
		
		if(certDerLst != null && certDerLst.size() > 0){
			for (byte[] certDer : certDerLst) {
				certLst.add(CFCACertificateImpl.getInstance(certDer, this));
			}
		}
 		
		setCertificates(certLst);
	
	}
	
	/**
	 * The driver must also implement NJGovPrivateInterface, or the cast throws ClassCastException.
	 * The cache is reloaded only after the driver deletes without throwing.
	 */
	public void deleteCertificate(Context context, CFCACertificate cert) throws CodeException {
		
		if( context == null || cert == null ) {
			throw new CodeException(CodeException.S_INVALID_PARAMETER, "参数无效!");
		}
		
		((NJGovPrivateInterface)driver).deleteCertificate(context, cert);
		
		initCerts(context);
	} 
	
	/**
     * @param base64x509Cert ：base64编码的证书
     */
	public void importX509Certificate(String base64x509Cert, Context context) throws CodeException {
		
		// Base64 text whose length is not a multiple of four, such as unpadded or line-wrapped
		// input, is rejected before decoding.
		if (base64x509Cert == null || base64x509Cert.length() == 0 || context == null 
				|| base64x509Cert.length() % 4 != 0) {
			throw new CodeException(CodeException.S_INVALID_PARAMETER, "参数无效");
		}
		
		byte[] certDer = null;
		
		try {
			certDer = Base64.decode(base64x509Cert);
		} catch (Exception e) {
			throw new CodeException(CodeException.S_INVALID_PARAMETER, "参数无效");
		}
		
		// If the driver throws here, initCerts does not run and the cached list stays as it was.
		driver.importX509Certificate(certDer, context);
		
		initCerts(context);
		
	}
	
	/**
	 * 生成P10证书请求
	 * @param pin：设备密码
	 * @return :base64编码的P10证书请求，或者CodeException异常
	 */
	public String createCertReq(CFCAPublicConstant.CertificateType certType, String pin, Context context) 
			throws CodeException {
		
		if( pin == null || pin.length() == 0 || context == null ) {
			
			throw new CodeException(CodeException.S_INVALID_PARAMETER, "参数无效");
		}
		
		System.out.println("DevideImpl.createCertReq()");
		
		try {
				
			// Any CodeException from createP10Req is rethrown unchanged, so driver error codes
			// reach the caller.
			return createP10Req(certType, pin, context);
			
		} catch(CodeException cfcae) {
			throw cfcae;
		}
		
	}
	
	/**
	 * 产生P10证书请求
	 * @param certType : 证书类型，密钥均为2048位
	 * @param pin：设备密码
	 * @return 返回P10格式的CertificationRequest(base64编码)
	 */
	private String createP10Req(CFCAPublicConstant.CertificateType certType, String pin, Context context) throws CodeException {
		
		if( pin == null || pin.length() == 0 || context == null ) {
			
			throw new CodeException(CodeException.S_INVALID_PARAMETER, "参数无效");
		}
		
		try{
			
			// The key is 2048 bits for every type: 1024 bits is too weak for a new certificate. The
			// header must match the key length it prefixes.
			int keyLen = publicKeyLen_2048;
			
			byte[] certType_byte = PKCSUtil.CERT_2048_HEADER;
			
			// This branch assigns the values already set above, so the result does not depend on
			// certType.
			if(certType == CFCAPublicConstant.CertificateType.RSA2048){
				keyLen = publicKeyLen_2048;
				
				certType_byte = PKCSUtil.CERT_2048_HEADER;
			}
			
			// The returned public key encoding serves twice: as the key material for the request,
			// and as the identifier passed to signMessage below.
			byte[] pubKeyEncode = 
					driver.createRSAKey(pin, context, keyLen);
			
			byte[] pubKeyObjDer = new byte[certType_byte.length+pubKeyEncode.length];  
			
			System.arraycopy(certType_byte, 0, pubKeyObjDer, 0, certType_byte.length);
			System.arraycopy(pubKeyEncode, 0, pubKeyObjDer, certType_byte.length, pubKeyEncode.length);
			

			JKey nJKey = new JKey("RSA_Public", pubKeyObjDer);
			
			// Every request carries this fixed subject name, whatever the inputs.
			X509Name nX509Name = new X509Name("CN=CFCA@Mobile@Android@1.0,OU=Customers,O=CFCA,C=CN");
			
			// Must agree with the SHA1_RSA hash and PKCS1 type passed to signMessage below,
			// because the request declares this algorithm for its signature.
			DERObjectIdentifier oid = PKCSObjectIdentifiers.sha1WithRSAEncryption;
			 
			AlgorithmIdentifier nAlgorithmiId = new AlgorithmIdentifier(oid, null);
			 
			SubjectPublicKeyInfo nSubjectPublicKeyInfo = Parser.key2SPKI(nJKey);
			 
			CertificationRequestInfo nCRequestInfo = new CertificationRequestInfo(nX509Name, nSubjectPublicKeyInfo, null);
			 
			// These DER bytes of the request info are exactly what the device signs.
			byte[] tbsnCRequestInfoByte = Parser.writeDERObj2Bytes(nCRequestInfo.getDERObject());
			 
			// Passes the new public key encoding in the slot where CFCACertificateImpl passes
			// certificate DER.
			byte[] signValue = driver.signMessage(pubKeyEncode, pin, context, 
					tbsnCRequestInfoByte, PKCSUtil.getStringFromAlgorithm(CFCAPublicConstant.HashAlgorithm.SHA1_RSA), 
							  PKCSUtil.getSignatureType(CFCAPublicConstant.SignatureType.SIGN_PKCS1), "");
			 
			DERBitString signValueStr = new DERBitString(signValue);
			 
			CertificationRequest nCr = new CertificationRequest(nCRequestInfo, nAlgorithmiId, signValueStr);
			 
			byte[] p10_der_byte = Parser.writeDERObj2Bytes(nCr.getDERObject());
			 
			// Returns bare Base64 of the DER request, without PEM header lines.
			byte[] csr_b64_byte = Base64.encode(p10_der_byte); 
	
			return new String(csr_b64_byte);
		 
		} catch(CodeException cfcae) {
			throw cfcae;
		} catch (PKIException e) {
			throw new CodeException(CodeException.S_UNKOWN_ERROR,
					"产生证书申请失败！",
					e);
		}
		
	}	
	
	
	/**
     * changePassword: 修改PIN码
     * @param oldPassword ：原PIN码
     * @param newPassword ：新PIN码
     * @param certficate ：要修改PIN码的证书
     */
    public void changePassword(String oldPassword,String newPassword, 
    		Context context, CFCACertificate certficate) throws CodeException {
    	
    	if( oldPassword == null || oldPassword.length() == 0 || 
    			newPassword == null || newPassword.length() == 0 || context == null )  {
			throw new CodeException(CodeException.S_INVALID_PARAMETER, "参数无效");
		}
    	
    	// The cached list must be non-empty, but the given certificate is not checked against it.
    	if(certificates == null || certificates.size() == 0) {
            throw new CodeException(CodeException.S_INVALID_CERTIFICATE, "文件证书修改pin码必须存在证书");
    	}
    	
        if (oldPassword == null || oldPassword.length()==0 || newPassword == null
        		|| newPassword.length()==0) {
            throw new CodeException(CodeException.S_INVALID_PARAMETER, "传入的pin码参数无效");
        }
    	
    		System.out.println("Certificate is:"+certficate.getCertEncode());
			
			// A null certficate throws NullPointerException at the line above. Its Base64 text is
			// decoded back to DER to identify it to the driver.
			driver.changePassword(Base64.decode(certficate.getCertEncode()), oldPassword, newPassword, context);
    		
    }

}
