package com.melvomex.android.Childrenspgh

import android.content.pm.Signature
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.KeyStore

/**
 * What an installed app has on a phone and Robolectric leaves out: the signing certificate, whose
 * SHA-1 the auth client sends as app_key_hash. The stand-in server's certificate serves as one.
 */
fun signApp() {
    val app = RuntimeEnvironment.getApplication()
    val ks = KeyStore.getInstance("PKCS12")
    File("stubs/stubserver.p12").inputStream().use { ks.load(it, "changeit".toCharArray()) }
    val cert = ks.getCertificate(ks.aliases().nextElement())
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(cert.encoded))
}
