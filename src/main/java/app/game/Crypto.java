/*
 * Decrypts text packed as three Base64 fields separated by "]": salt, IV and ciphertext. decrypt
 * splits the input and gets a 256-bit AES key from deriveKey, which runs PBKDF2 with HMAC-SHA1
 * over 1000 iterations on the password and salt. It then decrypts with AES in CBC mode with PKCS5
 * padding and returns the plaintext as UTF-8 text.
 */
package app.game;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.text.Charsets;

public abstract class Crypto {
    public static final StringBuilder scratchA = new StringBuilder();
    public static final StringBuilder scratchB = new StringBuilder();
    public static final StringBuilder scratchC = new StringBuilder();
    public static final StringBuilder scratchD = new StringBuilder();
    public static final StringBuilder scratchE = new StringBuilder();
    public static final SecureRandom random = new SecureRandom();

    public static final String decrypt(String data, String password) {
        // The split keeps empty fields, including trailing ones: "a]b]c" gives three parts, while
        // "a]b]c]" gives four, the last one empty.
        Matcher matcher = Pattern.compile("]").matcher(data);
        List parts;
        
        if (!matcher.find()) {
            parts = Collections.singletonList(data.toString());
        } else {
            ArrayList result = new ArrayList(10);
            int cursor = 0;
            
            do {
                String chunk = data.subSequence(cursor, matcher.start()).toString();
                result.add(chunk);
                cursor = matcher.end();
            } while (matcher.find());
            
            String finalChunk = data.subSequence(cursor, data.length()).toString();
            result.add(finalChunk);
            parts = result;
        }
        
        String[] splitParts = (String[]) ((Collection) parts).toArray(new String[0]);
        
        // Input with any other field count returns this fixed string instead of throwing.
        if (splitParts.length != 3) {
            return "sidowlsdisodi";
        }
        
        // Flag 0 is Base64.DEFAULT; malformed Base64 throws IllegalArgumentException here, outside
        // the try.
        byte[] salt = Base64.decode(splitParts[0], 0);
        byte[] iv = Base64.decode(splitParts[1], 0);
        byte[] cipherText = Base64.decode(splitParts[2], 0);
        SecretKeySpec key = deriveKey(password, salt);
        
        try {
            if (false) {
                throw (UnsupportedEncodingException) null;
            }
            Charset utf8 = Charsets.UTF_8;
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] decrypted = cipher.doFinal(cipherText);
            return new String(decrypted, utf8);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("error");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("error");
        }
    }

    /**
     * The same password and salt always yield the same key, so the salt stored with the data is
     * enough to rebuild it for decryption.
     */
    public static final SecretKeySpec deriveKey(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] keyBytes = factory.generateSecret(spec).getEncoded();
            return new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
