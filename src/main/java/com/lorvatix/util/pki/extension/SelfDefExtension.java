/*
 * Carries a custom extension whose value is kept as text, together with an encoding name that
 * picks the ASN.1 type: Boolean, IA5 String, Integer, Printable String, UTF-8 String, or User
 * Defined for raw bytes held as Base64. The DERObject constructor turns a parsed value into that
 * text. encode maps the same names back to DER bytes. A caller building a new extension sets the
 * encoding and value before calling encode.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.util.encoders.Base64;

import java.math.BigInteger;

/**
 * 自定义扩展域类
 */
public class SelfDefExtension extends AbstractSelfDefExtension {

    /**
     * Names are compared with equals, so case and spacing must match exactly; e.g. "UTF-8 String"
     * is accepted but "UTF8" is not.
     */
    private String encoding       = null;
    private String extensionValue = null;

    public SelfDefExtension() {
        critical = false;
    }

    /**
     * encoding names the type of d and is kept for encode. d must match the named type or a
     * ClassCastException follows. A null or unknown name leaves the value null.
     */
    public SelfDefExtension(DERObject d, String encoding) {
        this.encoding = encoding;
        if (encoding == null) {
            extensionValue = null;
        } else {
            if (encoding.equals("Boolean")) {
                // A Boolean is stored as the text "true" or "false", which Boolean.valueOf in
                // encode reads back.
                boolean flag = ((DERBoolean) d).isTrue();
                if (flag == true) {
                    extensionValue = "true";
                } else {
                    extensionValue = "false";
                }
            } else if (encoding.equals("IA5 String")) {
                extensionValue = ((DERIA5String) d).getString();
            } else if (encoding.equals("Integer")) {
                // The value is stored as decimal text; e.g. an INTEGER 42 is stored as "42".
                extensionValue = String.valueOf(((DERInteger) d).getValue().longValue());
            } else if (encoding.equals("Printable String")) {
                extensionValue = ((DERPrintableString) d).getString();
            } else if (encoding.equals("User Defined")) {
                // The octet string's contents are kept as Base64 text; e.g. the bytes 0x01 0x02
                // become "AQI=".
                extensionValue = new String(Base64.encode(((DEROctetString) d).getOctets()));
            } else if (encoding.equals("UTF-8 String")) {
                extensionValue = ((DERUTF8String) d).getString();
            } else {
                extensionValue = null;
            }
        }
    }

    /**
     * 设置自定义扩展域的编码类型<br>
     * 编码类型 :IA5 String, Printable String, Integer, Boolean, User Defined, UTF-8
     * String
     *
     * @param encoding 编码类型
     * @throws PKIException
     */
    @Override
    public void setEncoding(String encoding) throws PKIException {
        // Null and empty names are rejected here, but an unknown name is only caught later, when
        // encode throws 850501.
        if (encoding == null || encoding.equals("")) {
            throw new PKIException("8505850524", "构造自定义扩展域失败,编码类型不能为空");
        }
        this.encoding = encoding;
    }

    /**
     * 返回自定义扩展域的编码类型
     */
    @Override
    public String getEncoding() {
        return encoding;
    }

    /**
     * 设置自定义扩展域OID
     *
     * @throws PKIException
     */
    @Override
    public void setOID(String oid) throws PKIException {
        if (oid == null || oid.equals(""))
            throw new PKIException("8505850513", "构造自定义扩展域失败，扩展域OID不能为空");
        OID = oid;
    }

    @Override
    public String getOID() {
        return this.OID;
    }

    @Override
    public void setCritical(boolean f) {
        this.critical = f;
    }

    @Override
    public boolean getCritical() {
        return this.critical;
    }

    @Override
    public void setExtensionValue(String data) throws PKIException {
        // Only null and empty text are rejected here, and whether the text fits the encoding is
        // checked only when encode parses it.
        if (data == null || data.equals(""))
            throw new PKIException("8505850525", "构造自定义扩展域失败,扩展域值不能为空");
        this.extensionValue = data;
    }

    @Override
    public String getExtensionValue() {
        return extensionValue;
    }

    @Override
    public byte[] encode() throws PKIException {
        DEROctetString derValue = null;
        if (encoding == null)
            throw new PKIException("850500", "自定义扩展域编码类型为空");
        if (encoding.equals("Boolean")) {
            // Boolean.valueOf yields true only for "true" in any letter case, so any other text,
            // e.g. "yes", encodes FALSE.
            DERBoolean derObj = new DERBoolean(Boolean.valueOf(extensionValue).booleanValue());
            derValue = new DEROctetString(derObj.getDERObject());
        } else if (encoding.equals("IA5 String")) {
            DERIA5String derObj = new DERIA5String(extensionValue);
            derValue = new DEROctetString(derObj.getDERObject());
        } else if (encoding.equals("Integer")) {
            // new BigInteger throws NumberFormatException for text that is not a decimal number,
            // e.g. "12a".
            DERInteger derObj = new DERInteger(new BigInteger(extensionValue));
            derValue = new DEROctetString(derObj.getDERObject());
        } else if (encoding.equals("Printable String")) {
            DERPrintableString derObj = new DERPrintableString(extensionValue);
            derValue = new DEROctetString(derObj.getDERObject());
        } else if (encoding.equals("User Defined")) {
            // User Defined bytes are decoded from Base64 and written as they are, with no ASN.1
            // type wrapped around them.
            derValue = new DEROctetString(Base64.decode(extensionValue));
        } else if (encoding.equals("UTF-8 String")) {
            DERUTF8String derObj = new DERUTF8String(extensionValue);
            derValue = new DEROctetString(derObj.getDERObject());
        } else {
            throw new PKIException("850501", "自定义扩展域编码类型不支持");
        }
        // getOctets returns the DER encoding of the chosen object, or the raw decoded bytes for
        // User Defined, and this becomes the extension value.
        return derValue.getOctets();
    }

}
