/*
 * RecyclerView adapter that shows each Device in devices as a row with its date, an editable
 * nickname and a delete button. Rows are recycled, so bindItems rewires every listener for the
 * device now bound, and the holder keeps the previous text watcher so it can detach it first.
 * Nickname edits and deletions go straight to the API helpers. A successful delete asks the
 * hosting DevicesActivity to reload the list, while a successful rename only updates the in-memory
 * Device.
 */
package com.prinoto.trovatelefono.adapters

import android.content.Context
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.prinoto.trovatelefono.Device
import com.prinoto.trovatelefono.R
import com.prinoto.trovatelefono.activities.DevicesActivity
import com.prinoto.trovatelefono.apiDeleteDevice
import com.prinoto.trovatelefono.apiUpdateDeviceNickname
import java.text.SimpleDateFormat
import java.util.Locale

class DevicesAdapter( val context: Context ) : RecyclerView.Adapter< DevicesAdapter.ViewHolder >()
{
    /**
     * Backing list read by every bind and by the item count; after it is replaced or changed, the
     * RecyclerView must be notified to redraw.
     */
    var devices: ArrayList< Device > = arrayListOf()

    override fun onCreateViewHolder( parent: ViewGroup, viewType: Int ): ViewHolder
    {
        val v = LayoutInflater.from( parent.context ).inflate( R.layout.adapter_device, parent, false )
        // The adapter's own context is passed rather than the parent's, because the delete
        // callback casts it to DevicesActivity.
        return ViewHolder( v, context )
    }

    override fun onBindViewHolder( holder: ViewHolder, position: Int )
    {
        holder.bindItems( devices[ position ] )
    }

    override fun getItemCount(): Int = devices.size

    class ViewHolder( itemView: View, val context: Context ) : RecyclerView.ViewHolder( itemView )
    {
        // The nickname watcher of the device last bound to this row, removed before a rebind.
        private var nicknameWatcher: TextWatcher? = null

        fun bindItems( device: Device )
        {
            itemView.measure( View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED )

            // The let lambda ends in an assignment and yields Unit, so the elvis branch runs only
            // when date is null, clearing text left over from a recycled row. The format gives the
            // day number, the full month name in the device locale and a four-digit year.
            device.date?.let {
                val simpleDateFormat = SimpleDateFormat( "d MMMM yyyy", Locale.getDefault() )
                itemView.findViewById< TextView >( R.id.textView_adapter_device_date ).text = simpleDateFormat.format( it.time )
            }
            ?: {
                itemView.findViewById< TextView >( R.id.textView_adapter_device_date ).text = ""
            }()

            // Detaching the old watcher before setText stops the programmatic text from firing an
            // update, and stops a recycled row from renaming the device it showed before.
            nicknameWatcher?.let { itemView.findViewById< EditText >( R.id.editText_adapter_device_name ).removeTextChangedListener( it ) }
            itemView.findViewById< EditText >( R.id.editText_adapter_device_name ).setText( device.nickname )
            itemView.findViewById< ImageButton >( R.id.imageButton_adapter_device_delete ).setOnClickListener {
                val builder = AlertDialog.Builder( context )
                builder.setTitle( "Sei sicuro?" )
                // Only the OK button deletes. The list refresh needs context to be a
                // DevicesActivity, otherwise the cast throws.
                builder.setPositiveButton( android.R.string.ok ) { _, _ ->
                    apiDeleteDevice( device.deviceId, context ) {
                        ( context as DevicesActivity ).updateDevices()
                    }
                }
                builder.setNegativeButton( android.R.string.no, null )
                builder.setMessage( "Se cancelli questo dispostivo non potrai più chiedere ad Alexa di farlo squillare" )
                builder.show()
            }

            itemView.findViewById< EditText >( R.id.editText_adapter_device_name ).addTextChangedListener( object : TextWatcher
            {
                override fun onTextChanged( text: CharSequence?, start: Int, before: Int, count: Int ) { }
                override fun beforeTextChanged( text: CharSequence?, start: Int, count: Int, after: Int ) { }

                override fun afterTextChanged( editable: Editable? )
                {
                    // Every change, keystroke by keystroke, sends an update. A null or empty field
                    // is sent as an empty nickname, and the Device is changed only after the call
                    // succeeds.
                    val nickname = if ( editable != null && editable.isNotEmpty() ) editable.toString() else ""
                    apiUpdateDeviceNickname( device.deviceId, nickname, context ) {
                        device.nickname = nickname
                    }
                }
            }.also { nicknameWatcher = it } )

            itemView.findViewById< EditText >( R.id.editText_adapter_device_name ).setOnKeyListener( object : View.OnKeyListener
            {
                override fun onKey( view: View, keyCode: Int, keyEvent: KeyEvent ): Boolean
                {
                    // Enter, for any key action, drops focus, hides the keyboard and is consumed;
                    // other keys pass through to default handling.
                    if ( keyCode == KeyEvent.KEYCODE_ENTER )
                    {
                        itemView.findViewById< EditText >( R.id.editText_adapter_device_name ).clearFocus()
                        val imm = view.context.getSystemService( Context.INPUT_METHOD_SERVICE ) as InputMethodManager?
                        imm?.hideSoftInputFromWindow( view.windowToken, 0 )
                        return true
                    }

                    return false
                }
            } )
        }
    }
}
