/*
 * Decrypts a base64 string with AES in CBC mode with PKCS5 padding. The key and IV are the UTF-8
 * bytes of two Secrets values looked up by this app's package name.
 */
package zoo.servicesvp.app.utils;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import zoo.servicesvp.app.Secrets;

/**
 * Decrypts the API's AES-256-CBC payloads (base64), with the key and IV from Secrets.
 */
public class AES256Manager {

    public static String decryption(String encrypted, Context context) {
        try {
            Secrets secrets = new Secrets();
            String packageName = context.getPackageName();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key text must encode to 16, 24 or 32 bytes and the IV text to exactly 16, or
            // init throws.
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(secrets.getFiDiugUj(packageName).getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(secrets.getnaRWrpkO(packageName).getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // Crypto failures, such as a wrong key or bad padding, become an unchecked exception.
            // Malformed base64 is not caught and surfaces as IllegalArgumentException from
            // Base64.decode.
            throw new IllegalStateException(e);
        }
    }
}
