/*
 * Stores string, boolean and int settings in a private SharedPreferences file. Each value is
 * turned into text, encrypted with AES-GCM and written as Base64. The key is derived once in the
 * constructor from the password given to the Builder. Reads decrypt with that key and fall back to
 * the caller's default when a value is absent or will not open. Writes go through EncryptedEditor,
 * which encrypts each value as it is put and persists nothing until apply().
 */
package com.selrifen.v5.libs.encryptedpreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared preferences whose values are kept encrypted (AES-GCM) under a key made from the
 * password. A value that does not open under this password reads as the default.
 */
public class EncryptedPreferences {
    private static final String FILE = "encrypted_preferences";
    /**
     * Each stored value begins with a 12-byte GCM nonce, ahead of the cipher text.
     */
    private static final int IV_LENGTH = 12;
    private final SharedPreferences preferences;
    private final SecretKeySpec key;

    private EncryptedPreferences(Context context, String password) {
        // Only the application context is used, so the instance does not hold on to an activity.
        preferences = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
        try {
            // The key is the first 16 bytes of the SHA-256 of the password's UTF-8 bytes, giving
            // AES-128. The same password always yields the same key, which is what lets values
            // written earlier be read back. A null password throws NullPointerException here.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getString(String name, String defaultValue) {
        String value = decrypt(preferences.getString(name, null));
        return value == null ? defaultValue : value;
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        String value = decrypt(preferences.getString(name, null));
        // Boolean.parseBoolean returns true only for "true" in any case, so any other decrypted
        // text reads as false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getInt(String name, int defaultValue) {
        String value = decrypt(preferences.getString(name, null));
        // A value that decrypts but is not a decimal integer throws NumberFormatException instead
        // of returning the default.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public EncryptedEditor edit() {
        return new EncryptedEditor();
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random nonce on each write means the same value stored twice gives different
            // Base64 text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The stored layout is the nonce followed by the cipher text and its 16-byte tag.
            // copyOf sizes the array and fills the first 12 bytes, and arraycopy puts the rest
            // after them. A 4-byte value gives 12 + 4 + 16 = 32 bytes, or 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is read back from the first 12 bytes. Text under another key, or altered
            // text, fails the tag check and lands in the catch, as does bad Base64.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Returning null makes every getter use its default, so an unreadable value and a
            // missing one look the same.
            return null;
        }
    }

    public class EncryptedEditor {
        /**
         * Each EncryptedEditor wraps one underlying editor, so its puts are batched until apply.
         */
        private final SharedPreferences.Editor editor = preferences.edit();

        public EncryptedEditor putString(String name, String value) {
            editor.putString(name, encrypt(value));
            return this;
        }

        public EncryptedEditor putBoolean(String name, boolean value) {
            // Booleans and ints are stored as their text form and parsed back by the matching
            // getter.
            return putString(name, String.valueOf(value));
        }

        public EncryptedEditor putInt(String name, int value) {
            return putString(name, String.valueOf(value));
        }

        public void apply() {
            editor.apply();
        }
    }

    public static class Builder {
        private final Context context;
        private String password;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withEncryptionPassword(String password) {
            this.password = password;
            return this;
        }

        public EncryptedPreferences build() {
            return new EncryptedPreferences(context, password);
        }
    }
}
