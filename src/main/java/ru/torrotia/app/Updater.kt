/*
 * Compares the server's version with the installed one, downloads the APK into cacheDir/updates,
 * checks it and starts a PackageInstaller session. available stores the server answer in latest.
 * promptUpdate reads latest and, when it is empty, refills it through checkNow. download runs
 * fetch on the IO dispatcher, then verify, then install, all inside the activity's lifecycle
 * scope. Cached files are named from PREFIX and the version, and cleanupInstalled parses those
 * names back to decide what to delete.
 */
package ru.torrotia.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.AppVersionResponse
import ru.torrotia.app.net.absUrl

/**
 * Самообновление: версия на сервере, загрузка APK с проверкой размера и sha256, установка через
 * PackageInstaller (итог приходит в InstallResultReceiver).
 */
object Updater {
    /**
     * fetch writes PREFIX + version + ".apk" and cleanupInstalled strips the same prefix and
     * suffix, so both must change together.
     */
    private const val PREFIX = "torrotia-"

    /** Последний ответ сервера о версии. */
    @Volatile private var latest: AppVersionResponse? = null

    /**
     * Empty when the lookup fails or versionName is null; isNewer then reads the local version as
     * 0.
     */
    fun currentVersion(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull().orEmpty()

    /** Версии из чисел через точку сравниваются по числам: 1.10 новее 1.9. */
    fun isNewer(remote: String, local: String): Boolean {
        // Parts that are not integers count as 0, so "2.1-beta" reads as [2, 0].
        val a = remote.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val b = local.split('.').map { it.trim().toIntOrNull() ?: 0 }
        // The shorter list is padded with zeros. "2.0.1" against "2.0" differs at index 2 (1
        // against 0) and returns true, while "1.0" against "1" finds no difference.
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /** Есть ли на сервере версия новее установленной. */
    suspend fun available(context: Context): Boolean {
        // A thrown error, an unsuccessful response or an empty body returns false and leaves
        // latest unchanged.
        val v = runCatching { Api.service.appVersion() }.getOrNull()
            ?.takeIf { it.isSuccessful }?.body() ?: return false
        // Stored whatever the checks below decide; promptUpdate later offers whatever latest
        // holds.
        latest = v
        return v.version.isNotBlank() && v.url.isNotBlank() && isNewer(v.version, currentVersion(context))
    }

    fun checkNow(activity: AppCompatActivity) {
        activity.lifecycleScope.launch {
            if (available(activity)) promptUpdate(activity)
            else toast(activity, "У вас последняя версия (${currentVersion(activity)})")
        }
    }

    fun promptUpdate(activity: AppCompatActivity) {
        // With nothing stored yet, runs a fresh check that prompts only if the server version is
        // newer; a stored answer is offered without rechecking.
        val v = latest ?: return checkNow(activity)
        AlertDialog.Builder(activity)
            .setTitle("Обновление ${v.version}")
            .setMessage("Скачать и установить новую версию (${humanSize(v.size)})?")
            .setNegativeButton("Позже", null)
            .setPositiveButton("Обновить") { _, _ -> download(activity, v) }
            .show()
    }

    private fun download(activity: AppCompatActivity, v: AppVersionResponse) {
        // Nothing resumes the download after the settings screen opens, so the user has to start
        // the update again.
        if (!canInstall(activity)) {
            toast(activity, "Разрешите приложению устанавливать обновления")
            openInstallPermission(activity)
            return
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Обновление ${v.version}")
            .setMessage("Загрузка · 0%")
            .setCancelable(false)
            .show()
        activity.lifecycleScope.launch {
            val file = withContext(Dispatchers.IO) {
                runCatching {
                    // Progress arrives on the IO thread, so it is posted to the UI thread before
                    // touching the dialog; any exception turns file into null.
                    fetch(activity, v) { pct -> activity.runOnUiThread { dialog.setMessage("Загрузка · $pct%") } }
                }.getOrNull()
            }
            dialog.dismiss()
            when {
                file == null -> toast(activity, "Не удалось скачать обновление")
                // A file with the wrong size or hash is deleted so it does not stay in the cache.
                !verify(file, v.size, v.sha256) -> {
                    file.delete()
                    toast(activity, "Файл обновления повреждён — установка отменена")
                }
                else -> runCatching { install(activity, file) }
                    .onFailure { toast(activity, "Не удалось начать установку") }
            }
        }
    }

    private fun dir(context: Context) = File(context.cacheDir, "updates").apply { mkdirs() }

    private fun fetch(context: Context, v: AppVersionResponse, onProgress: (Int) -> Unit): File {
        val file = File(dir(context), "$PREFIX${v.version}.apk")
        Api.okHttpClient.newCall(Request.Builder().url(absUrl(v.url)).build()).execute().use { resp ->
            check(resp.isSuccessful) { "HTTP ${resp.code}" }
            val body = resp.body ?: error("пустой ответ")
            // OkHttp reports -1 when the length is unknown; then the server-declared size is used,
            // and if that is not positive either, no progress is reported.
            val total = body.contentLength().takeIf { it > 0 } ?: v.size
            body.byteStream().use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Example: 3 MiB done of 12 MiB gives 3145728 * 100 / 12582912 = 25.
                        if (total > 0) onProgress((done * 100 / total).toInt())
                    }
                }
            }
        }
        return file
    }

    /** Файл совпадает с тем, что объявил сервер: размер и sha256. */
    fun verify(file: File, size: Long, sha256: String): Boolean {
        // The cheap size check runs before hashing; a blank expected hash rejects the file
        // outright.
        if (file.length() != size || sha256.isBlank()) return false
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Each digest byte becomes two lowercase hex digits, giving 64 characters that are
        // compared with the trimmed server value regardless of case.
        return md.digest().joinToString("") { "%02x".format(it) }.equals(sha256.trim(), ignoreCase = true)
    }

    private fun install(context: Context, file: File) {
        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        )
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                // Flushes the written bytes to the session's storage before commit.
                session.fsync(out)
            }
            // The installer fills the result extras in, so the intent must stay mutable.
            val result = PendingIntent.getBroadcast(
                context, sessionId,
                Intent(context, InstallResultReceiver::class.java).setAction(InstallResultReceiver.ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0),
            )
            // commit returns at once and the outcome reaches InstallResultReceiver later through
            // the broadcast. Its request code is the session id, so each session gets its own
            // PendingIntent.
            session.commit(result.intentSender)
        }
    }

    /**
     * canRequestPackageInstalls exists from API 26; below that this returns true without checking.
     */
    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < 26 || context.packageManager.canRequestPackageInstalls()

    fun openInstallPermission(activity: AppCompatActivity) {
        // A failure to start the settings screen is ignored.
        runCatching {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            )
        }
    }

    /** Удаляет скачанные APK, чья версия уже установлена (или старше неё). */
    fun cleanupInstalled(context: Context) {
        val current = currentVersion(context)
        dir(context).listFiles()?.forEach { f ->
            val version = f.name.removePrefix(PREFIX).removeSuffix(".apk")
            // Example: with 1.4 installed, torrotia-1.4.apk is deleted and torrotia-1.5.apk is
            // kept. A name with no numeric parts reads as all zeros and is always deleted.
            if (!isNewer(version, current)) f.delete()
        }
    }
}
