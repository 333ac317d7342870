package com.prinoto.trovatelefono

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONArray
import org.json.JSONObject

fun apiConfirmDevice(pin: String, tokenFB: String, context: Context, onSuccess: () -> Unit, onFailure: () -> Unit) {
    val params = mapOf("pin" to pin, "token_fb" to tokenFB, "hash" to hash(tokenFB + SALT))
    // 404 means the code is unknown or older than 60 seconds.
    apiPost(context, "confirm_device", params, { if (it.networkResponse?.statusCode == 404) onFailure() else onApiError(context, it) }) {
        tokenAlexa = JSONObject(it).getString("token_alexa")
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_PREFERENCES_TOKEN_ALEXA, tokenAlexa).apply()
        onSuccess()
    }
}

fun apiDevices(context: Context, onSuccess: (ArrayList<Device>) -> Unit) {
    apiPostAlexa(context, "devices", mapOf()) {
        val json = JSONArray(it)
        val devices = ArrayList<Device>()
        for (i in 0 until json.length()) {
            val d = json.getJSONObject(i)
            devices.add(Device(d.getInt("device_id"), d.getString("token_fb"), d.getString("nickname"), d.getString("date")))
        }
        onSuccess(devices)
    }
}

fun apiUpdateDeviceNickname(deviceId: Int, nickname: String, context: Context, onSuccess: () -> Unit) {
    apiPostAlexa(context, "update_device_nickname", mapOf("device_id" to deviceId.toString(), "nickname" to nickname)) { onSuccess() }
}

fun apiDeleteDevice(deviceId: Int, context: Context, onSuccess: () -> Unit) {
    apiPostAlexa(context, "delete_device", mapOf("device_id" to deviceId.toString())) { onSuccess() }
}

/** Adds this user's token_alexa and its hash; nothing is sent while no token is stored. */
private fun apiPostAlexa(context: Context, path: String, params: Map<String, String>, onResponse: (String) -> Unit) {
    if (isTokenAlexaNull(context)) return
    val token = tokenAlexa!!
    apiPost(context, path, params + mapOf("token_alexa" to token, "hash" to hash(token + SALT)), onResponse = onResponse)
}

/** A form-encoded POST to API_URL + path; both callbacks run on the main thread. */
private fun apiPost(context: Context, path: String, params: Map<String, String>,
                    onError: (VolleyError) -> Unit = { onApiError(context, it) }, onResponse: (String) -> Unit) {
    val request = object : StringRequest(Request.Method.POST, API_URL + path, Response.Listener { onResponse(it) }, Response.ErrorListener { onError(it) }) {
        override fun getParams(): Map<String, String> = params
    }
    // One queue for the app: each new queue starts threads of its own.
    (requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }).add(request)
}

private var requestQueue: RequestQueue? = null

private fun onApiError(context: Context, error: VolleyError) {
    Log.e(TAG, "API request failed", error)
    Toast.makeText(context, ERROR_GENERIC, Toast.LENGTH_SHORT).show()
}
