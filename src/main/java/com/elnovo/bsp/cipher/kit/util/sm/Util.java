/*
 * Converts hex text to bytes through Bouncy Castle's Hex decoder.
 */
package com.elnovo.bsp.cipher.kit.util.sm;

import org.bouncycastle.util.encoders.Hex;

/**
 * 国密工具的编码转换
 */
public class Util {

    /**
     * 16进制字符串转字节数组
     */
    public static byte[] hexToByte(String hex) {
        return Hex.decode(hex);
    }
}
