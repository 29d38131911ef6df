package crypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The push payload's cipher: AES/CBC/PKCS5Padding over Base64 text. The key is the key text's
 * UTF-8 bytes, zero-padded or cut to 32 bytes; the IV is its first 16 bytes.
 */
public class CryptoUtil {
    public static byte[] decrypt(String base64Text, String key) throws Exception {
        byte[] k = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 32);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(Arrays.copyOf(k, 16)));
        return cipher.doFinal(android.util.Base64.decode(base64Text, android.util.Base64.DEFAULT));
    }
}
