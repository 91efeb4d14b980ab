package com.evdaro.ms.smf.service;

import android.telephony.TelephonyManager;
import android.util.Base64;

import com.evdaro.stub.Milenage;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The SIM side of EAP-AKA for tests: a USIM holding the key K and OP that the stand-in server's
 * gateway shares, answering TelephonyManager.getIccAuthentication as a modem does (Base64 in:
 * RAND and AUTN with length bytes; Base64 out: 0xDB, RES, CK, IK), or null when AUTN fails.
 */
@Implements(TelephonyManager.class)
public class UsimShadow extends ShadowTelephonyManager {
    public static final String K = "0f1e2d3c4b5a69788796a5b4c3d2e1f0";
    public static final String OP = "00112233445566778899aabbccddeeff";

    @Implementation
    protected boolean hasIccCard() {
        return true;
    }

    @Implementation
    protected String getIccAuthentication(int appType, int authType, String data) {
        byte[] in;
        try {
            in = Base64.decode(data, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (appType != TelephonyManager.APPTYPE_USIM || authType != TelephonyManager.AUTHTYPE_EAP_AKA
                || in.length < 2 || in.length < 2 + in[0] || in.length != 2 + in[0] + in[in[0] + 1]) {
            return null;
        }
        byte[] rand = Arrays.copyOfRange(in, 1, 1 + in[0]);
        byte[] autn = Arrays.copyOfRange(in, 2 + in[0], in.length);
        byte[] out = new Milenage(hex(K), hex(OP)).authenticate(rand, autn);
        if (out == null) {
            return null;
        }
        byte[] r = new byte[44];
        r[0] = (byte) 0xDB;
        r[1] = 8;
        System.arraycopy(out, 0, r, 2, 8);
        r[10] = 16;
        System.arraycopy(out, 8, r, 11, 16);
        r[27] = 16;
        System.arraycopy(out, 24, r, 28, 16);
        return Base64.encodeToString(r, Base64.NO_WRAP);
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
