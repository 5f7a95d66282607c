package ru.torrotia.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.LimitsResponse
import ru.torrotia.app.net.ProgressRequestBody
import ru.torrotia.app.net.UploadBeginRequest
import ru.torrotia.app.net.UploadCompleteRequest
import ru.torrotia.app.net.UploadResponse
import ru.torrotia.app.video.Compress
import ru.torrotia.app.video.Transcoder
import ru.torrotia.app.video.VideoProbe

/**
 * Загрузка медиа на сервер: лимиты, предложение сжать видео, сжатие и отправка.
 *
 * Маршрут ([send]) сам выбирает, как везти байты:
 *
 *  - файл не больше одного куска: один POST multipart, прогресс по
 *    ProgressRequestBody;
 *  - файл больше куска: сессия загрузки, затем файл уходит кусками по chunkSize,
 *    в память читается только один кусок.
 */
object Uploads {

    data class Progress(val stage: String, val percent: Int)

    @Volatile private var limitsCache: LimitsResponse? = null

    /** Лимиты с сервера (память процесса). Не удалось — берём значения по умолчанию. */
    suspend fun limits(): LimitsResponse = limitsCache ?: (runCatching {
        // A failed or empty reply still stores the defaults, so later calls in this process reuse
        // them and do not ask the server again.
        Api.service.limits()
    }.getOrNull()?.body() ?: LimitsResponse()).also { limitsCache = it }

