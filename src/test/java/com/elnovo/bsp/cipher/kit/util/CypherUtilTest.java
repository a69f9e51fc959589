/*
 * Checks CypherUtil's string-level SM2, SM3 and SM4 wrappers against Bouncy Castle used directly.
 * The SM2 public key must be d times G on sm2p256v1, its ciphertext must open with a raw C1C3C2
 * engine, and SM4-ECB output must equal the JCE SM4/ECB/PKCS7Padding cipher. The tests also fix
 * the exact failure messages and F status returned for blank or malformed input, and how an SM4
 * key is derived from a seed.
 */
package com.elnovo.bsp.cipher.kit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnovo.bsp.cipher.kit.vo.ResultVO;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class CypherUtilTest {

    /**
     * Fails the calling test at once if key generation does not report success.
     */
    private static Map<String, String> keyPair() {
        ResultVO resultVO = CypherUtil.generateSm2KeyPair();
        assertTrue(resultVO.successStatus());
        return (Map<String, String>) resultVO.getResult();
    }

    @Test
    void sm2KeyPairOnSm2CurveEncryptsAndDecryptsC1C3C2() throws Exception {
        Map<String, String> keys = keyPair();
        String privateKey = keys.get("privateKey");
        String publicKey = keys.get("publicKey");
        // 64 hex characters: the private scalar is written at its full 32-byte width.
        assertEquals(64, privateKey.length());
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        BigInteger d = new BigInteger(privateKey, 16);
        // Recomputes the public point as d times the base point G and compares its uncompressed
        // hex form, which proves the two keys belong together.
        assertEquals(Hex.toHexString(curve.getG().multiply(d).normalize().getEncoded(false)), publicKey);

        String text = "国密SM2加密 round trip";
        ResultVO encrypted = CypherUtil.asyPriSm2Encrypt(text, publicKey);
        assertTrue(encrypted.successStatus());
        String cipherHex = (String) encrypted.getResult();

        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(d,
                new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH())));
        byte[] cipher = Hex.decode(cipherHex);
        // The SM2 plaintext is expected to be the Base64 of the text's UTF-8 bytes, not the bytes
        // themselves.
        String plainBase64 = new String(engine.processBlock(cipher, 0, cipher.length), StandardCharsets.UTF_8);
        assertEquals(text, new String(Base64.getDecoder().decode(plainBase64), StandardCharsets.UTF_8));

        assertEquals(text, CypherUtil.asyPriSm2Decrypt(cipherHex, privateKey).getResult());
        // The private key of an unrelated second pair must give status F with the fixed decryption
        // message rather than an exception.
        ResultVO wrongKey = CypherUtil.asyPriSm2Decrypt(cipherHex, keyPair().get("privateKey"));
        assertEquals("F", wrongKey.getStatus());
        assertEquals("SM2解密出错!", wrongKey.getMsg());
    }

    @Test
    void blankInputsAnswerFailWithTheirMessage() {
        // Each call is blank in a different argument; a single space counts as blank, as the
        // private key case shows.
        assertFail(CypherUtil.asyPriSm2Encrypt("", "04ab"), "待解密串不可为空");
        assertFail(CypherUtil.asyPriSm2Encrypt("text", null), "公钥不可为空");
        assertFail(CypherUtil.asyPriSm2Decrypt("ab", " "), "私钥不可为空");
        assertFail(CypherUtil.generateSm3Sign(null), "待生成签名串不可为空");
        assertFail(CypherUtil.symKeySm4EcbEncrypt("", "1234567890abcdef"), "待加密参数不可为空");
        assertFail(CypherUtil.symKeySm4EcBDecrypt("abc", ""), "密钥不可为空");
    }

    private static void assertFail(ResultVO resultVO, String msg) {
        assertEquals("F", resultVO.getStatus());
        assertEquals(msg, resultVO.getMsg());
    }

    @Test
    void sm3DigestMatchesStandardVector() {
        // The expected digest of abc is written in lowercase hex, so the wrapper's hex case is
        // fixed too.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                CypherUtil.generateSm3Sign("abc").getResult());
    }

    @Test
    void sm4KeyIsSeedCutOrPaddedOrRandom() {
        // A seed longer than 16 characters is cut to its first 16.
        assertEquals("0123456789abcdef", CypherUtil.generateSm4Key("0123456789abcdefXYZ").getResult());
        String padded = (String) CypherUtil.generateSm4Key("seed").getResult();
        // A 4-character seed is kept as the prefix and topped up with 12 random lowercase letters
        // or digits.
        assertTrue(padded.matches("seed[a-z0-9]{12}"), padded);
        // A blank seed counts like null; two random draws are expected to differ.
        String random = (String) CypherUtil.generateSm4Key(" ").getResult();
        assertTrue(random.matches("[a-z0-9]{16}"), random);
        assertNotEquals(random, CypherUtil.generateSm4Key(null).getResult());
    }

    @Test
    void sm4EcbMatchesPkcs7ReferenceAndRefusesWrongKeyLength() throws Exception {
        String key = "k3y-for-SM4-ecb!";
        // Longer than one block and partly non-ASCII, so several blocks are processed and the
        // padding follows the UTF-8 byte length, not the character count.
        String text = "SM4分组密码，ECB 模式与 PKCS#7 填充 longer than one block";
        ResultVO encrypted = CypherUtil.symKeySm4EcbEncrypt(text, key);
        assertTrue(encrypted.successStatus());

        // Bouncy Castle's JCE provider is the reference, keyed with the key string's UTF-8 bytes.
        Cipher reference = Cipher.getInstance("SM4/ECB/PKCS7Padding", new BouncyCastleProvider());
        reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "SM4"));
        assertEquals(Base64.getEncoder().encodeToString(reference.doFinal(text.getBytes(StandardCharsets.UTF_8))),
                encrypted.getResult());
        assertEquals(text, CypherUtil.symKeySm4EcBDecrypt((String) encrypted.getResult(), key).getResult());

        // A 15-character key is reported with different messages by the decrypt and encrypt
        // wrappers.
        assertFail(CypherUtil.symKeySm4EcBDecrypt((String) encrypted.getResult(), "k3y-for-SM4-ecb"), "密钥只能为16位字符串!");
        assertFail(CypherUtil.symKeySm4EcbEncrypt(text, "k3y-for-SM4-ecb"), "请检查密钥格式是否正确!");
    }
}
