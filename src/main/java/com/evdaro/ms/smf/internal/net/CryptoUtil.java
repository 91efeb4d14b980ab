package com.evdaro.ms.smf.internal.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.evdaro.ms.smf.internal.http.HttpRequest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing, signing and hex helpers, and the encryption that keeps the smf stores' data at rest:
 * AES-GCM under a random key that the app makes once and keeps in its private preferences.
 */
public final class CryptoUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtil() {
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) return null;
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null) return null;
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public static byte[] sha1(byte[] data) {
        return digest("SHA-1", data);
    }

    /**
     * G of the FIPS 186-2 (change notice 1) PRF that EAP-AKA keys come from: one SHA-1 compression
     * from SHA-1's initial state over the data zero-padded to 512 bits, with no length padding.
     */
    public static byte[] sha1Digest(byte[] data) {
        int[] h = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
        int[] w = new int[80];
        ByteBuffer block = ByteBuffer.wrap(Arrays.copyOf(data, 64));
        for (int i = 0; i < 80; i++) {
            w[i] = i < 16 ? block.getInt() : Integer.rotateLeft(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
        }
        int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
        for (int i = 0; i < 80; i++) {
            int f = i < 20 ? ((b & c) | (~b & d)) + 0x5A827999 : i < 40 ? (b ^ c ^ d) + 0x6ED9EBA1
                    : i < 60 ? ((b & c) | (b & d) | (c & d)) + 0x8F1BBCDC : (b ^ c ^ d) + 0xCA62C1D6;
            int t = Integer.rotateLeft(a, 5) + f + e + w[i];
            e = d;
            d = c;
            c = Integer.rotateLeft(b, 30);
            b = a;
            a = t;
        }
        return ByteBuffer.allocate(20).putInt(h[0] + a).putInt(h[1] + b).putInt(h[2] + c)
                .putInt(h[3] + d).putInt(h[4] + e).array();
    }

    public static String md5Base64(String body) {
        byte[] md5 = digest("MD5", body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(md5, Base64.NO_WRAP);
    }

    public static byte[] hmac(String algorithm, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /** An unknown or empty algorithm gives null. */
    public static String hmacBase64(String algorithm, String key, String data) {
        if (TextUtils.isEmpty(algorithm) || key == null || data == null) return null;
        byte[] mac = hmac(algorithm, key.getBytes(StandardCharsets.UTF_8), data.getBytes(StandardCharsets.UTF_8));
        return mac == null ? null : Base64.encodeToString(mac, Base64.NO_WRAP);
    }

    public static String generateRandomToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return toHex(bytes);
    }

    /** Method, Content-MD5, Content-Type, x-spr-date and the path with its query, a line each. */
    public static String buildSigningString(HttpRequest request) {
        return request.method + "\n" + header(request, "Content-MD5") + "\n"
                + header(request, "Content-Type") + "\n" + header(request, "x-spr-date") + "\n"
                + request.getPathWithQuery();
    }

    public static String encrypt(Context context, String plain) {
        if (plain == null || plain.isEmpty()) return plain;
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(context), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** Data that doesn't decrypt under the app's key gives null. */
    public static String decrypt(Context context, String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) return encrypted;
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(context), new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static synchronized SecretKeySpec key(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("smf_key", Context.MODE_PRIVATE);
        String key = prefs.getString("aes", null);
        if (key == null) {
            byte[] bytes = new byte[32];
            RANDOM.nextBytes(bytes);
            key = toHex(bytes);
            prefs.edit().putString("aes", key).commit();
        }
        return new SecretKeySpec(hexToBytes(key), "AES");
    }

    private static String header(HttpRequest request, String name) {
        List<String> values = request.headers.get(name);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            return null;
        }
    }
}
