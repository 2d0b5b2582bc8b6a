package unnamed;

import android.os.Build;

import com.talreria.network.NativeRisk;

import org.json.JSONObject;

/**
 * The enroll body (snapshot), and small helpers kept in this class: the shared instance
 * BufferTable makes, hexAddress and clamp.
 */
public class ClockSource {
    public static ClockSource clockSourceInstance;

    /**
     * The enroll body: the device key (public part, attestation chain, the challenge it was made
     * for), app and device, the app's signing-certificate digest, the native risk bits (-1 when the
     * library is missing) and the clock the request was made by.
     */
    public static JSONObject snapshot() throws Exception {
        AttestationState att = AttestationState.instance();
        SecurityClock.ClockReading now = SecurityClock.now();
        byte[] cert = AppSignature.getSigningCertSha256();
        int risk = -1;
        try {
            if (NativeRisk.loaded) {
                risk = NativeRisk.nativeDetect();
            }
        } catch (Throwable ignored) {
            // the library lacks the check: reported as -1
        }
        JSONObject o = new JSONObject();
        o.put("did", MainApplication.instance.manager.obtainDeviceId());
        o.put("pkg", MainApplication.instance.getPackageName());
        o.put("av", 50432);
        o.put("pl", 2);
        o.put("sv", Build.VERSION.SDK_INT);
        o.put("challenge", AttestationState.prefs().getString("att_challenge", ""));
        o.put("pub", att.publicKey());
        o.put("chain", att.chain());
        o.put("sw", AttestationState.isSoftware());
        o.put("cert", cert == null ? "" : hex(cert));
        o.put("risk", risk);
        o.put("ts", now.timeMs);
        o.put("tsSource", now.source);
        return o;
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String hexAddress(Object o) {
        return Integer.toHexString(System.identityHashCode(o));
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }
}
