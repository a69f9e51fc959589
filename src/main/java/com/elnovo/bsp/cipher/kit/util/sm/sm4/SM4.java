/*
 * Implements the SM4 block cipher in plain Java. A 16-byte key is expanded into 32 round keys held
 * in an SM4_Context. Each 16-byte block then goes through 32 rounds of S-box substitution and
 * rotate-and-XOR mixing. Decryption runs the same round loop with the round keys in reverse order,
 * which sm4_setkey_dec arranges. One of the two setkey methods must run before sm4_crypt_ecb,
 * because it fills the round keys and sets the mode that decides whether padding is added or
 * stripped.
 */
package com.elnovo.bsp.cipher.kit.util.sm.sm4;

import java.util.Arrays;

/**
 * SM4 分组密码（GB/T 32907）：密钥扩展与 ECB 加解密
 */
public class SM4 {
    public static final int SM4_ENCRYPT = 1;
    public static final int SM4_DECRYPT = 0;

    private static final int BLOCK = 16;

    /**
     * 256 entries, one per byte value, read only by tau.
     */
    private static final int[] SBOX = {
            0xd6, 0x90, 0xe9, 0xfe, 0xcc, 0xe1, 0x3d, 0xb7, 0x16, 0xb6, 0x14, 0xc2, 0x28, 0xfb, 0x2c, 0x05,
            0x2b, 0x67, 0x9a, 0x76, 0x2a, 0xbe, 0x04, 0xc3, 0xaa, 0x44, 0x13, 0x26, 0x49, 0x86, 0x06, 0x99,
            0x9c, 0x42, 0x50, 0xf4, 0x91, 0xef, 0x98, 0x7a, 0x33, 0x54, 0x0b, 0x43, 0xed, 0xcf, 0xac, 0x62,
            0xe4, 0xb3, 0x1c, 0xa9, 0xc9, 0x08, 0xe8, 0x95, 0x80, 0xdf, 0x94, 0xfa, 0x75, 0x8f, 0x3f, 0xa6,
            0x47, 0x07, 0xa7, 0xfc, 0xf3, 0x73, 0x17, 0xba, 0x83, 0x59, 0x3c, 0x19, 0xe6, 0x85, 0x4f, 0xa8,
            0x68, 0x6b, 0x81, 0xb2, 0x71, 0x64, 0xda, 0x8b, 0xf8, 0xeb, 0x0f, 0x4b, 0x70, 0x56, 0x9d, 0x35,
            0x1e, 0x24, 0x0e, 0x5e, 0x63, 0x58, 0xd1, 0xa2, 0x25, 0x22, 0x7c, 0x3b, 0x01, 0x21, 0x78, 0x87,
            0xd4, 0x00, 0x46, 0x57, 0x9f, 0xd3, 0x27, 0x52, 0x4c, 0x36, 0x02, 0xe7, 0xa0, 0xc4, 0xc8, 0x9e,
            0xea, 0xbf, 0x8a, 0xd2, 0x40, 0xc7, 0x38, 0xb5, 0xa3, 0xf7, 0xf2, 0xce, 0xf9, 0x61, 0x15, 0xa1,
            0xe0, 0xae, 0x5d, 0xa4, 0x9b, 0x34, 0x1a, 0x55, 0xad, 0x93, 0x32, 0x30, 0xf5, 0x8c, 0xb1, 0xe3,
            0x1d, 0xf6, 0xe2, 0x2e, 0x82, 0x66, 0xca, 0x60, 0xc0, 0x29, 0x23, 0xab, 0x0d, 0x53, 0x4e, 0x6f,
            0xd5, 0xdb, 0x37, 0x45, 0xde, 0xfd, 0x8e, 0x2f, 0x03, 0xff, 0x6a, 0x72, 0x6d, 0x6c, 0x5b, 0x51,
            0x8d, 0x1b, 0xaf, 0x92, 0xbb, 0xdd, 0xbc, 0x7f, 0x11, 0xd9, 0x5c, 0x41, 0x1f, 0x10, 0x5a, 0xd8,
            0x0a, 0xc1, 0x31, 0x88, 0xa5, 0xcd, 0x7b, 0xbd, 0x2d, 0x74, 0xd0, 0x12, 0xb8, 0xe5, 0xb4, 0xb0,
            0x89, 0x69, 0x97, 0x4a, 0x0c, 0x96, 0x77, 0x7e, 0x65, 0xb9, 0xf1, 0x09, 0xc5, 0x6e, 0xc6, 0x84,
            0x18, 0xf0, 0x7d, 0xec, 0x3a, 0xdc, 0x4d, 0x20, 0x79, 0xee, 0x5f, 0x3e, 0xd7, 0xcb, 0x39, 0x48
    };

    /**
     * Fixed words XORed into the four key words before expansion.
     */
    private static final int[] FK = {0xa3b1bac6, 0x56aa3350, 0x677d9197, 0xb27022dc};

    /**
     * 固定参数 CK：第 i 个字的第 j 字节为 (4i + j) * 7 mod 256
     */
    private static int ck(int i) {
        int word = 0;
        for (int j = 0; j < 4; j++) {
            // The & 0xff wraps each byte, for example: i = 0 gives bytes 0, 7, 14, 21, so
            // 0x00070e15; i = 1 gives 28, 35, 42, 49, so 0x1c232a31; for i = 31 and j = 3, 127 * 7
            // = 889 wraps to 121.
            word = (word << 8) | (((4 * i + j) * 7) & 0xff);
        }
        return word;
    }

    /**
     * Substitutes each of the four bytes of a separately. The >>> with & 0xff keeps every index
     * within 0..255 even when a is negative.
     */
    private static int tau(int a) {
        return (SBOX[(a >>> 24) & 0xff] << 24) | (SBOX[(a >>> 16) & 0xff] << 16)
                | (SBOX[(a >>> 8) & 0xff] << 8) | SBOX[a & 0xff];
    }

