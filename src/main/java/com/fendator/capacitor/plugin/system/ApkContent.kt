package com.fendator.capacitor.plugin.system

import android.app.Activity
import android.content.pm.PackageManager
import android.content.pm.Signature
import java.security.MessageDigest

/**
 * What the installed package says of itself.
 *
 * @param apkSignatureSha256Signature the SHA-256 digest of the signing certificate, the fingerprint
 * that a well-known config (assetlinks) names
 */
class ApkContent(val apkSignatureSha256Signature: Signature) {
    companion object {
        /**
         * Throws when the package has no signature.
         */
        @Suppress("DEPRECATION")
        fun load(activity: Activity): ApkContent {
            val info = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
            // Only the first signer counts. A package signed by several certificates gives the
            // first one's digest.
            val certificate = info.signatures!!.first().toByteArray()
            // The Signature holds the 32-byte digest, not the certificate.
            return ApkContent(Signature(MessageDigest.getInstance("SHA-256").digest(certificate)))
        }
    }
}
