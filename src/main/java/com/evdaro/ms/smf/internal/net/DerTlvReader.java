/*
 * Parses the tag and length of one DER-style element at the start of a byte array and records
 * where its value lies, marking the header valid only when the whole value fits within the limit.
 */
package com.evdaro.ms.smf.internal.net;

final class DerTlvReader {
    final byte[] data;
    private final int baseOffset;
    private final int limit;
    int offset;
    boolean valid;
    int valueLength;
    int valueStart;

    DerTlvReader(byte[] data, int limit) {
        this.data = data;
        this.baseOffset = 0;
        this.limit = limit;
        this.offset = this.baseOffset;
        this.valid = this.parseHeader();
    }

    final boolean parseHeader() {
        try {
            boolean valid = true;
            // Tags 0x00 and 0xFF are rejected; masking with 255 makes the signed byte compare as
            // 0..255.
            if (data[this.offset] != 0 && ((int) this.data[this.offset] & 255) != 255) {
                // Short form: a length byte below 128 is the length itself, so {0x30, 0x05, ...}
                // gives valueLength 5 and valueStart 2.
                if (((int) this.data[this.offset + 1] & 255) < 128) {
                    this.valueLength = (int) this.data[this.offset + 1] & 255;
                    this.valueStart = this.offset + 2;
                } else {
                    // Of the long forms only 0x81 is accepted, meaning one length byte follows, so
                    // lengths 128..255 parse and longer encodings fail.
                    if (((int) this.data[this.offset + 1] & 255) != 129)
                        valid = false;
                    else {
                        this.valueLength = (int) this.data[this.offset + 2] & 255;
                        this.valueStart = this.offset + 3;
                    }
                }
            } else
                valid = false;

            // With limit 7, length 5 at start 2 ends at 7 and passes; a limit of 6 fails.
            if (valid && this.valueLength + this.valueStart <= this.baseOffset + this.limit) {
                valid = true;
            } else {
                valid = false;
            }
            return valid;
        } catch (ArrayIndexOutOfBoundsException ex) {
            return false;
        }
    }
}
