/*
 * Computes the 11-character app hash that the SMS Retriever API expects in messages, from the
 * package name and the app's signing certificates. getHashes reads the signers through the API
 * that fits the running platform level and hashes each one. getHash returns and logs only the
 * first, or an empty string when none could be computed. Errors are logged or swallowed, so
 * callers get an empty result instead of an exception.
 */
package com.telvivex.streeto;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class AppSignatureHelper {
    private static final String TAG = "AppSignatureHelper";

    private AppSignatureHelper() { }

    static String getHash(Context context) {
        List<String> hashes = getHashes(context);
        String hash = hashes.isEmpty() ? "" : hashes.get(0);
        if (!hash.isEmpty()) {
            Log.i(TAG, "SMS Retriever hash: " + hash);
        }
        return hash;
    }

    static List<String> getHashes(Context context) {
        List<String> hashes = new ArrayList<>();
        String packageName = context.getPackageName();

        try {
            PackageManager packageManager = context.getPackageManager();
            Signature[] signatures;

            // From Android P the certificates come from signingInfo, which can be null. Older
            // levels read the signatures field instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                );
                if (packageInfo.signingInfo == null) {
                    return hashes;
                }
                signatures = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo packageInfo = packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNATURES
                );
                signatures = packageInfo.signatures;
            }

            if (signatures == null) {
                return hashes;
            }

            for (Signature signature : signatures) {
                String hash = hash(packageName, signature);
                if (hash != null) {
                    hashes.add(hash);
                }
            }
        } catch (Exception e) {
            // A failure, such as a missing package, is logged, and the list built so far is
            // returned, possibly empty.
            Log.w(TAG, "Failed to compute SMS Retriever hash", e);
        }

        return hashes;
    }

    private static String hash(String packageName, Signature signature) {
        try {
            // The hashed input is the package name, one space, then the certificate as its hex
            // character string.
            String appInfo = packageName + " " + signature.toCharsString();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));

            byte[] digest = messageDigest.digest();
            // Nine digest bytes base64-encode to exactly 12 characters without padding (9 × 8 = 72
            // bits, 6 bits per character). Only the first 11 of them are kept.
            byte[] hashSignature = Arrays.copyOfRange(digest, 0, 9);
            String encoded = Base64.encodeToString(
                hashSignature,
                Base64.NO_PADDING | Base64.NO_WRAP
            );

            if (encoded.length() < 11) {
                return null;
            }
            return encoded.substring(0, 11);
        } catch (Exception e) {
            return null;
        }
    }
}
