package ru.torrotia.app.video

import android.content.Context
import android.net.Uri
import android.os.StatFs
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.ChannelMixingAudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix
import androidx.media3.effect.FrameDropEffect
import androidx.media3.effect.Presentation
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * Перекодирует видео в H.264 + AAC по готовому [Compress.Plan] через Media3 Transformer.
 *
 * Прогресс отдаём в onProgress через опрос [Transformer.getProgress]; если процент
 * не движется дольше [STALL_KILL_MS], кодировщик считается зависшим и отменяется.
 *
 * Здесь же — проверка места на диске и отказ от результата, который не стоит
 * сохранять по сравнению с исходником.
 */
object Transcoder {

    /** Результат меньше этого размера считается незаписавшимся. */
    const val MIN_OUTPUT_BYTES = 10_240L

    /** Сколько места должно оставаться после записи выходного файла. */
    const val SPACE_RESERVE = 100L * 1024 * 1024

    /** Кодировщик ни разу не сдвинул процент за это время — считаем зависшим. */
    const val STALL_KILL_MS = 600_000L

    /** Итог попытки кодирования. */
    sealed interface Result {
        /** Готово: [file] — уже перекодированный результат, можно отдавать. */
        data class Ok(val file: File) : Result

        /** Перекодирование не дало выигрыша — результат удалён, [dst] не тронут. */
        object NoGain : Result

        /** Не сработало — [message]; вызывающий решает, что с этим делать дальше. */
        data class Failed(val message: String) : Result
    }

    /** Хватает ли свободного места под выходной файл с запасом [SPACE_RESERVE]. */
    fun enoughSpace(dir: File, needBytes: Long): Boolean = try {
        // Strictly more than needBytes plus the reserve must be free. For example, needBytes of 50
        // MiB requires over 150 MiB available.
        StatFs(dir.absolutePath).availableBytes > needBytes + SPACE_RESERVE
    } catch (e: Exception) {
        // Свободное место узнать не удалось — сохранению не мешаем.
        true
    }

