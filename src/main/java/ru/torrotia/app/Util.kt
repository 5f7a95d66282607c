/*
 * Helpers for the UI: toasts, hiding the keyboard, and formatting timestamps, names and file sizes
 * for display. The three time functions parse the same server ISO format as UTC, after cutting off
 * any fractional seconds. shortTime and messageTime show the result in the device time zone, while
 * lastSeenMsk always uses GMT+3. Each returns "" on null, blank or unparseable input instead of
 * throwing.
 */
package ru.torrotia.app

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun Context.toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

fun hideKeyboard(view: View) {
    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(view.windowToken, 0)
}

/** "2026-03-12T18:24:02.266" → "18:24" */
fun shortTime(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    return try {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The pattern has no fraction field, so "2026-03-12T18:24:02.266" is cut to
        // "2026-03-12T18:24:02" before parsing, and strings without '.' pass through unchanged.
        val d: Date = fmt.parse(iso.substringBefore('.')) ?: return ""
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(d)
    } catch (_: Exception) {
        ""
    }
}

/** Время сообщения: сегодня → "сегодня 18:24", вчера → "вчера 18:24", иначе "12.03.26 18:24" (локальное). */
fun messageTime(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    return try {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val d: Date = fmt.parse(iso.substringBefore('.')) ?: return ""
        val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault()).format(d)
        val dayCal = Calendar.getInstance().apply { time = d }
        val today = Calendar.getInstance()
        // Calendar.add rolls across month and year ends, so on 1 January this gives 31 December of
        // the previous year.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        // Comparing the year as well as the day of year keeps a date from exactly a year ago from
        // matching "today".
        fun sameDay(a: Calendar, b: Calendar) =
            a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
        when {
            sameDay(dayCal, today) -> "сегодня $hhmm"
            sameDay(dayCal, yesterday) -> "вчера $hhmm"
            else -> SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault()).format(d)
        }
    } catch (_: Exception) {
        ""
    }
}

/** Время последнего выхода собеседника для «не в сети»: всегда по МСК.
 *  Сегодня (по МСК) → "в 14:30"; вчера → "вчера в 14:30"; раньше → "12.03.2026 в 14:30". */
fun lastSeenMsk(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    return try {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val d: Date = fmt.parse(iso.substringBefore('.')) ?: return ""
        val moscow = TimeZone.getTimeZone("GMT+3")
        val hhmm = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = moscow }.format(d)
        // день в МСК = смещение часового пояса
        val offset = moscow.rawOffset.toLong()
        // Days are counted by shifting epoch millis by +3 h and dividing by a day's millis, so
        // 22:00 UTC on the 11th (01:00 MSK on the 12th) counts as the 12th. A future time gives a
        // negative difference and falls to the full date.
        val entryDay = (d.time + offset) / 86_400_000
        val todayDay = (System.currentTimeMillis() + offset) / 86_400_000
        when (todayDay - entryDay) {
            0L -> "в $hhmm"
            1L -> "вчера в $hhmm"
            else -> {
                val date = SimpleDateFormat("dd.MM.yyyy", Locale.US).apply { timeZone = moscow }.format(d)
                "$date в $hhmm"
            }
        }
    } catch (_: Exception) {
        ""
    }
}

/** Первая буква имени в верхнем регистре для аватара. */
fun initials(name: String?): String {
    val n = name?.trim().orEmpty()
    if (n.isEmpty()) return "?"
    return n.substring(0, 1).uppercase(Locale.ROOT)
}

/** Человекочитаемый размер файла: "312 КБ", "1.4 МБ". */
fun humanSize(bytes: Long): String = when {
    // Zero or negative sizes give an empty label.
    bytes <= 0 -> ""
    bytes < 1024 -> "$bytes Б"
    // Integer division truncates, so 1500 bytes shows as "1 КБ", while 1 572 864 bytes reaches the
    // next branch as "1.5 МБ".
    bytes < 1024 * 1024 -> "${bytes / 1024} КБ"
    else -> "%.1f МБ".format(Locale.US, bytes / (1024.0 * 1024.0))
}

/** Same as [Context.toast], for callers that hold the context as an argument. */
@JvmName("toastIn")
fun toast(context: Context, msg: String) = context.toast(msg)
