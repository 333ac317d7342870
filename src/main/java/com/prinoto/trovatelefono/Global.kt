package com.prinoto.trovatelefono

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import com.google.android.gms.common.GoogleApiAvailability
import java.security.MessageDigest

//        API
const val SALT = "YOUR_SALT_HERE"
// The server's base URL: here the stand-in, stubs/ApiServer.java, on this machine.
var API_URL = "http://127.0.0.1:8080/"

var tokenAlexa: String? = null
var tokenFB: String? = null


    //  Aux
const val TAG = "TROVA_TELEFONO"
const val SHARED_PREFERENCES_TOKEN_FB = "token_fb"
const val SHARED_PREFERENCES_TOKEN_ALEXA = "token_alexa"
const val ERROR_GENERIC = "Controlla la tua connessione ad internet"


/**
 * Returns 64 lowercase hex characters, two per SHA-256 byte; toByteArray encodes the input as
 * UTF-8.
 */
fun hash(input: String): String {
    // Return a MessageDigest for the given algorithm
    val digest = MessageDigest.getInstance("SHA-256")

    // Digest the unencoded bytes to update the digest
    digest.update(input.toByteArray())

    // Create a hash which is a byte array of the digest.
    val bytes = digest.digest()

    // These are the allowed characters in the representation.
    val hexChars = "0123456789abcdef"

    // The StringBuilder is used to build the String.
    val sb = StringBuilder(2 * bytes.size)

    // Convert the existing byte array, into the HexString, by looping
    // through each byte in the array.
    for(byte in bytes) {
        // Convert the byte to an integer.
        val bt = byte.toInt()

        // Shift the bits down and get the first character.
        val shift = 4
        val mask = 0xf

        // toInt sign-extends bytes above 0x7f, so masking after the shift keeps both indexes in
        // 0..15; byte 0xAB gives -85, then 10 and 11, appending "ab".
        val index1 = bt shr shift and mask
        val index2 = bt and mask

        // Append the characters to the string.
        sb.append(hexChars[index1])
        sb.append(hexChars[index2])
    }

    return sb.toString()
}


fun isTokenAlexaNull(context: Context) : Boolean {
    // Preferences are read only while the cached token is null or empty; the value read, empty
    // included, stays in tokenAlexa.
    if(tokenAlexa.isNullOrEmpty()) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        tokenAlexa = preferences.getString(SHARED_PREFERENCES_TOKEN_ALEXA, null)
        if (tokenAlexa == null || tokenAlexa == "") {
            return true
        }
    }
    return false
}


fun isGooglePlayServicesAvailable(activity: Activity): Boolean {
    val googleApiAvailability = GoogleApiAvailability.getInstance()
    val status = googleApiAvailability.isGooglePlayServicesAvailable(activity)
    if(status != com.google.android.gms.common.ConnectionResult.SUCCESS) {
        // The dialog is offered only for user-resolvable errors; false is returned either way.
        if(googleApiAvailability.isUserResolvableError(status)) {
            googleApiAvailability.getErrorDialog(activity, status, 2404).show()
        }
        return false
    }
    return true
}
