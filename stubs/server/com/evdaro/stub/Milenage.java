/*
 * Stand-in code, not part of the app: the AKA algorithm set MILENAGE (3GPP TS 35.206) that a
 * carrier's authentication centre and a USIM share. StubServer's DEG gateway uses it to build
 * challenges and check answers; a test uses the same class as the SIM side, with the same key.
 */
package com.evdaro.stub;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Milenage {
    private final byte[] k;
    private final byte[] opc;

    /** k and op are 16 bytes each; OPc is derived from OP as the standard says. */
    public Milenage(byte[] k, byte[] op) {
        this.k = k.clone();
        byte[] e = aes(op);
        opc = xor(e, op);
    }

    /** f1: MAC-A (8 bytes) over SQN (6 bytes), RAND (16) and AMF (2). */
    public byte[] f1(byte[] rand, byte[] sqn, byte[] amf) {
        return Arrays.copyOf(out1(rand, sqn, amf), 8);
    }

    /** f2 and f5: RES (8 bytes) and AK (6 bytes), returned as RES || AK. */
    public byte[] f2f5(byte[] rand) {
        byte[] out = out(rand, 0, 1);
        byte[] r = new byte[14];
        System.arraycopy(out, 8, r, 0, 8);
        System.arraycopy(out, 0, r, 8, 6);
        return r;
    }

    /** f3: CK (16 bytes). */
    public byte[] f3(byte[] rand) {
        return out(rand, 32, 2);
    }

    /** f4: IK (16 bytes). */
    public byte[] f4(byte[] rand) {
        return out(rand, 64, 4);
    }

    /** AUTN = (SQN xor AK) || AMF || MAC-A. */
    public byte[] autn(byte[] rand, byte[] sqn, byte[] amf) {
        byte[] ak = Arrays.copyOfRange(f2f5(rand), 8, 14);
        byte[] a = new byte[16];
        for (int i = 0; i < 6; i++) a[i] = (byte) (sqn[i] ^ ak[i]);
        a[6] = amf[0];
        a[7] = amf[1];
        System.arraycopy(f1(rand, sqn, amf), 0, a, 8, 8);
        return a;
    }

    /** The USIM side: checks AUTN and returns RES || CK || IK, or null when MAC-A is wrong. */
    public byte[] authenticate(byte[] rand, byte[] autn) {
        if (rand.length != 16 || autn.length != 16) return null;
        byte[] ak = Arrays.copyOfRange(f2f5(rand), 8, 14);
        byte[] sqn = new byte[6];
        for (int i = 0; i < 6; i++) sqn[i] = (byte) (autn[i] ^ ak[i]);
        byte[] amf = Arrays.copyOfRange(autn, 6, 8);
        if (!Arrays.equals(f1(rand, sqn, amf), Arrays.copyOfRange(autn, 8, 16))) return null;
        byte[] r = new byte[40];
        System.arraycopy(f2f5(rand), 0, r, 0, 8);
        System.arraycopy(f3(rand), 0, r, 8, 16);
        System.arraycopy(f4(rand), 0, r, 24, 16);
        return r;
    }

    private byte[] out1(byte[] rand, byte[] sqn, byte[] amf) {
        byte[] temp = aes(xor(rand, opc));
        byte[] in1 = new byte[16];
        System.arraycopy(sqn, 0, in1, 0, 6);
        System.arraycopy(amf, 0, in1, 6, 2);
        System.arraycopy(sqn, 0, in1, 8, 6);
        System.arraycopy(amf, 0, in1, 14, 2);
        // r1 = 64, c1 = 0
        return xor(aes(xor(temp, rot(xor(in1, opc), 64))), opc);
    }

    private byte[] out(byte[] rand, int r, int c) {
        byte[] temp = aes(xor(rand, opc));
        byte[] x = rot(xor(temp, opc), r);
        x[15] ^= (byte) c;
        return xor(aes(x), opc);
    }

    private byte[] aes(byte[] in) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
            return c.doFinal(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] rot(byte[] x, int bits) {
        byte[] r = new byte[16];
        int n = bits / 8;
        for (int i = 0; i < 16; i++) r[i] = x[(i + n) % 16];
        return r;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) r[i] = (byte) (a[i] ^ b[i]);
        return r;
    }
}
