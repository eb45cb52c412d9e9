package com.lorvatix.util.pki.cipher.param;

/**
 * Where a device keeps a key pair it generates: the key number (slot) and whether the private key
 * may leave the device.
 */
public class GenKeyAttribute {

    private boolean isExport = false;
    private int keyNum = -1;

    public void setIsExport(boolean isExport) {
        this.isExport = isExport;
    }

    public boolean getIsExport() {
        return isExport;
    }

    public void setKeyNum(int keyNum) {
        this.keyNum = keyNum;
    }

    public int getKeyNum() {
        return keyNum;
    }
}
