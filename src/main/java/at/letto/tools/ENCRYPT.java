package at.letto.tools;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

/** Prüfsummen und symmetrische Verschlüsselung mit einem Passwort */
public final class ENCRYPT {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int SALT = 16, IV = 12, ITER = 10000;

    private ENCRYPT() {}

    private static byte[] digest(String alg, String s) {
        try {
            return MessageDigest.getInstance(alg).digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return MD5 als 32 Hex-Ziffern (Kleinbuchstaben) */
    public static String md5(String s) {
        return HexFormat.of().formatHex(digest("MD5", s));
    }

    /** @return MD5 als Hex-Zahl ohne führende Nullen (alte Schreibweise) */
    public static String md5falsch(String s) {
        return new BigInteger(1, digest("MD5", s)).toString(16);
    }

    /** @return SHA-512 als 128 Hex-Ziffern */
    public static String sha512(String s) {
        return HexFormat.of().formatHex(digest("SHA-512", s));
    }

    private static SecretKeySpec key(char[] password, byte[] salt) throws Exception {
        byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password, salt, ITER, 256)).getEncoded();
        return new SecretKeySpec(k, "AES");
    }

    /** @return den mit dem Passwort key verschlüsselten Text als Base64 (AES-GCM, Schlüssel aus PBKDF2) */
    public static String enc(String plain, String key) {
        try {
            byte[] salt = new byte[SALT], iv = new byte[IV];
            RANDOM.nextBytes(salt);
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key(key.toCharArray(), salt), new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(SALT + IV + ct.length).put(salt).put(iv).put(ct).array());
        } catch (Exception e) {
            throw new IllegalStateException("Verschlüsselung fehlgeschlagen", e);
        }
    }

    /**
     * Entschlüsselt einen mit {@link #enc} verschlüsselten Text
     * @throws Exception bei falschem Schlüssel oder fehlerhaftem Text
     */
    public static String decrypt(String cipher, char[] key) throws Exception {
        byte[] all = Base64.getDecoder().decode(cipher.trim());
        ByteBuffer b = ByteBuffer.wrap(all);
        byte[] salt = new byte[SALT], iv = new byte[IV], ct = new byte[all.length - SALT - IV];
        b.get(salt).get(iv).get(ct);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key(key, salt), new GCMParameterSpec(128, iv));
        return new String(c.doFinal(ct), StandardCharsets.UTF_8);
    }

    /** @return den entschlüsselten Text oder "" bei falschem Schlüssel oder fehlerhaftem Text */
    public static String dec(String cipher, String key) {
        try {
            return decrypt(cipher, key.toCharArray());
        } catch (Exception e) {
            return "";
        }
    }
}