    /** Имя, тип и размер по content:// URI. */
    fun meta(ctx: Context, uri: Uri): Triple<String, String?, Long> {
        val type = ctx.contentResolver.getType(uri)
        var name = "file"
        // Stays 0 when the provider has no SIZE column.
        var size = 0L
        ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val si = c.getColumnIndex(OpenableColumns.SIZE)
            if (c.moveToFirst()) {
                // A null display name keeps "file".
                if (ni >= 0) name = c.getString(ni) ?: name
                if (si >= 0) size = c.getLong(si)
            }
        }
        return Triple(name, type, size)
    }

    /**
     * A null mime counts as empty; the extension check ignores case, and a name without a dot has
     * no extension.
     */
    fun isVideo(name: String, mime: String?): Boolean =
        (mime ?: "").startsWith("video/") || name.substringAfterLast('.', "").lowercase() in
            setOf("mp4", "mov", "mkv", "webm", "m4v", "3gp")

    /**
     * Чего просить у пользователя перед отправкой. null — не видео, видео не удалось
     * вскрыть, или сжимать незачем: берём как есть.
     * plan != null — видео, которое выгодно сжать.
     * plan == null — видео больше лимита, сжатие которого невыгодно.
     */
    suspend fun compressionOffer(ctx: Context, uri: Uri): Offer? = withContext(Dispatchers.IO) {
        val (name, mime, size) = meta(ctx, uri)
        if (!isVideo(name, mime)) return@withContext null
        // Потолок для видео из настроек сервера.
        val limitBytes = limits().videoMb.toLong() * 1024 * 1024
        // A video that cannot be probed is sent as is, with no offer.
        val info = VideoProbe.of(ctx, uri, size) ?: return@withContext null
        // Мелкий ролик, который и так влезает в лимит, сжимать незачем.
        if (size < 20L * 1024 * 1024 && size < limitBytes) return@withContext null

        // Не влезает в лимит — уровень подбираем под лимит, иначе берём средний.
        val level = if (size > limitBytes) Compress.levelForLimit(info, limitBytes)
                    else Compress.levelByKey("medium")
        val plan = Compress.makePlan(info, level.key)
        // Сжатие невыгодно: предлагаем только если файл больше лимита, без плана.
        if (!Compress.worthCompressing(info, plan)) {
            return@withContext if (size > limitBytes) Offer(name, size, limitBytes, null, null, info) else null
        }
        Offer(name, size, limitBytes, level, plan, info)
    }

    /** Сжимает. null — не хватило места или перекодирование не удалось. */
    suspend fun compress(
        ctx: Context,
        uri: Uri,
        offer: Offer,
        level: Compress.Level,
        onProgress: (Int) -> Unit,
    ): File? {
        val plan = Compress.makePlan(offer.info, level.key)
        val dir = File(ctx.cacheDir, "outgoing").apply { mkdirs() }
        val out = File(dir, "video_${System.currentTimeMillis()}.mp4")
        // Checks the estimated output size against free space before transcoding starts.
        if (!Transcoder.enoughSpace(dir, Compress.estimateBytes(plan, offer.info.duration))) return null
        return when (val res = Transcoder.run(ctx, uri, offer.sourceSize, out, plan, onProgress)) {
            is Transcoder.Result.Ok -> res.file
            else -> null
        }
    }

    /**
     * Отправляет файл, сам выбирая способ по фактическому размеру.
     * null — отправить не удалось.
     */
    suspend fun send(
        ctx: Context,
        uri: Uri?,
        file: File?,
        name: String,
        mime: String?,
        durationMs: Long = 0,
        onProgress: (Progress) -> Unit,
    ): UploadResponse? {
        // Размер берём у файла, иначе из метаданных URI.
        val size = file?.length() ?: uri?.let { meta(ctx, it).third } ?: return null
        val limits = limits()
        // Не больше одного куска — одним POST, прогресс по ProgressRequestBody.
        val chunkBytes = limits.chunkMb.toLong() * 1024 * 1024
        // A size of 0 (provider gave no SIZE) skips this branch and goes through the session, so
        // an unknown-length stream is never read whole. With chunkMb = 8 the bound is 8,388,608
        // bytes.
        if (size in 1..chunkBytes) {
            val bytes = withContext(Dispatchers.IO) {
                runCatching {
                    if (file != null) file.readBytes()
                    else ctx.contentResolver.openInputStream(uri!!)?.use { it.readBytes() }
                }.getOrNull()
            } ?: return null
            val body = ProgressRequestBody(
                bytes.toRequestBody(mime?.toMediaTypeOrNull()),
            ) { sent, total ->
                onProgress(Progress("Отправка", if (total > 0) (sent * 100 / total).toInt() else 0))
            }
            val part = MultipartBody.Part.createFormData("file", name, body)
            // A positive duration picks the voice endpoint, which also gets a duration_ms part.
            return if (durationMs <= 0) {
                Api.service.upload(part).takeIf { it.isSuccessful }?.body()
            } else {
                val dur = MultipartBody.Part.createFormData("duration_ms", durationMs.toString())
                Api.service.uploadVoice(part, dur).takeIf { it.isSuccessful }?.body()
            }
        }

        // Кусками: открываем сессию, шлём куски, затем завершаем загрузку.
        val sessionResp = Api.service.uploadBegin(UploadBeginRequest(name, size, mime ?: ""))
        if (!sessionResp.isSuccessful) return null
        val session = sessionResp.body() ?: return null

        // Chunks are read from a File, so a URI is first copied into outgoing; cleanup removes
        // such copies once they are an hour old.
        val src = file ?: uri?.let { cacheCopy(ctx, it) } ?: return null
        try {
            withContext(Dispatchers.IO) {
                src.inputStream().use { input ->
                    val buf = ByteArray(session.chunkSize)
                    // Zero-based index goes to the server; the error text shows it one-based.
                    var index = 0
                    while (true) {
                        // Добираем буфер до chunkSize или до конца файла.
                        var off = 0
                        while (off < buf.size) {
                            val n = input.read(buf, off, buf.size - off)
                            if (n <= 0) break
                            off += n
                        }
                        // Reached when the file ends exactly on a chunk boundary, so a file of an
                        // exact multiple of chunkSize never sends an empty chunk.
                        if (off <= 0) break
                        // The buffer is reused on the next read, so each chunk gets its own copy
                        // trimmed to the bytes actually read.
                        val body = buf.copyOf(off).toRequestBody("application/octet-stream".toMediaTypeOrNull())
                        val part = Api.service.uploadChunk(session.uploadId, index, body)
                        // error() throws, which lands in the catch below and closes the session.
                        if (!part.isSuccessful) error("кусок ${index + 1}")
                        index++
                        onProgress(Progress("Отправка", index * 100 / maxOf(1, session.chunks)))
                        if (off < buf.size) break   // короткий кусок — это конец файла
                    }
                }
            }
        } catch (e: Exception) {
            // Загрузка сорвалась или отменена — закрываем сессию без длительности.
            withContext(NonCancellable) { runCatching { Api.service.uploadComplete(session.uploadId, UploadCompleteRequest()) } }
            if (e is CancellationException) throw e
            return null
        }

        // Only a complete upload passes durationMs.
        val done = Api.service.uploadComplete(
            session.uploadId,
            UploadCompleteRequest(durationMs),
        )
        return done.takeIf { it.isSuccessful }?.body()
    }

    /** Копирует содержимое URI во временный файл в кеше исходящих. */
    private suspend fun cacheCopy(ctx: Context, uri: Uri): File? = withContext(Dispatchers.IO) {
        runCatching {
            val f = File(ctx.cacheDir, "outgoing").apply { mkdirs() }
                .let { File(it, "up_${System.currentTimeMillis()}") }
            ctx.contentResolver.openInputStream(uri)?.use { i -> f.outputStream().use { i.copyTo(it) } }
            f
        }.getOrNull()
    }

    /** Удаляет из кеша исходящих файлы старше часа. */
    fun cleanup(ctx: Context) {
        runCatching {
            File(ctx.cacheDir, "outgoing").listFiles()?.forEach {
                // One hour is 3,600,000 ms.
                if (System.currentTimeMillis() - it.lastModified() > 60 * 60 * 1000L) it.delete()
            }
        }
    }

    data class Offer(
        val name: String,
        val sourceSize: Long,
        val limitBytes: Long,
        val level: Compress.Level?,
        val plan: Compress.Plan?,
        val info: Compress.Info,
    ) {
        /**
         * 0 when there is no plan.
         */
        val estimate: Long get() = plan?.let { Compress.estimateBytes(it, info.duration) } ?: 0
        val tooBig: Boolean get() = sourceSize > limitBytes
        /** Плана сжатия нет, а файл больше лимита. */
        val hopeless: Boolean get() = plan == null && tooBig
    }
}
