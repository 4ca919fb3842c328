/*
 * Builds a fingerprint string for the running app: each signing certificate from the package
 * manager is hashed with SHA-1 and Base64-encoded, and the results are joined with colons. A
 * failed package lookup or a missing algorithm yields an empty string rather than an exception.
 */
package app.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.jvm.internal.Intrinsics;

public final class AppSignatureHelper {

    public static final AppSignatureHelper INSTANCE = new AppSignatureHelper();


    private AppSignatureHelper() {
    }

    public static final String getSignatureHash(Context context) {
        Intrinsics.checkNotNull(context, "ctx");
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            StringBuilder builder = new StringBuilder();
            MessageDigest mDigest = MessageDigest.getInstance("SHA1");
            int len = signatures.length;
            for (int i = 0; i < len; i++) {
                Signature signature = signatures[i];
                // digest() below also resets mDigest, so each hash covers just this one signature
                // and not the ones before it.
                mDigest.update(signature.toByteArray());
                // Base64.NO_WRAP leaves out the trailing newline. A 20-byte SHA-1 gives 28
                // characters.
                String hash = Base64.encodeToString(mDigest.digest(), Base64.NO_WRAP);
                builder.append(hash);
                builder.append(":");
            }
            // Removes the colon after the last hash, so with two signatures "A:B:" becomes "A:B".
            // With no signatures the builder stays empty and an empty string is returned.
            int offset = builder.length() > 0?1:0;
            if(offset != 0) {
                builder.setLength(builder.length() - offset);
            }

            String joinedHashes = builder.toString();
            Intrinsics.checkExpressionValueIsNotNull(joinedHashes, "sb.toString()");
            return joinedHashes;
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
