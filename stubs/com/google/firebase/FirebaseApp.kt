// A plain stand-in for Firebase's app object: Firebase needs Google Play services and Google's
// servers, which no machine here has. It only keeps the context that the messaging stand-in uses.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(internal val applicationContext: Context) {

    companion object {
        internal var instance: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp =
            FirebaseApp(context.applicationContext).also { instance = it }
    }
}