    /**
     * 轮函数中的合成置换 T = L(tau)
     */
    private static int t(int a) {
        int b = tau(a);
        // Mixes b with copies rotated by 2, 10, 18 and 24 bits. This is the round version; key
        // expansion uses the 13 and 23 rotations in tPrime instead.
        return b ^ Integer.rotateLeft(b, 2) ^ Integer.rotateLeft(b, 10) ^ Integer.rotateLeft(b, 18) ^ Integer.rotateLeft(b, 24);
    }

    /**
     * 密钥扩展中的合成置换 T' = L'(tau)
     */
    private static int tPrime(int a) {
        int b = tau(a);
        return b ^ Integer.rotateLeft(b, 13) ^ Integer.rotateLeft(b, 23);
    }

    private static int getInt(byte[] b, int off) {
        // Big-endian: b[off] becomes the top byte. The & 0xff stops sign extension, so bytes 0x80,
        // 0, 0, 1 give 0x80000001.
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    /**
     * Writes v big-endian, the inverse of getInt.
     */
    private static void putInt(int v, byte[] b, int off) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    private static void setKey(int[] sk, byte[] key) {
        // Only exactly 16 bytes pass. SM4Utils passes the key string's UTF-8 bytes, so a
        // 16-character key containing non-ASCII characters is longer and is rejected here.
        if (key == null || key.length != BLOCK) {
            throw new IllegalArgumentException("SM4 key must be 16 bytes");
        }
        int[] k = new int[4];
        for (int i = 0; i < 4; i++) {
            // k starts as the key words XOR FK.
            k[i] = getInt(key, 4 * i) ^ FK[i];
        }
        for (int i = 0; i < 32; i++) {
            // k is a sliding window of four words. Slot i % 4 holds K(i) and is overwritten with
            // K(i+4), which is also round key i. The compound ^= reads the old slot before the
            // right side is computed, so at i = 0 slot 0 becomes K0 ^ T'(K1 ^ K2 ^ K3 ^ CK0).
            sk[i] = k[i % 4] ^= tPrime(k[(i + 1) % 4] ^ k[(i + 2) % 4] ^ k[(i + 3) % 4] ^ ck(i));
        }
    }

    public void sm4_setkey_enc(SM4_Context ctx, byte[] key) {
        // The mode steers only padding in sm4_crypt_ecb; the rounds run the same way in both
        // directions.
        ctx.mode = SM4_ENCRYPT;
        setKey(ctx.sk, key);
    }

    public void sm4_setkey_dec(SM4_Context ctx, byte[] key) {
        ctx.mode = SM4_DECRYPT;
        setKey(ctx.sk, key);
        // Swapping 16 pairs reverses all 32 round keys, so sk[0] becomes the last round key and
        // the unchanged round loop decrypts.
        for (int i = 0; i < 16; i++) {
            int tmp = ctx.sk[i];
            ctx.sk[i] = ctx.sk[31 - i];
            ctx.sk[31 - i] = tmp;
        }
    }

    /**
     * Transforms one 16-byte block at inOff into out at outOff using all 32 round keys. in and out
     * may be different arrays.
     */
    private static void oneRound(int[] sk, byte[] in, int inOff, byte[] out, int outOff) {
        int[] x = new int[4];
        for (int i = 0; i < 4; i++) {
            x[i] = getInt(in, inOff + 4 * i);
        }
        for (int i = 0; i < 32; i++) {
            // Same four-word window as in setKey: X(i+4) = X(i) ^ T(X(i+1) ^ X(i+2) ^ X(i+3) ^
            // rk(i)) replaces slot i % 4, so after 32 rounds the slots 0..3 hold X32..X35.
            x[i % 4] ^= t(x[(i + 1) % 4] ^ x[(i + 2) % 4] ^ x[(i + 3) % 4] ^ sk[i]);
        }
        // 反序变换 R：输出 X35, X34, X33, X32
        for (int i = 0; i < 4; i++) {
            putInt(x[3 - i], out, outOff + 4 * i);
        }
    }

    /**
     * ECB 模式加解密；isPadding 时加密补 PKCS#7 填充，解密去掉它
     */
    public byte[] sm4_crypt_ecb(SM4_Context ctx, byte[] input) {
        if (ctx.isPadding && ctx.mode == SM4_ENCRYPT) {
            // pad is always 1 to 16. A 20-byte input gets 12 bytes of value 12, and a 32-byte or
            // empty input gets a whole block of sixteen 16s, so the padding can be stripped
            // without ambiguity.
            int pad = BLOCK - input.length % BLOCK;
            input = Arrays.copyOf(input, input.length + pad);
            Arrays.fill(input, input.length - pad, input.length, (byte) pad);
        }
        // When no padding is added, the caller must supply whole blocks. An empty input with
        // padding off passes and gives empty output.
        if (input.length % BLOCK != 0) {
            throw new IllegalArgumentException("SM4 input is not a whole number of blocks");
        }
        byte[] output = new byte[input.length];
        for (int off = 0; off < input.length; off += BLOCK) {
            oneRound(ctx.sk, input, off, output, off);
        }
        if (ctx.isPadding && ctx.mode == SM4_DECRYPT) {
            // The last byte gives the pad length. An empty output gives 0 and is rejected, as is
            // any value above 16.
            int pad = output.length == 0 ? 0 : output[output.length - 1] & 0xff;
            if (pad < 1 || pad > BLOCK) {
                throw new IllegalArgumentException("SM4 padding is invalid");
            }
            output = Arrays.copyOf(output, output.length - pad);
        }
        return output;
    }
}
