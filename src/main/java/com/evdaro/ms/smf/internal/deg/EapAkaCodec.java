package com.evdaro.ms.smf.internal.deg;

import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.evdaro.ms.smf.internal.net.CryptoUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

class EapAkaCodec {
    private static final String logTag = "SMF-" + EapAkaCodec.class.getSimpleName();

    static final class AkaHeader {
        int subtype;

        AkaHeader() {
        }

        @Override
        public final String toString() {
            return "[ AKA HEADER { subtype: " + this.subtype + " } ]";
        }
    }

    static final class AkaAttribute {
        int dataLength;
        public byte[] data;
        public int id;
        public int length;

        AkaAttribute() {
        }

        @Override
        public final String toString() {
            return "[ ATTRIBUTE { id: " + this.id + ", length: " + this.length + ", data: " + CryptoUtil.toHex(this.data) + " } ]";
        }
    }

    static class EapPacket {
        public byte[] typeData;

        @Override
        public String toString() {
            return "[ EAP PACKET { eapHeader: " + this.eapHeader.toString() + ", type-data: " + CryptoUtil.toHex(this.typeData) + " } ]";
        }

        EapHeader eapHeader;
    }

    static final class AkaPacket extends EapPacket {
        AkaHeader akaHeader;
        public SparseArray<AkaAttribute> attributes;

        AkaPacket() {
        }

        @Override
        public final String toString() {
            return "[ EAP PACKET { eap-header: " + this.eapHeader.toString() + ", aka-header: " + this.akaHeader.toString() + ", type-data: " + CryptoUtil.toHex(this.typeData) + " } ]";
        }

        // Each attribute is: id byte, length byte (in 4-byte units, including these two bytes), data.
        static SparseArray<AkaAttribute> parseAttributes(byte[] data) {
            // Null or empty input yields an empty array, never null.
            if (data == null || data.length <= 0) {
                return new SparseArray(0);
            }
            int p = 0;
            SparseArray<AkaAttribute> attributes = new SparseArray();
            while (p < data.length) {
                AkaAttribute attr = new AkaAttribute();
                attr.id = data[p];
                p++;
                // A trailing id byte with no length byte after it is dropped.
                if (p >= data.length) {
                    break;
                }
                // The length byte counts 4-byte units that include the id and length bytes. A
                // length byte of 3 gives length 12 and dataLength 10; it is unsigned, so 0x80 gives
                // length 512.
                attr.length = (data[p] & 0xFF) * 4;
                p++;
                attr.dataLength = attr.length - 2;
                // If an attribute's declared length is 0 or its data runs past the end, parsing
                // stops and the attributes read so far are returned.
                if (attr.length > 0 && p < data.length && attr.dataLength + p <= data.length) {
                    attr.data = Arrays.copyOfRange(data, p, attr.dataLength + p);
                    p += attr.dataLength;
                    // A repeated id replaces the earlier attribute with that id.
                    attributes.put(attr.id, attr);
                } else {
                    return attributes;
                }
            }
            return attributes;
        }
    }

    static final class EapHeader {
        public int code;
        public int identifier;
        public int length;
        public int type;

        @Override
        public final String toString() {
            return "[ EAP HEADER { code: " + this.code + ", identifier: " + this.identifier + ", length: " + this.length + ", type: " + this.type + " } ]";
        }
    }

    EapAkaCodec() {
    }

    // EAP Response (code 2), identifier 0, total length, type Identity (1), then the identity bytes.
    static String buildIdentityPacket(String identity) {
        if (TextUtils.isEmpty(identity)) {
            return null;
        }
        // The length is taken from the encoded bytes, not the character count.
        byte[] idb = identity.getBytes();
        // Five header bytes: code, identifier, two-byte length and type. A 15-byte identity gives
        // a length field of 20.
        ByteBuffer bbuf = ByteBuffer.allocate(idb.length + 5);
        bbuf.put((byte) 2).put((byte) 0).putShort((short) (idb.length + 5)).put((byte) 1).put(idb);
        // With Base64.NO_WRAP the result contains no line breaks.
        return Base64.encodeToString(bbuf.array(), Base64.NO_WRAP);
    }

    // Hashes the identity with the two length-prefixed fields of the data, expands the result
    // with a SHA-1 based PRF into 160 bytes and returns bytes 16 to 31 of it.
    static byte[] deriveKey(String imsi, byte[] data) {
        // Returns null when data has fewer than 2 bytes. imsi must not be null, because its bytes
        // are taken unconditionally further down.
        if (data.length < 2) {
            return null;
        }
        // Skips the first two bytes plus a leading field whose length is in data[1]. For example,
        // data[1] = 4 puts the impi length byte at index 6.
        int p = (data[1] & 0xFF) + 2;
        if (data.length <= p) {
            return null;
        }
        int impiLength = data[p] & 0xFF;
        p++;
        if (data.length < p + impiLength) {
            return null;
        }
        byte[] impi = Arrays.copyOfRange(data, p, p + impiLength);
        p += impiLength;
        if (data.length <= p) {
            return null;
        }
        int hLength = data[p] & 0xFF;
        p++;
        if (data.length < p + hLength) {
            return null;
        }
        byte[] h = Arrays.copyOfRange(data, p, p + hLength);
        byte[] idb = imsi.getBytes();
        // The seed order is imsi bytes, then h, then impi, which differs from the order in which
        // they were parsed.
        byte[] seed = new byte[((idb.length + h.length) + impi.length)];
        System.arraycopy(idb, 0, seed, 0, idb.length);
        System.arraycopy(h, 0, seed, idb.length, h.length);
        System.arraycopy(impi, 0, seed, idb.length + h.length, impi.length);
        byte[] hash = CryptoUtil.sha1(seed);
        BigInteger t = new BigInteger(1, hash);
        BigInteger two160 = BigInteger.valueOf(2).pow(160);
        byte[][] key = new byte[4][];
        // Four rounds, each producing two digests that are concatenated into key[i].
        for (int i = 0; i < 4; i++) {
            byte[][] v = new byte[2][];
            for (int k = 0; k < 2; k++) {
                // The reduction mod 2^160 keeps xkey within 160 bits. Adding 2^160 makes toByteArray
                // give a 0x01 byte and then all 20 bytes, leading zero bytes included, and that
                // first byte is stripped, so xkey is always the 160-bit XKEY.
                byte[] xkey = t.add(BigInteger.ZERO).mod(two160).add(two160).toByteArray();
                if (xkey[0] == (byte) 1) {
                    xkey = Arrays.copyOfRange(xkey, 1, xkey.length);
                }
                v[k] = CryptoUtil.sha1Digest(xkey);
                // Feedback step: t = (1 + t + v[k]) mod 2^160, so each digest feeds the next
                // input.
                t = BigInteger.ONE.add(t).add(new BigInteger(1, v[k])).mod(two160);
            }
            key[i] = new byte[(v[0].length + v[1].length)];
            System.arraycopy(v[0], 0, key[i], 0, v[0].length);
            System.arraycopy(v[1], 0, key[i], v[0].length, v[1].length);
        }
        int length = 0;
        for (byte[] part : key) {
            length += part.length;
        }
        byte[] result = new byte[length];
        length = 0;
        for (byte[] part : key) {
            System.arraycopy(part, 0, result, length, part.length);
            length += part.length;
        }
        // Bytes 16 to 31 are only returned when all rounds together produce at least 160 bytes.
        if (length < 160) {
            return null;
        }
        return Arrays.copyOfRange(result, 16, 32);
    }
}