    /**
     * Кодирует (source → dst) по [plan]. Выходной файл пишется во временный `.part`
     * рядом с [dst]; под именем [dst] он появляется разом и лишь если результат стоит
     * сохранить по сравнению с [srcSize]. [onProgress] зовётся с 0..100 на главном потоке.
     */
    suspend fun run(
        ctx: Context,
        source: Uri,
        srcSize: Long,
        dst: File,
        plan: Compress.Plan,
        onProgress: (Int) -> Unit
    ): Result {
        val tmp = File(dst.absolutePath + Compress.PART_EXT)
        tmp.parentFile?.mkdirs()
        tmp.delete() //остаток убитого прошлого захода не считаем рабочим

        val item = MediaItem.fromUri(source)
        // A null error means onCompleted fired; any text is the failure reason.
        val error = withContext(Dispatchers.Main) {
            // Transformer собираем и запускаем на главном потоке.
            suspendCancellableCoroutine<String?> { cont ->
                val presentation = Presentation.createForWidthAndHeight(
                    plan.width,
                    plan.height,
                    Presentation.LAYOUT_SCALE_TO_FIT
                )
                val videoEncoderSettings = VideoEncoderSettings.Builder()
                    .setBitrate(plan.videoKbps * 1000)
                    .build()
                val encoderFactory = DefaultEncoderFactory.Builder(ctx)
                    .setRequestedVideoEncoderSettings(videoEncoderSettings)
                    .setRequestedAudioEncoderSettings(AudioEncoderSettings.Builder().setBitrate(plan.audioKbps * 1000).build())
                    .setEnableFallback(true)
                    .build()
                // Sources of up to six channels are mixed down to the planned channel count; 7.1 keeps its own.
                val mixer = if (plan.audioChannels == 0) null else ChannelMixingAudioProcessor().apply {
                    for (n in 1..6) putChannelMixingMatrix(ChannelMixingMatrix.createForConstantPower(n, plan.audioChannels))
                    for (n in 7..8) putChannelMixingMatrix(ChannelMixingMatrix.createForConstantGain(n, n))
                }
                val frameDrop = FrameDropEffect.createDefaultFrameDropEffect(plan.outFps.toFloat())
                val edited = EditedMediaItem.Builder(item)
                    .setEffects(Effects(listOfNotNull(mixer), listOf(presentation, frameDrop)))
                    .setRemoveAudio(plan.audioKbps == 0)
                    .build()
                val composition = Composition.Builder(EditedMediaItemSequence.Builder(listOf(edited)).build())
                    // HDR переводится в SDR тонмаппингом через OpenGL.
                    .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
                    .build()

                val transformer = Transformer.Builder(ctx)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .setEncoderFactory(encoderFactory)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(c: Composition, exportResult: ExportResult) {
                            // Resume guarded by isActive because the watchdog and cancellation can
                            // resume first; a second resume would throw.
                            if (cont.isActive) cont.resume(null)
                        }

                        override fun onError(
                            c: Composition,
                            exportResult: ExportResult,
                            exportException: ExportException
                        ) {
                            if (cont.isActive) cont.resume(
                                exportException.message ?: "ошибка кодирования"
                            )
                        }
                    })
                    .build()

                // On cancellation the encoder is stopped and the partial .part file is removed, so
                // no half-written output is left.
                cont.invokeOnCancellation {
                    try { transformer.cancel() } catch (_: Throwable) {}
                    tmp.delete()
                }

                // Кодируем во временный файл рядом с целью.
                transformer.start(composition, tmp.absolutePath)

                // Опрашиваем прогресс каждые 500 мс; если процент не меняется дольше
                // STALL_KILL_MS — кодировщик завис, отменяем его.
                MainScope().launch {
                    // Starting at -1 makes the first reading always reach onProgress, even 0.
                    var lastPct = -1
                    var stalledMs = 0L
                    // This loop is not tied to cont; it ends on the next tick after cont is
                    // resumed or cancelled.
                    while (cont.isActive) {
                        delay(500)
                        val holder = ProgressHolder()
                        // The loop ends only if getProgress throws; its returned state is not
                        // inspected.
                        runCatching { transformer.getProgress(holder) }.getOrNull()
                            ?: break // сборка уже закрыта с той стороны
                        when {
                            // Any change of percent, even a drop, resets the stall counter.
                            holder.progress != lastPct -> {
                                onProgress(holder.progress)
                                lastPct = holder.progress
                                stalledMs = 0
                            }
                            else -> {
                                stalledMs += 500
                                // Time is counted in 500 ms ticks, not wall clock. The cancel
                                // happens on the 1201st unchanged tick, just over 600 s.
                                if (stalledMs > STALL_KILL_MS) {
                                    try { transformer.cancel() } catch (_: Throwable) {}
                                    if (cont.isActive) {
                                        // Cancel does not by itself resume the coroutine, so the
                                        // stall reason is delivered here. Any later onError is
                                        // ignored by its isActive check.
                                        cont.resume("кодировщик перестал отвечать")
                                    }
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
        if (error != null) {
            tmp.delete()
            return Result.Failed(error)
        }

        // A missing file, or one under 10_240 bytes, is treated as not written.
        if (tmp.isFile && tmp.length() >= MIN_OUTPUT_BYTES) {
            // Результат не стоит сохранения — удаляем его, исходник не тронут.
            if (!Compress.resultIsWorthKeeping(srcSize, tmp.length())) {
                tmp.delete()
                return Result.NoGain
            }
            // Итог на диске появляется разом — переименованием готового файла.
            dst.delete()
            if (!tmp.renameTo(dst)) {
                tmp.delete()
                return Result.Failed("не удалось переименовать результат")
            }
            return Result.Ok(dst)
        }
        tmp.delete()
        return Result.Failed("результат не записался")
    }
}
