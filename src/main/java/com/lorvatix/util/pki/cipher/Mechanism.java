package com.lorvatix.util.pki.cipher;

/**
 * An algorithm by name (a digest, signature, cipher "ALG/MODE/PADDING", PBE or key generation
 * name) and its parameter (CBCParam, PBEParam, GenKeyAttribute or null).
 */
public class Mechanism {

    private String mechanismType;
    private Object param;

    public Mechanism(String mechanismType) {
        this.mechanismType = mechanismType;
    }

    public Mechanism(String mechanismType, Object param) {
        this.mechanismType = mechanismType;
        this.param = param;
    }

    public String getMechanismType() {
        return mechanismType;
    }

    public Object getParam() {
        return param;
    }

    public void setParam(Object param) {
        this.param = param;
    }
}
