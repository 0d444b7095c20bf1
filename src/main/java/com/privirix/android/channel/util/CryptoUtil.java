/*
 * Computes the MD5 fingerprint of the app's own signing certificate through the package manager
 * and formats it as hex.
 */
package com.privirix.android.channel.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/** Fingerprints of the app's own signing certificate. */
public class CryptoUtil {

    /** MD5 of the first signing certificate of the app, as upper-case hex without separators; null when none. */
    @SuppressWarnings("deprecation")
    public static String getPackageJksFpMd5(Context ctx) {
        if (ctx == null) return null;
        try {
            // GET_SIGNATURES fills info.signatures; only index 0 is used, so any further signers
            // are ignored.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] sigs = info.signatures;
            if (sigs == null || sigs.length == 0 || sigs[0] == null) return null;
            byte[] md5 = MessageDigest.getInstance("MD5").digest(sigs[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            // The & 0xff makes the byte unsigned, so byte -1 prints as "FF" rather than
            // "FFFFFFFF"; 16 digest bytes give 32 characters.
            for (byte b : md5) sb.append(String.format("%02X", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
