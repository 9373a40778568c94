/*
 * Computes a colon-separated, uppercase hex SHA-1 fingerprint of the first certificate that signed
 * the running app's package. getSignature asks the package manager for signers in the way the API
 * level needs. It parses the first signer's bytes as an X.509 certificate, digests that
 * certificate's encoding, and formats each digest byte as two hex digits.
 */
package com.zalrevio.plugin.compliance;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class ComplianceUtils {

    private ComplianceUtils() {
    }

    public static String getSignature(Context context) throws Exception {
        PackageManager pm = context.getPackageManager();
        String packName = context.getPackageName();
        Signature[] signatures;

        // Above API 28 the signing-certificates flag and signingInfo are used; on API 28 and lower
        // the older signatures field is read instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            PackageInfo packageInfo = pm.getPackageInfo(packName, PackageManager.GET_SIGNING_CERTIFICATES);
            signatures = packageInfo.signingInfo.getApkContentsSigners();
        } else {
            PackageInfo packageInfo = pm.getPackageInfo(packName, PackageManager.GET_SIGNATURES);
            signatures = packageInfo.signatures;
        }


        // Only the first signer counts; with no signers the method returns an empty string instead
        // of throwing.
        if (signatures != null && signatures.length != 0) {
            final Signature signature = signatures[0];
            byte[] cert = signature.toByteArray();
            InputStream input = new ByteArrayInputStream(cert);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);
            // The digest covers the whole encoded certificate, whatever the variable name
            // suggests.
            byte[] publicKey = MessageDigest.getInstance("SHA1").digest(c.getEncoded());
            StringBuilder builder = new StringBuilder();
            for (byte b : publicKey) {
                // Masking with 0xFF maps a negative byte into 0..255, so the hex text is one or
                // two digits: byte -1 gives "ff", and byte 10 gives "a", which is padded to "0A:".
                String appendString = Integer.toHexString(0xFF & b);
                if (appendString.length() == 1) {
                    builder.append("0");
                }
                builder.append(appendString.toUpperCase()).append(":");
            }
            // Drops the trailing colon, so a 20-byte SHA-1 digest becomes 20 pairs and 19 colons,
            // 59 characters in all.
            if (!TextUtils.isEmpty(builder))
                builder.deleteCharAt(builder.length() - 1);
            return builder.toString();
        }
        return "";
    }
}
