/*
 * Lists the user's devices and, while resumed, rotates a sample voice command. onCreate sets up
 * the adapter and RecyclerView. onResume reloads the list through apiDevices and starts a thread
 * that, every seven seconds, picks a new example on the UI thread and fades the text and icon.
 * onPause clears isActivityResumed, which ends that loop.
 */
package com.prinoto.trovatelefono.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.prinoto.trovatelefono.Device
import com.prinoto.trovatelefono.R
import com.prinoto.trovatelefono.adapters.DevicesAdapter
import com.prinoto.trovatelefono.apiDevices
import com.prinoto.trovatelefono.tokenFB
import kotlin.concurrent.thread

class DevicesActivity : AppCompatActivity() {

    var adapter: DevicesAdapter? = null
    /**
     * Set inside the loop and cleared when it exits; a new thread that finds it set returns at
     * once.
     */
    var isUpdaterRunning = false
    /**
     * True between onResume and onPause.
     */
    var isActivityResumed = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_devices)

        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(myToolbar)
        title = "I Tuoi Dispositivi"

        if(adapter == null) {
            adapter = DevicesAdapter(this)

            findViewById<RecyclerView>(R.id.recycler_devices).layoutManager = LinearLayoutManager(this , RecyclerView.VERTICAL, false)
            findViewById<RecyclerView>(R.id.recycler_devices).adapter = adapter

            findViewById<RecyclerView>(R.id.recycler_devices).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        }
    }



    override fun onResume() {
        super.onResume()
        isActivityResumed = true
        updateDevices()
        // After a pause, the thread may still sleep up to 7 s and then run one more update before
        // it sees the flag.
        thread {
            if(!isUpdaterRunning) {
                while (isActivityResumed) {
                    isUpdaterRunning = true
                    Thread.sleep(7 * 1000)
                    runOnUiThread {
                        val newText = generateRandomExample()
                        // Animates only when the text changes; a repeated pick leaves the view
                        // untouched.
                        if(newText != findViewById<TextView>(R.id.textView_devices_example).text.toString()) {
                            // Fades out over 400 ms, then reverses once to fade back in; the text
                            // is swapped at the repeat, while it is transparent.
                            val animation1 = AlphaAnimation(1.0F, 0.0F)
                            animation1.duration = 400
                            animation1.repeatCount = 1;
                            animation1.repeatMode = Animation.REVERSE
                            animation1.setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationRepeat(p0: Animation?) {
                                    findViewById<TextView>(R.id.textView_devices_example).text = newText
                                }
                                override fun onAnimationEnd(p0: Animation?) { }
                                override fun onAnimationStart(p0: Animation?) { }
                            })
                            findViewById<TextView>(R.id.textView_devices_example).startAnimation(animation1)


                            // The icon gets the same fade, with no listener, so it pulses in step
                            // with the text.
                            val animation2 = AlphaAnimation(1.0F, 0.0F)
                            animation2.duration = 400
                            animation2.repeatCount = 1;
                            animation2.repeatMode = Animation.REVERSE
                            findViewById<ImageView>(R.id.imageView_icon).startAnimation(animation2)
                        }
                    }
                }
                isUpdaterRunning = false
            }
        }
    }

    override fun onPause() {
        super.onPause()
        isActivityResumed = false
    }

    /**
     * name is a random non-empty nickname, or null. With a name, random 30 gives the nickname
     * phrase; without one, 30 falls to "squillare" (30 < 67), 70 gives "suonare" and 90 the last.
     */
    fun generateRandomExample() : String {
        val name =  adapter?.let { it.devices.filter { !it.nickname.isNullOrEmpty() }.shuffled() }?.let { if(it.isNotEmpty()) it.take(1)[0].nickname!! else null }
        var example = ""
        name?.let {example = "Alexa, chiedi a Trova Telefono di far squillare $name"}
        val random = Math.random() * 100
        return if(random < 50 && example.isNotEmpty()) example else
            if(random < 67) "Alexa, chiedi a Trova Telefono di squillare" else
                if(random < 83) "Alexa, chiedi a Trova Telefono di suonare" else
                    "Alexa, chiedi a Trova Telefono di far squillare il mio telefono"
    }



    /**
     * The spinner shows only while the list is still empty, so later refreshes run without it.
     */
    fun updateDevices() {
        adapter?.let {

            if(it.devices.isEmpty()) {
                findViewById<ProgressBar>(R.id.progressBar_devices).visibility = View.VISIBLE

            }


            apiDevices(this) { devices: ArrayList<Device> ->
                findViewById<ProgressBar>(R.id.progressBar_devices).visibility = View.GONE

                // With no entry matching the global tokenFB, the user is sent to NewDeviceActivity
                // with the task cleared, and the list stays unchanged.
                val device = devices.firstOrNull{ it.tokenFB == tokenFB}
                if (device == null) {
                    val myIntent = Intent(this@DevicesActivity, NewDeviceActivity::class.java)
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    this@DevicesActivity.startActivity(myIntent)
                    return@apiDevices
                }

                adapter?.let {
                    if(devices.isEmpty()) findViewById<TextView>(R.id.textView_no_devices).visibility = View.VISIBLE
                    else findViewById<TextView>(R.id.textView_no_devices).visibility = View.GONE

                    // The whole list is replaced, then notifyDataSetChanged redraws every row.
                    it.devices = devices
                    it.notifyDataSetChanged()
                }
            }
        }

    }
}
