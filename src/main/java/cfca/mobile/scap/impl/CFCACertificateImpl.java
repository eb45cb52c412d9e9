/*
 * Represents one certificate held on a key device. getInstance parses the DER bytes once and
 * caches the validity dates, issuer, subject, serial and a Base64 copy. Signing uses the owning
 * device's driver and identifies the certificate by its stored DER. The two static helpers turn
 * backslash escapes into characters and log a string re-decoded between charsets.
 */
package cfca.mobile.scap.impl;

import android.content.Context;
import android.util.Log;

import cfca.mobile.constant.CFCAPublicConstant;
import cfca.mobile.constant.PKCSUtil;
import cfca.mobile.exception.CodeException;
import cfca.mobile.scap.CFCACertificate;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

public class CFCACertificateImpl implements CFCACertificate, Serializable {

	private static final long serialVersionUID = 6309889756842190700L;

	/**
	 * Instances are created only by getInstance, which fills every field.
	 */
	private CFCACertificateImpl() {}
	
	/**
	 * Owning device. sign reaches the driver through it, so it must be set before signing.
	 */
	private CFCAKeyDeviceImpl device;
	
	public CFCAKeyDeviceImpl getDevice() {
		return device;
	}
	
	public void setDevice(CFCAKeyDeviceImpl device) {
		this.device = device;
	}

	/**
	 * DER bytes as given. The setter stores the caller's array reference, so later changes to that
	 * array show through here.
	 */
	private byte[] derCode;
	
	public byte[] getDerCode() {
		return derCode;
	}

	public void setDerCode(byte[] derCode) {
		this.derCode = derCode;
	}

	private String certEncode;
	
	private BigInteger serialNumber;
	private String issuerDN;
	private Date notBefore;
	private Date notAfter;
	private String subjectDN;
	
