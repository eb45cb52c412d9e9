/*
 * Holds a station code string as a non-critical extension under the StationCode OID. The code is
 * set by a constructor or by SetStationCode and written out by encode, which needs the code to be
 * set first.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.DEROctetString;
import com.lorvatix.util.pki.asn1.x509.StationCode;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 站点代码扩展域类
 */
public class StationCodeExt extends AbstractStandardExtension {

    /**
     * Null until supplied, and encode throws PKIException 850503 while it is null.
     */
    private String                     stationcode         = null;

    /**
     * 构造方法
     */
    public StationCodeExt() {
        OID = X509Extensions.StationCode.getId();
        critical = false;
    }

    /**
     * 构造方法
     *
     * @param stationcode 站点代码
     */
    public StationCodeExt(String stationcode) {
        OID = X509Extensions.StationCode.getId();
        critical = false;
        this.stationcode = stationcode;
    }

    public void SetStationCode(String stationcode) {
        this.stationcode = stationcode;
    }

    @Override
    public byte[] encode() throws PKIException {
        DEROctetString derValue = null;
        if (stationcode == null)
            throw new PKIException("850503", "扩展域的数据项为空");
        // The returned bytes are the DER encoding of the StationCode structure, which is the
        // content of the octet string without its own tag and length.
        derValue = new DEROctetString(new StationCode(stationcode).getDERObject());
        return derValue.getOctets();
    }

    @Override
    public boolean getCritical() {
        return this.critical;
    }

    @Override
    public String getOID() {
        return this.OID;
    }

    @Override
    public void setCritical(boolean f) {
        this.critical = f;
    }

}
