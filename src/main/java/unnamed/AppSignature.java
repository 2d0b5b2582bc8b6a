/*
 * Computes the SHA-256 digest of the app's first signing certificate, read from the PackageManager
 * through the API that the running Android version supports. Every failure returns null instead of
 * throwing: a missing package info, no signatures, an unavailable digest, or an unset application
 * instance. Callers must therefore treat null as "unknown" and otherwise expect a 32-byte array.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;

/**
 * 获取应用签名证书的 SHA-256（32 字节）。
 */
public final class AppSignature {

    public static byte[] getSigningCertSha256() {
        try {
            // Needs MainApplication.instance to be set before the call. If it is null, the
            // resulting NullPointerException is caught below and null is returned.
            Context context = MainApplication.instance;
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            byte[] certBytes = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = pi.signingInfo;
                if (signingInfo != null) {
                    Signature[] signatures;
                    // With several signers the current APK content signers are used. With a single
                    // signer the certificate history is used. In both cases only index 0 is
                    // hashed.
                    if (signingInfo.hasMultipleSigners()) {
                        signatures = signingInfo.getApkContentsSigners();
                    } else {
                        signatures = signingInfo.getSigningCertificateHistory();
                    }
                    if (signatures != null && signatures.length > 0) {
                        certBytes = signatures[0].toByteArray();
                    }
                }
            } else {
                // Before API 28, the older GET_SIGNATURES flag and the PackageInfo.signatures
                // field supply the certificate.
                PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                Signature[] signatures = pi.signatures;
                if (signatures != null && signatures.length > 0) {
                    certBytes = signatures[0].toByteArray();
                }
            }

            // Reached when no certificate was found on either branch. This is distinct from an
            // exception, but callers see the same null.
            if (certBytes == null) {
                return null;
            }
            return MessageDigest.getInstance("SHA-256").digest(certBytes);
        } catch (Throwable e) {
            return null;
        }
    }
}
