/*
 * Exposes the framework's Firebase message service under this app's package, adding nothing to it.
 */
package com.melvomex.android.Childrenspgh

import com.velvetro.acframework.ACFirebaseMessageSvc

class FirebaseMessageSvc: ACFirebaseMessageSvc() {
}
