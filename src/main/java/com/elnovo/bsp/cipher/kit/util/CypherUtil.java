/*
 * Wraps SM2 key generation, SM2 encryption and decryption, SM3 hashing and SM4-ECB encryption and
 * decryption, reporting each outcome as a ResultVO rather than throwing. Blank inputs are rejected
 * before any cryptographic call, and exceptions are turned into error results through
 * getFailResultVo. SM2 plaintext is Base64-encoded before encryption and Base64-decoded after
 * decryption, so the two SM2 methods only pair with each other. SM4 keys are 16-character strings,
 * either derived from caller text or made up of random lowercase letters and digits.
 */
package com.elnovo.bsp.cipher.kit.util;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SmUtil;

import com.elnovo.bsp.cipher.kit.util.sm.Util;
import com.elnovo.bsp.cipher.kit.util.sm.sm2.SM2EncDecUtils;
import com.elnovo.bsp.cipher.kit.util.sm.sm2.SM2KeyVO;
import com.elnovo.bsp.cipher.kit.util.sm.sm4.SM4Utils;
import com.elnovo.bsp.cipher.kit.vo.ResultVO;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;

/**
 * SM加解密工具类
 */
public final class CypherUtil {


    /**
     * SM4密码长度
     */
    private static final int LEN = 16;

    /**
     * 生成国密2密钥对
     */
    public static ResultVO generateSm2KeyPair() {
        try {
            // The key pair is returned as a map of two hex strings, under "privateKey" and
            // "publicKey".
            SM2KeyVO sm2KeyVO = SM2EncDecUtils.generateKeyPair();
            Map<String, String> result = new HashMap<>(2);
            result.put("privateKey", sm2KeyVO.getPriHexInSoft());
            result.put("publicKey", sm2KeyVO.getPubHexInSoft());
            return ResultVO.success(result);
        } catch (Exception e) {
            e.printStackTrace();
            return getFailResultVo("获取国密2密钥对失败!", e);
        }
    }

    /**
     * 公钥 SM2 加密算法
     *
     * @param param        待加密参数
     * @param publicKeyStr 公钥 16进制字符串
     * @return
     */
    public static ResultVO asyPriSm2Encrypt(String param, String publicKeyStr) {
        if (StrUtil.isBlank(param)) return getFailResultVo("待解密串不可为空", null);
        if (StrUtil.isBlank(publicKeyStr)) return getFailResultVo("公钥不可为空", null);
        try {
            // The plaintext is Base64-encoded before SM2 encryption; asyPriSm2Decrypt reverses
            // this by hex-decoding its input, decrypting and then Base64-decoding.
            String result = SM2EncDecUtils.encrypt(Util.hexToByte(publicKeyStr), Base64.encode(param).getBytes());
            return ResultVO.success(result);
        } catch (Exception e) {
            return getFailResultVo("SM2加密出错!", e);
        }
    }

    /**
     * 私钥 SM2 解密算法
     *
     * @param param         待解密参数
     * @param privateKeyStr 私钥 16进制字符串
     * @return
     */
    public static ResultVO asyPriSm2Decrypt(String param, String privateKeyStr) {
        if (StrUtil.isBlank(param)) return getFailResultVo("待解密串不可为空", null);
        if (StrUtil.isBlank(privateKeyStr)) return getFailResultVo("私钥不可为空", null);
        try {
            // The input must be a hex string, and the decrypted bytes are read as Base64 text
            // before being decoded back to the original plaintext.
            String result = Base64.decodeStr(new String(SM2EncDecUtils.decrypt(Util.hexToByte(privateKeyStr), Hex.decode(param))));
            return ResultVO.success(result);
        } catch (Exception e) {
            return getFailResultVo("SM2解密出错!", e);
        }
    }

