/*
 * Encrypts and decrypts strings with SM4 in ECB mode. Each call builds a new context and SM4
 * object from the stored key string, so the only state kept between calls is the key.
 */
package com.elnovo.bsp.cipher.kit.util.sm.sm4;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * SM4-ECB 字符串加解密：密钥为 16 个字符的 UTF-8 字节，密文为 Base64
 */
public class SM4Utils {

    /**
     * Must be set before either method; while it is null, getBytes throws NullPointerException.
     */
    private String secretKey;

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String encryptData_ECB(String plainText) {
        SM4_Context ctx = new SM4_Context();
        SM4 sm4 = new SM4();
        sm4.sm4_setkey_enc(ctx, secretKey.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = sm4.sm4_crypt_ecb(ctx, plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    public String decryptData_ECB(String cipherText) {
        SM4_Context ctx = new SM4_Context();
        SM4 sm4 = new SM4();
        sm4.sm4_setkey_dec(ctx, secretKey.getBytes(StandardCharsets.UTF_8));
        // Malformed Base64 makes the decoder throw IllegalArgumentException before any decryption
        // happens.
        byte[] decrypted = sm4.sm4_crypt_ecb(ctx, Base64.getDecoder().decode(cipherText));
        return new String(decrypted, StandardCharsets.UTF_8);
    }
}
