/*
 * Encrypts a string with AES in ECB mode with PKCS5 padding under a fixed key, and returns the
 * cipher bytes as one Base64 line.
 */
package com.snail.market.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the credentials handed to the market page: AES with the key below, Base64 text out.
 */
public class CryptoHelper {
    private static final CryptoHelper INSTANCE = new CryptoHelper();
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final byte[] KEY = "snail-market-key".getBytes(UTF_8);

    public static CryptoHelper getInstance() {
        return INSTANCE;
    }

    public String encrypt(String text) {
        try {
            // A new Cipher on each call, since one instance holds state across init and doFinal.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            // NO_WRAP keeps the output on a single line with no line breaks.
            return Base64.encodeToString(cipher.doFinal(text.getBytes(UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any cipher failure surfaces as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
