/*
 * Holds one device record and, when rawDate is given, parses it into date as a calendar time.
 */
package com.prinoto.trovatelefono

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class Device (val deviceId: Int , var tokenFB: String? , var nickname: String?, val rawDate: String?, var date: Calendar? = null
) {
    init {
        if (rawDate != null) {
            date = Calendar.getInstance()
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // The text is read as GMT, not local time.
            format.timeZone = TimeZone.getTimeZone("GMT")
            date!!.time = format.parse(rawDate)
        }
    }
}
