// Stand-in for Firebase Auth, a sign-in service that is not rebuilt: it only keeps its settings.
package com.google.firebase.auth

object FirebaseAuth {
    fun getInstance() = this
    val firebaseAuthSettings = FirebaseAuthSettings()
}

class FirebaseAuthSettings {
    var appVerificationDisabled: Boolean? = null
        private set

    fun setAppVerificationDisabledForTesting(disabled: Boolean) {
        appVerificationDisabled = disabled
    }
}
