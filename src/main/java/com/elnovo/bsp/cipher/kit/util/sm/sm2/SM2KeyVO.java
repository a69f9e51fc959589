/*
 * Holds a generated SM2 private scalar and public point, and renders each as lowercase hex.
 */
package com.elnovo.bsp.cipher.kit.util.sm.sm2;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/**
 * SM2 密钥对：私钥 d 与公钥点
 */
public class SM2KeyVO {

    private final BigInteger privateKey;

    private final ECPoint publicKey;

    public SM2KeyVO(BigInteger privateKey, ECPoint publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    /**
     * 私钥 d 的16进制（32字节，64位）
     */
    public String getPriHexInSoft() {
        // asUnsignedByteArray left-pads with zeros to 32 bytes, so a small d still gives 64 hex
        // characters. A value needing more than 32 bytes throws.
        return Hex.toHexString(BigIntegers.asUnsignedByteArray(32, privateKey));
    }

    /**
     * 公钥非压缩点 04||X||Y 的16进制（130位）
     */
    public String getPubHexInSoft() {
        return Hex.toHexString(publicKey.getEncoded(false));
    }
}
