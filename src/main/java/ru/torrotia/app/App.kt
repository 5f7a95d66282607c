package ru.torrotia.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import java.io.InputStream
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.Session

class App : Application() {
    companion object {
        lateinit var instance: App
            private set

        // Число запущенных (видимых) Activity.
        @Volatile
        private var startedCount = 0

        // true, пока хоть один Activity на экране.
        val foreground: Boolean
            get() = startedCount > 0
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before any other step so that code run from the calls below can already read
        // App.instance.
        instance = this
        // Крэш-репортер ставим первым.
        CrashReporter.install(this)
        // Применяем сохранённую тему до создания первого Activity.
        ThemeMode.apply()
        // Api инициализируется до Session.load().
        Api.init(this)
        CrashReporter.flush(this)
        Session.load(this)
        // Glide грузит картинки через общий OkHttp-клиент Api.
        Glide.get(this).registry.replace(
            GlideUrl::class.java,
            InputStream::class.java,
            OkHttpUrlLoader.Factory(Api.okHttpClient)
        )
        // Создаём каналы уведомлений.
        Notifications.ensureChannels(this)
        // Счётчик запущенных Activity — по нему определяется foreground.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: Activity) { startedCount++ }
            override fun onActivityStopped(a: Activity) {
                // The guard keeps the count from going negative if a stop ever arrives without a
                // matching start. A negative count would leave foreground false even after the
                // next start.
                if (startedCount > 0) startedCount--
            }
            // Only start and stop are counted, so an activity that is paused but still visible
            // counts as foreground.
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }
}