    /**
     * 生成sm3签名
     *
     * @param param 待签名串
     * @return
     */
    public static ResultVO generateSm3Sign(String param) {
        try {
            if (StrUtil.isBlank(param)) return getFailResultVo("待生成签名串不可为空", null);
            // Hutool returns the SM3 digest as a lowercase hex string.
            String digestHex = SmUtil.sm3(param);
            return ResultVO.success(digestHex);
        } catch (Exception e) {
            e.printStackTrace();
            // The failure result carries no cause, unlike the other methods, which pass the
            // exception on.
            return getFailResultVo("生成SM3签名失败", null);
        }
    }

    /**
     * 生成SM4密钥 若为空则是随机
     *
     * @param param 密钥
     * @return
     */
    public static ResultVO generateSm4Key(String param) {
        try {
            // Caller text is cut or padded to exactly LEN characters: a 20-character value keeps
            // its first 16, while "abc" gets 13 random characters appended.
            if (StrUtil.isNotBlank(param)){
                int len = param.length();
                if(len >= LEN){
                    return ResultVO.success(StrUtil.subWithLength(param,0,LEN));
                }else{
                    return ResultVO.success(param + secureRandomString(LEN - len));
                }
            }
            return ResultVO.success(secureRandomString(LEN));
        } catch (Exception e) {
            return getFailResultVo("生成国密4算法密钥失败!", e);
        }
    }

    /**
     * 用安全随机数生成由小写字母和数字组成的字符串
     */
    private static String secureRandomString(int length) {
        SecureRandom random = RandomUtil.getSecureRandom();
        // Math.max avoids a negative capacity; for a length of zero or less the loop does not run
        // and an empty string is returned.
        StringBuilder sb = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from Hutool's lowercase letters-and-digits
            // alphabet using the SecureRandom instance.
            sb.append(RandomUtil.BASE_CHAR_NUMBER_LOWER.charAt(random.nextInt(RandomUtil.BASE_CHAR_NUMBER_LOWER.length())));
        }
        return sb.toString();
    }

    /**
     * 对称密钥SM4-ECB 解密
     *
     * @param param  待解密参数
     * @param sm4Key SM4 密钥
     * @return
     */
    public static ResultVO symKeySm4EcBDecrypt(String param, String sm4Key) {
        if (StrUtil.isBlank(param)) return getFailResultVo("待解密参数不可为空", null);
        if (StrUtil.isBlank(sm4Key)) return getFailResultVo("密钥不可为空", null);
        // Decryption accepts only a key of exactly LEN characters; a key from generateSm4Key
        // always meets this.
        if (sm4Key.length() != LEN) return getFailResultVo("密钥只能为16位字符串!", null);
        try {
            SM4Utils sm4 = new SM4Utils();
            sm4.setSecretKey(sm4Key);
            String plainText = sm4.decryptData_ECB(param);
            return ResultVO.success(plainText);
        } catch (Exception e) {
            return getFailResultVo("请检查密钥和待解密参数是否符合标准!", e);
        }
    }

    /**
     * 对称密钥SM4-ECB加密
     *
     * @param param  待加密参数
     * @param sm4Key SM4 密钥
     * @return
     */
    public static ResultVO symKeySm4EcbEncrypt(String param, String sm4Key) {
        if (StrUtil.isBlank(param)) return getFailResultVo("待加密参数不可为空", null);
        if (StrUtil.isBlank(sm4Key)) return getFailResultVo("密钥不可为空", null);
        try {
            SM4Utils sm4 = new SM4Utils();
            sm4.setSecretKey(sm4Key);
            String plainText = sm4.encryptData_ECB(param);
            return ResultVO.success(plainText);
        } catch (Exception e) {
            return getFailResultVo("请检查密钥格式是否正确!", e);
        }
    }

    /**
     * Every failure path funnels through here, with the cause set to null when the failure is an
     * input check rather than an exception.
     */
    public static ResultVO getFailResultVo(String str, Throwable e) {
        return ResultVO.error(str, e);
    }

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private CypherUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
