/*
 * Enums that pick the hash and signature format when signing a message, and the key size when
 * requesting a certificate.
 */
package cfca.mobile.constant;

/**
 * SDK对外常量
 */
public class CFCAPublicConstant {

	/**
	 * 签名算法（原文hash算法）
	 */
	public enum HashAlgorithm {
		SHA1_RSA, SHA256_RSA, MD5_RSA
	}

	/**
	 * 签名格式
	 */
	public enum SignatureType {
		SIGN_PKCS1, SIGN_PKCS7, SIGN_PKCS7_DETACH
	}

	/**
	 * 证书类型；设备上产生的密钥均为2048位（1024位已不足以用于新证书）
	 */
	public enum CertificateType {
		RSA1024, RSA2048
	}
}
