/*
 * Screen where the user types the code that links this phone. A completed PIN is first checked for
 * length, then sent with the shared push token through apiConfirmDevice. Its success callback
 * opens the device list, and its failure callback explains that the code is wrong or expired. When
 * no push token is held yet, the dialog shown depends on whether Google Play Services are
 * available, so the user learns which prerequisite is missing.
 */
package com.prinoto.trovatelefono.activities

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.content.Intent
import android.widget.Button
import android.widget.Toast
import com.alimuzaffar.lib.pin.PinEntryEditText
import com.prinoto.trovatelefono.R
import com.prinoto.trovatelefono.apiConfirmDevice
import com.prinoto.trovatelefono.isGooglePlayServicesAvailable
import com.prinoto.trovatelefono.tokenFB

class NewDeviceActivity : AppCompatActivity()
{
    override fun onCreate( savedInstanceState: Bundle? )
    {
        super.onCreate( savedInstanceState )
        setContentView( R.layout.activity_new_device )

        // The button opens nothing; it only shows a long snackbar anchored on the screen's root
        // layout.
        findViewById< Button >( R.id.button_download_skill ).setOnClickListener {
            Snackbar.make( findViewById< ConstraintLayout >( R.id.layout_new_device ), "Il link non è attualmente disponibile perché la review della Skill è in corso", Snackbar.LENGTH_LONG ).show()
        }

        findViewById< PinEntryEditText >( R.id.txt_pin_entry ).setOnPinEnteredListener {
            // The field is emptied as soon as a PIN is completed, so a retry after a short code, a
            // missing token or a failed confirmation starts from a blank field.
            findViewById< PinEntryEditText >( R.id.txt_pin_entry ).setText( "" )

            // A null, empty or under-four-character entry falls to the "too short" toast; for
            // example, a three-digit entry never reaches the API.
            if ( !it.isNullOrEmpty() && it.length >= 4 )
            {
                // The push token is a shared top-level value that can still be null at this point;
                // it is read again with !! right after this check.
                if ( tokenFB != null )
                {
                    // The first lambda is the success path and the second the failure path;
                    // success starts DevicesActivity without finishing this screen.
                    apiConfirmDevice( it.toString(), tokenFB!!, this, {
                        Toast.makeText( this, "Il dispositivo è stato registrato correttamente", Toast.LENGTH_SHORT ).show()
                        val intent = Intent( this, DevicesActivity::class.java )
                        startActivity( intent )
                    },
                    {
                        val builder = AlertDialog.Builder( this )
                        builder.setTitle( "Codice errato o scaduto" )
                        builder.setPositiveButton( android.R.string.ok, null )
                        builder.setMessage( "Il codice va inserito entro 60 secondi da quando lo si richiede" )
                        builder.show()
                    } )
                }
                else if ( isGooglePlayServicesAvailable( this ) )
                {
                    val builder = AlertDialog.Builder( this )
                    builder.setTitle( "Notifiche push non inizializzate" )
                    builder.setPositiveButton( android.R.string.ok, null )
                    builder.setMessage( "Trova Telefono ha bisogno delle notifiche push per funzionare, controlla che questa funzionalità sia supportata dal tuo telefono e controlla che la tua connessione ad internet funzioni correttamente oppure riprova tra qualche secondo" )
                    builder.show()
                }
                else
                {
                    val builder = AlertDialog.Builder( this )
                    builder.setTitle( "Google Play Services mancanti" )
                    builder.setPositiveButton( android.R.string.ok, null )
                    builder.setMessage( "Trova Telefono ha bisogno dei Google Play Services per funzionare, puoi scaricarli dal Play Store." )
                    builder.show()
                }
            }
            else
            {
                Toast.makeText( this, "Il codice inserito è troppo corto", Toast.LENGTH_SHORT ).show()
            }
        }

        findViewById< PinEntryEditText >( R.id.txt_pin_entry ).setOnClickListener {  }
    }
}
