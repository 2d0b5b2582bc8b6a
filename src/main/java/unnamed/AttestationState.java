package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.tencent.mmkv.MMKV;

import org.json.JSONArray;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * The device key the handshake enrolls and requests are signed with: an AndroidKeyStore EC key
 * made for the server's challenge (attested), or, where the key store can't make one, a software EC
 * key kept in prefs() (software). prefs() also holds the challenge and whether the server issued it.
 */
public final class AttestationState {
    private static final String ALIAS = "sec_device_key";
    private static AttestationState instance;

    public static synchronized AttestationState instance() {
        if (instance == null) {
            instance = new AttestationState();
        }
        return instance;
    }

    public static MMKV prefs() {
        return MMKV.mmkvWithID("sec_attestation", MMKV.MULTI_PROCESS_MODE);
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    public static boolean isAttested() {
        try {
            return keyStore().containsAlias(ALIAS);
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isSoftware() {
        return prefs().getString("att_sw_key", null) != null;
    }

    /** Drops the key and the challenge it was made for. */
    public void reset() {
        try {
            keyStore().deleteEntry(ALIAS);
        } catch (Throwable ignored) {
            // no key store: only the software key is there
        }
        MMKV p = prefs();
        for (String key : new String[]{"att_sw_key", "att_sw_pub", "att_challenge", "att_challenge_from_server"}) {
            p.removeValueForKey(key);
        }
    }

    /** Makes the device key for the server's challenge. */
    public void setChallenge(byte[] challenge) throws GeneralSecurityException {
        MMKV p = prefs();
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            g.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_SHA256).setAttestationChallenge(challenge).build());
            g.generateKeyPair();
        } catch (Throwable e) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(256);
            KeyPair pair = g.generateKeyPair();
            p.putString("att_sw_key", b64(pair.getPrivate().getEncoded()));
            p.putString("att_sw_pub", b64(pair.getPublic().getEncoded()));
        }
        p.putString("att_challenge", b64(challenge));
        p.putBoolean("att_challenge_from_server", true);
    }

    /** The public key (X.509, base64), or null without a key. */
    public String publicKey() throws Exception {
        if (isAttested()) {
            return b64(keyStore().getCertificate(ALIAS).getPublicKey().getEncoded());
        }
        return prefs().getString("att_sw_pub", null);
    }

    /** The attestation certificate chain (base64 DER); empty for a software key. */
    public JSONArray chain() throws Exception {
        JSONArray out = new JSONArray();
        if (isAttested()) {
            for (Certificate cert : keyStore().getCertificateChain(ALIAS)) {
                out.put(b64(cert.getEncoded()));
            }
        }
        return out;
    }

    /** SHA256withECDSA over text with the device key (base64), or null without a key. */
    public String sign(String text) throws Exception {
        PrivateKey key;
        if (isAttested()) {
            key = (PrivateKey) keyStore().getKey(ALIAS, null);
        } else {
            String sw = prefs().getString("att_sw_key", null);
            if (sw == null) {
                return null;
            }
            key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(sw, Base64.NO_WRAP)));
        }
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(key);
        s.update(text.getBytes(StandardCharsets.UTF_8));
        return b64(s.sign());
    }

    /** A failure for the logs and failure details: type, message and where it was thrown. */
    public static String describe(Throwable t) {
        StackTraceElement[] stack = t.getStackTrace();
        return t.getClass().getSimpleName() + ": " + t.getMessage() + (stack.length > 0 ? " at " + stack[0] : "");
    }

    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
