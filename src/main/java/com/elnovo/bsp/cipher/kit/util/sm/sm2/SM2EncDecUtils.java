/*
 * Wraps Bouncy Castle's SM2 engine over the sm2p256v1 curve. Key pairs come from an EC generator.
 * Encryption decodes an encoded public point and returns hex ciphertext, and decryption rebuilds
 * the private scalar from raw bytes. All three share the static curve and domain, and both
 * directions fix the C1C3C2 ciphertext layout, so ciphertext is only read back correctly by a
 * reader using the same layout.
 */
package com.elnovo.bsp.cipher.kit.util.sm.sm2;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;

/**
 * SM2 密钥对生成与加解密（曲线 sm2p256v1，密文 C1C3C2）
 */
public class SM2EncDecUtils {

    /**
     * Loaded once. DOMAIN below is built from its curve, base point G, order N and cofactor H.
     */
    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");

    private static final ECDomainParameters DOMAIN =
            new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());

    public static SM2KeyVO generateKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        // A new SecureRandom per call supplies the private scalar.
        generator.init(new ECKeyGenerationParameters(DOMAIN, new SecureRandom()));
        AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();
        return new SM2KeyVO(((ECPrivateKeyParameters) keyPair.getPrivate()).getD(),
                ((ECPublicKeyParameters) keyPair.getPublic()).getQ());
    }

    /**
     * @param publicKey 公钥非压缩点 04||X||Y
     * @return 16进制密文
     */
    public static String encrypt(byte[] publicKey, byte[] data) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // decodePoint throws if the bytes do not encode a point on this curve.
        ECPublicKeyParameters key = new ECPublicKeyParameters(CURVE.getCurve().decodePoint(publicKey), DOMAIN);
        // The random source feeds the per-message ephemeral key, so encrypting the same data twice
        // gives different ciphertext.
        engine.init(true, new ParametersWithRandom(key, new SecureRandom()));
        return Hex.toHexString(engine.processBlock(data, 0, data.length));
    }

    /**
     * @param privateKey 私钥 d
     * @param data       密文
     */
    public static byte[] decrypt(byte[] privateKey, byte[] data) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // The signum 1 reads the bytes as unsigned, so a first byte of 0x80 or more still gives a
        // positive d.
        engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, privateKey), DOMAIN));
        // With a wrong key the C3 hash check fails and processBlock throws
        // InvalidCipherTextException.
        return engine.processBlock(data, 0, data.length);
    }
}