	public void setCertEncode(String certEncode) {
		this.certEncode = certEncode;
	}

	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
	}

	public void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	public void setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
	}

	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	public String getCertEncode(){
    	return certEncode;
    }
    
    public BigInteger getSerialNumber(){
    	return serialNumber;
    }
    
    public String getIssuerDN(){
    	return issuerDN;
    }
    
	public Date getNotBefore(){
    	return notBefore;
    }
	
    public Date getNotAfter(){
    	return notAfter;
    }
	
	public String getSubjectDN(){
    	return subjectDN;
    }
	
    /**
     * The JDK CertificateFactory supplies the dates, issuer and serial. Any failure, including a
     * null array or bytes that are not a certificate, becomes S_INVALID_CERTIFICATE. The cause is
     * appended to the message text rather than attached.
     */
    public static CFCACertificateImpl getInstance(byte[] derBytes, CFCAKeyDeviceImpl device) throws CodeException{
    	
    	try {
    		ByteArrayInputStream bais = new ByteArrayInputStream(derBytes);   
    		
    		CertificateFactory cf = CertificateFactory.getInstance("X.509");   
    		
    		X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
    		
    		
    		CFCACertificateImpl certificate = new CFCACertificateImpl();
    		
    		certificate.setDevice(device);
    		certificate.setDerCode(derBytes);
    		certificate.setNotAfter(cert.getNotAfter());
    		certificate.setNotBefore(cert.getNotBefore());
    		// The subject comes from a separate ASN.1 parse of the same bytes, while the issuer
    		// comes from the JDK certificate object.
    		certificate.setSubjectDN(getSubjectDNFromCert(derBytes));
    		certificate.setIssuerDN(cert.getIssuerDN().getName());		
    		certificate.setSerialNumber(cert.getSerialNumber());
    		// changePassword in the device decodes this Base64 text back to these same DER bytes.
    		certificate.setCertEncode(new String(Base64.encode(derBytes)));
			
			return certificate;
		} catch (Exception e) {
			throw new CodeException(CodeException.S_INVALID_CERTIFICATE, "证书解析失败" + e);
		}
		
    }
    
    
    /**
     * Reads the top-level ASN.1 object as a sequence. Non-sequence input throws ClassCastException
     * rather than IOException, which getInstance still catches through its general handler.
     */
    private static String getSubjectDNFromCert(byte [] derCode) throws CodeException {
    	
    	try {
    		 
    		ByteArrayInputStream bais = new ByteArrayInputStream(derCode);
			
			ASN1InputStream ais=new ASN1InputStream(bais);
						
			ASN1Sequence cert=(ASN1Sequence)ais.readObject();
						
			X509CertificateStructure cs =new X509CertificateStructure(cert);
			
			TBSCertificateStructure ts = cs.getTBSCertificate();
			
			ais.close();
			
			return ts.getSubject().toString();
			
		} catch (IOException e) {
			throw new CodeException(CodeException.S_UNKOWN_ERROR,
					"解析证书DN错误：" + e.getMessage(), e);
		}
    }
    
   
	
    public static String unicodeToUtf8(String theString) {
		char aChar;  
		int len = theString.length();    
		StringBuffer outBuffer = new StringBuffer(len);   
		for (int x = 0; x < len;) {    
		aChar = theString.charAt(x++);    
		if (aChar == '\\') {    
		aChar = theString.charAt(x++);    
		if (aChar == 'u') {    
		            // Read the xxxx    
		   int value = 0;
		   for (int i = 0; i < 4; i++) {    
		        aChar = theString.charAt(x++);    
				switch (aChar) {             
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
				     // Each hex digit shifts the running value left by four bits. For "00e9" the
				     // value goes 0, 0, 14, then 14*16+9 = 233.
				     value = (value << 4) + aChar - '0';
				     break;          
				 case 'a':
				 case 'b':
				 case 'c':
				 case 'd':
				 case 'e':
				 case 'f':      
				     value = (value << 4) + 10 + aChar - 'a'; 
				     break;
				 case 'A':
				 case 'B':
				 case 'C':
				 case 'D':
				 case 'E':
				 case 'F':          	   
				     value = (value << 4) + 10 + aChar - 'A';             
				     break;         
				 default:             
				     throw new IllegalArgumentException(              
				                    "Malformed   \\uxxxx   encoding.");          
				}     
			}    	         
			    // Four hex digits give at most 0xFFFF, so the cast to char loses nothing.
			    outBuffer.append((char) value);    
			}    else {   
			    if (aChar == 't')   aChar = '\t';   
			    else if (aChar == 'r')  aChar = '\r';   
			    else if (aChar == 'n')  aChar = '\n';   
			    else if (aChar == 'f') aChar = '\f';    
			    outBuffer.append(aChar);    
			    }    
			}else  
			    outBuffer.append(aChar);   
		}   
		return outBuffer.toString();   
	} 

    /**
     * Encodes input with the fromDecode charset, decodes those bytes as toDecode, and logs the
     * result at error level. An unknown charset or null input logs the exception message instead.
     */
    public static void printString(String tag, String input, String fromDecode, String toDecode) {

		try {
			Log.e("**++**!!" + tag, new String(input.getBytes(fromDecode), toDecode));
		} catch (Exception e) {
			Log.e("**++**!!" + tag, e.getMessage());
		}
	}

	
	/**
	 * sign
	 * @param pin
	 * @return
	 * @throws CodeException
	 */
	public byte[] signMessage(String pin, Context context, byte[] message, CFCAPublicConstant.HashAlgorithm hashAlg,
			CFCAPublicConstant.SignatureType pkcsType) throws CodeException {
		
		// A null or empty pin, a null context or a null message is rejected before any driver
		// call. An empty message array passes.
		if ((pin == null || pin.length()== 0) || context == null ||  message == null || message.length < 0){
			throw new CodeException(CodeException.S_INVALID_PARAMETER, "签名方法传参数不合法");
		}
    	
	    return sign(pin, context, message, hashAlg, pkcsType);
	    		
    }
	
	/**
	 * 签名操作
	 * @param pin
	 * @return
	 * @throws CodeException
	 */
	private byte[] sign(String pin, Context context, byte[] message, CFCAPublicConstant.HashAlgorithm hashAlg,
			CFCAPublicConstant.SignatureType pkcsType) 
			throws CodeException{
	  
		try {
			
			// The stored DER identifies the certificate to the driver, and PKCSUtil converts the
			// hash and signature enums to the driver's string and int forms. A CodeException from
			// the driver passes through with its code intact. Anything else, such as a null
			// device, becomes S_UNKOWN_ERROR.
			return this.device.getDriver(
					).signMessage(this.derCode, pin, context, message, 
							PKCSUtil.getStringFromAlgorithm(hashAlg), PKCSUtil.getSignatureType(pkcsType), "");
			 
			 
		} catch (CodeException cfcae) { 
			throw cfcae;
		} catch (Exception e) { 
			throw new CodeException(CodeException.S_UNKOWN_ERROR,
					"封装签名类型错误签名失败！",
					e);
		}
    }
	
}
