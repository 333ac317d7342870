package com.prinoto.trovatelefono

import android.preference.PreferenceManager
import com.google.firebase.messaging.FirebaseMessagingService

class PushNotificationService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        tokenFB = token
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(SHARED_PREFERENCES_TOKEN_FB, token).apply()
    }
}
