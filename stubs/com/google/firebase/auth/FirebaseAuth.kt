// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which needs Google's
// servers. No one is signed in unless the system property `firebase.stub.uid` names a user id.
package com.google.firebase.auth

class FirebaseUser(val uid: String)

class FirebaseAuth private constructor() {
    val currentUser: FirebaseUser?
        get() = System.getProperty("firebase.stub.uid")?.let { FirebaseUser(it) }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
