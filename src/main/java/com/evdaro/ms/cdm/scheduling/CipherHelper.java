package com.evdaro.ms.cdm.scheduling;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * TripleDES Decryption
 */
public class CipherHelper {

    private static final String TAG = "CDM_" + CipherHelper.class.getSimpleName();

    /**
     * Decrypt a hex encoded string.
     *
     * @param inputstring The encoded string to decode.
     * @return In case of failure will return empty string "", else original uncoded string.
     */
    public static String decryptHex(String inputstring) {

        String ret = "";

        try {
            Cipher cipher;
            byte[] inputArray;

            if (inputstring == null) {
                return "";
            }

            inputArray = new byte[inputstring.length() / 2];

            for (int i = 0; i < inputstring.length() / 2; i++) {

                // grab two characters from the SMF string
                byte temp1 = Byte.parseByte(inputstring.substring(i * 2, (i * 2) + 1), 16);
                byte temp2 = Byte.parseByte(inputstring.substring((i * 2) + 1, (i * 2) + 2), 16);

                // shift the first value left 4 bits
                temp1 <<= 4;

                // or these together to create a old style 8 bit byte
                inputArray[i] = (byte) (temp1 | temp2);
            }

            cipher = getCipher("decrypt");

            // Now perform the decryption.
            byte[] plainBytes = cipher.doFinal(inputArray);

            // Need to convert the decrypted byte array to the string of plain
            // text.
            ret = new String(plainBytes);

        } catch (Exception e) {
            //Do nothing and send back empty string
        }

        return ret.trim();
    }

    /**
     * Get a new initialized cipher instance.
     *
     * @param mode Use the string "decrypt" to create a cipher that can be used for decryption; Any other string
     *             will create a cipher that can be used for encryption.
     * @return A new Cipher object.
     * @throws InvalidKeyException                if the given key is inappropriate for this cipher
     * @throws NoSuchAlgorithmException           if no <code>Provider</code> supports the DESede algorithm
     * @throws InvalidKeySpecException            if the given key specification
     *                                            is inappropriate for this secret-key factory to produce a secret key.
     * @throws javax.crypto.NoSuchPaddingException if the requested padding is not available
     */
    private static Cipher getCipher(String mode) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {
        SecretKey key = null;

        // Create the key specification for DESede
        DESedeKeySpec keyspec = new DESedeKeySpec(new byte[]{
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00});

        // Create a secret key factory using the above key spec
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");

        // Generate the key
        key = keyfactory.generateSecret(keyspec);

        // Create a Cipher that uses DESede
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");

        // If decryption is specified, set up cipher for decryption.
        if ("decrypt".equalsIgnoreCase(mode)) {
            cipher.init(Cipher.DECRYPT_MODE, key);
        } else { // Otherwise set up cipher for encryption.
            cipher.init(Cipher.ENCRYPT_MODE, key);
        }

        // Return the cipher
        return cipher;
    }
}
