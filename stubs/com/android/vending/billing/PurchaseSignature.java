/*
 * Stand-in for Play's purchase signature (part of the billing stand-in): purchase data is signed
 * with a key the billing stand-in and the SDK server stand-in share, HMAC-SHA256 in Base64.
 */
package com.android.vending.billing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PurchaseSignature {
    private static final byte[] KEY = "play-billing-stand-in".getBytes(StandardCharsets.UTF_8);

    public static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean verify(String data, String signature) {
        return data != null && signature != null && MessageDigest.isEqual(
                sign(data).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
    }
}
