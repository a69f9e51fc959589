/*
 * Mutable SM4 working state: mode starts at 1, padding is on, and sk is sized to 32 ints.
 */
package com.elnovo.bsp.cipher.kit.util.sm.sm4;

public class SM4_Context {
    public int mode;
    public int[] sk;
    public boolean isPadding;

    public SM4_Context() {
        this.mode = 1;
        this.isPadding = true;
        this.sk = new int[32];
    }
}
