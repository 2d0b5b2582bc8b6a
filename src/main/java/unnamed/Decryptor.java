package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The quota file's cipher (VpnQuotaStore): DES/ECB/PKCS5 as RequestHandler.decryptDES, the text
 * stored as lowercase hex. The key is the placeholder RequestHandler's config decrypts with by
 * default (the shipped key is not in the sources).
 */
public final class Decryptor {
    static final String KEY = "DES_KEY_PLACEHOLDER";

    public final Cipher encryptCipher;
    public final Cipher decryptCipher;

    public Decryptor() throws GeneralSecurityException {
        SecretKey key = SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8)));
        encryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        encryptCipher.init(Cipher.ENCRYPT_MODE, key);
        decryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        decryptCipher.init(Cipher.DECRYPT_MODE, key);
    }

    /** The hex text VpnQuotaStore writes, back to the plain text. */
    public String decrypt(String hex) throws GeneralSecurityException {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(decryptCipher.doFinal(data), StandardCharsets.UTF_8);
    }
}
