/*
 * Catches uncaught exceptions and stores one crash report for sending later. install wraps the
 * existing default handler: it builds text from the app version, device model, Android release,
 * thread name and stack trace, writes it under a single key, then hands the exception to the
 * previous handler. flush runs later: it reads that stored text, deletes it and sends it to the
 * server on an IO coroutine. Each crash overwrites the same key, so only the latest report
 * survives until the next flush.
 */
package ru.torrotia.app

import android.app.Application
import android.content.Context
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.CrashReport
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Перехват необработанных исключений: стек пишется в SharedPreferences в момент
 * падения, а flush() отправляет сохранённый отчёт на сервер.
 */
object CrashReporter {
    private const val PREFS = "torrotia_crash"
    private const val KEY = "last"

    fun install(app: Application) {
        // The previous handler is saved before being replaced so it can still handle the exception
        // after the report is written.
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                val version = try {
                    app.packageManager.getPackageInfo(app.packageName, 0).versionName
                } catch (e: Exception) {
                    "?"
                }
                val text = "torrotia $version\n" +
                    "${Build.MANUFACTURER} ${Build.MODEL}  Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n" +
                    "thread=${thread.name}\n$sw"
                // Синхронная запись: процесс вот-вот завершится.
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, text).commit()
            }
            // This sits outside runCatching, so the previous handler runs even if building or
            // saving the report throws.
            default?.uncaughtException(thread, throwable)
        }
    }

    /** Отправляет сохранённый отчёт; запись удаляется до отправки. */
    fun flush(app: Application) {
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val trace = prefs.getString(KEY, null) ?: return
        // The report is removed before the request starts, so a failed upload is not retried on
        // the next flush.
        prefs.edit().remove(KEY).apply()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Any exception from the request is caught and ignored.
                Api.service.reportCrash(CrashReport(trace))
            } catch (e: Exception) {
            }
        }
    }
}
