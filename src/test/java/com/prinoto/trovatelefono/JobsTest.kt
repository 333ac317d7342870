package com.prinoto.trovatelefono

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.alimuzaffar.lib.pin.PinEntryEditText
import com.prinoto.trovatelefono.activities.DevicesActivity
import com.prinoto.trovatelefono.activities.NewDeviceActivity
import com.prinoto.trovatelefono.activities.StartupActivity
import com.prinoto.trovatelefono.adapters.DevicesAdapter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

/** The app's jobs, run against stubs/ApiServer.java started as the README starts it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    companion object {
        private val port = ServerSocket(0).use { it.localPort }
        private lateinit var server: Process

        @BeforeClass @JvmStatic fun startServer() {
            server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiServer.java", "$port").start()
            server.inputStream.bufferedReader().readLine()
        }

        @AfterClass @JvmStatic fun stopServer() = server.destroy()
    }

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before fun reset() {
        API_URL = "http://127.0.0.1:$port/"
        tokenAlexa = null
        tokenFB = null
    }

    private fun post(path: String, vararg params: Pair<String, String>): String {
        val connection = URL(API_URL + path).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.write(params.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray())
        return connection.inputStream.bufferedReader().readText()
    }

    private fun code(user: String) = JSONObject(post("alexa/code", "user" to user)).getString("pin")

    private fun link(user: String, token: String, pin: String = code(user)) = post("confirm_device", "pin" to pin, "token_fb" to token, "hash" to hash(token + SALT))

    private fun serverDevices(user: String) = JSONArray(post("devices", "token_alexa" to user, "hash" to hash(user + SALT)))

    private fun storeAlexaToken(user: String) = PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_PREFERENCES_TOKEN_ALEXA, user).commit()

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(condition())
    }

    private fun <T : Activity> launch(activityClass: Class<T>) = Robolectric.buildActivity(activityClass).setup()

    private fun startedActivity(activity: Activity) = shadowOf(activity).peekNextStartedActivity()?.component?.className

    private fun dialogTitle() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle).text.toString()

    private fun pushToken(token: String) = Robolectric.buildService(PushNotificationService::class.java).create().get().onNewToken(token)

    /** Links [token] and a tablet named [nickname] to [user], then opens DevicesActivity as [token] once both are listed. */
    private fun openDevices(user: String, token: String, nickname: String = ""): DevicesActivity {
        link(user, token)
        link(user, "tablet-$user")
        val tabletId = serverDevices(user).getJSONObject(1).getString("device_id")
        post("update_device_nickname", "token_alexa" to user, "device_id" to tabletId, "nickname" to nickname, "hash" to hash(user + SALT))
        storeAlexaToken(user)
        tokenFB = token
        val activity = launch(DevicesActivity::class.java).get()
        waitFor { activity.adapter!!.devices.size == 2 }
        return activity
    }

    private fun row(activity: Activity, position: Int) = activity.findViewById<RecyclerView>(R.id.recycler_devices).run {
        measure(0, 0)
        layout(0, 0, 1000, 2000)
        findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test fun job1StartRoutesByStoredAlexaToken() {
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST") val startup = Class.forName(launcher.component!!.className) as Class<Activity>
        assertEquals(NewDeviceActivity::class.java.name, startedActivity(launch(startup).get()))
        storeAlexaToken("user1")
        assertEquals(DevicesActivity::class.java.name, startedActivity(launch(startup).get()))
    }

    @Test fun job2PushTokenIsKeptAndReadBackAtStart() {
        pushToken("push-token")
        assertEquals("push-token", tokenFB)
        tokenFB = null
        launch(StartupActivity::class.java)
        assertEquals("push-token", tokenFB)
    }

    @Test fun job3CodeFromAlexaLinksThePhone() {
        pushToken("phone3")
        val activity = launch(NewDeviceActivity::class.java).get()
        activity.findViewById<PinEntryEditText>(R.id.txt_pin_entry).setText(code("user3"))
        waitFor { tokenAlexa == "user3" }
        assertEquals("user3", PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_PREFERENCES_TOKEN_ALEXA, null))
        assertEquals("Il dispositivo è stato registrato correttamente", ShadowToast.getTextOfLatestToast())
        assertEquals(DevicesActivity::class.java.name, startedActivity(activity))
        assertEquals("phone3", serverDevices("user3").getJSONObject(0).getString("token_fb"))
    }

    @Test fun job3UsedCodeOrNoPushTokenShowDialogs() {
        val pin = launch(NewDeviceActivity::class.java).get().findViewById<PinEntryEditText>(R.id.txt_pin_entry)
        pin.setText("1234")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Google Play Services mancanti", dialogTitle())

        tokenFB = "phone3b"
        val used = code("user3b")
        link("user3b", "other", used)
        pin.setText(used)
        waitFor { dialogTitle() == "Codice errato o scaduto" }
        assertEquals(null, tokenAlexa)
    }

    @Test fun job4SkillButtonShowsSnackbar() {
        val activity = launch(NewDeviceActivity::class.java).get()
        activity.findViewById<View>(R.id.button_download_skill).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val text = activity.findViewById<TextView>(android.support.design.R.id.snackbar_text).text
        assertEquals("Il link non è attualmente disponibile perché la review della Skill è in corso", text.toString())
    }

    @Test fun job5ListsTheUsersDevicesOrAsksToLinkThisPhone() {
        val activity = openDevices("user5", "phone5", "Tablet")
        assertEquals("I Tuoi Dispositivi", activity.supportActionBar!!.title)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar_devices).visibility)
        assertEquals("Tablet", row(activity, 1).findViewById<EditText>(R.id.editText_adapter_device_name).text.toString())
        val today = SimpleDateFormat("d MMMM yyyy").format(Date())
        assertEquals(today, row(activity, 0).findViewById<TextView>(R.id.textView_adapter_device_date).text.toString())

        tokenFB = "phone5b"
        activity.updateDevices()
        waitFor { startedActivity(activity) == NewDeviceActivity::class.java.name }
    }

    @Test fun job6ExamplePhraseChangesAndNamesADevice() {
        val activity = openDevices("user6", "phone6", "Cucina")
        val example = activity.findViewById<TextView>(R.id.textView_devices_example)
        example.text = ""
        waitFor { example.text.startsWith("Alexa, chiedi a Trova Telefono di ") }
        assertTrue((1..100).any { activity.generateRandomExample() == "Alexa, chiedi a Trova Telefono di far squillare Cucina" })
    }

    @Test fun job7RenameReachesServerAndEnterHidesKeyboard() {
        val activity = openDevices("user7", "phone7")
        val name = row(activity, 1).findViewById<EditText>(R.id.editText_adapter_device_name)
        name.setText("Cucina")
        waitFor { activity.adapter!!.devices[1].nickname == "Cucina" }
        assertEquals("Cucina", serverDevices("user7").getJSONObject(1).getString("nickname"))
        // The row rebound to the other device renames that device alone.
        val holder = activity.findViewById<RecyclerView>(R.id.recycler_devices).findContainingViewHolder(name)
        activity.adapter!!.bindViewHolder(holder as DevicesAdapter.ViewHolder, 0)
        name.setText("Salotto")
        waitFor { serverDevices("user7").getJSONObject(0).getString("nickname") == "Salotto" }
        assertEquals("Cucina", serverDevices("user7").getJSONObject(1).getString("nickname"))

        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        name.requestFocus()
        imm.showSoftInput(name, 0)
        assertTrue(name.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)))
        assertTrue(!name.hasFocus() && !shadowOf(imm).isSoftInputVisible)
    }

    @Test fun job8DeleteAsksThenRemovesTheDevice() {
        val activity = openDevices("user8", "phone8")
        row(activity, 1).findViewById<View>(R.id.imageButton_adapter_device_delete).performClick()
        assertEquals("Sei sicuro?", dialogTitle())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.adapter!!.devices.size == 1 }
        assertEquals(1, serverDevices("user8").length())
    }

    @Test fun serverDownShowsConnectionToast() {
        API_URL = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        storeAlexaToken("user9")
        launch(DevicesActivity::class.java)
        waitFor { ShadowToast.getTextOfLatestToast() == ERROR_GENERIC }
    }
}
