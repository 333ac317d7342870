/*
 * Launch router that loads both saved tokens into the shared top-level variables and then opens
 * either the device-linking screen or the device list, depending on the Alexa token.
 */
package com.prinoto.trovatelefono.activities

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import com.prinoto.trovatelefono.R
import com.prinoto.trovatelefono.SHARED_PREFERENCES_TOKEN_ALEXA
import com.prinoto.trovatelefono.SHARED_PREFERENCES_TOKEN_FB
import com.prinoto.trovatelefono.tokenAlexa
import com.prinoto.trovatelefono.tokenFB

class StartupActivity : AppCompatActivity()
{
    override fun onCreate( savedInstanceState: Bundle? )
    {
        super.onCreate( savedInstanceState )
        setContentView( R.layout.activity_startup )

        val preferences = PreferenceManager.getDefaultSharedPreferences( this )
        tokenAlexa = preferences.getString( SHARED_PREFERENCES_TOKEN_ALEXA, null )
        // tokenFB is filled from preferences only when nothing is held in memory, so a token
        // already set during this process is kept rather than replaced by the stored one.
        if ( tokenFB == null ) tokenFB = preferences.getString( SHARED_PREFERENCES_TOKEN_FB, null )

        // A null, empty or whitespace-only Alexa token means no device is linked yet, so the
        // linking screen is shown first.
        if ( tokenAlexa.isNullOrBlank() )
        {
            val intent = Intent( this, NewDeviceActivity::class.java )
            // CLEAR_TASK together with NEW_TASK replaces the whole task, so pressing Back on the
            // next screen does not return here.
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_CLEAR_TASK )
            startActivity( intent )
        }
        else
        {
            val intent = Intent( this, DevicesActivity::class.java )
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_CLEAR_TASK )
            startActivity( intent )
        }
    }
}
