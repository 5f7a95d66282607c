/*
 * Decides at startup where to go by asking the server for the current user. Success refreshes the
 * stored user, and 401 or 403 wipes cookies and the session. Any other failure or exception keeps
 * whatever the cached Session.meId implies. When logged in, background components are scheduled,
 * then it opens the main or login screen and finishes.
 */
package ru.torrotia.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.torrotia.app.databinding.ActivitySplashBinding
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.Session

/** Стартовый экран: проверяет сессию и решает, куда дальше. */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ActivitySplashBinding.inflate(layoutInflater).root)

        lifecycleScope.launch {
            // Starts from the cached session, so offline or server errors still allow entry.
            var loggedIn = Session.meId != 0L
            try {
                val resp = Api.service.me()
                val user = resp.body()?.user
                if (resp.isSuccessful && user != null) {
                    Session.save(this@SplashActivity, user)
                    loggedIn = true
                } else if (resp.code() == 401 || resp.code() == 403) {
                    // Сессия протухла/отозвана — выходим.
                    Api.cookieJar.clear()
                    Session.clear(this@SplashActivity)
                    loggedIn = false
                }
                // Иной неуспех (5xx/прокси) — остаёмся при кэшированной сессии.
            } catch (e: Exception) {
                // нет сети на старте — пробуем работать с кэшем сессии
            }
            // Background services are started only for a logged-in user.
            if (loggedIn) {
                ConnectionService.startIfNeeded(this@SplashActivity)
                Watchdog.schedule(this@SplashActivity)
                SyncWorker.schedule(this@SplashActivity)
            }
            val next = if (loggedIn) MainActivity::class.java else LoginActivity::class.java
            startActivity(Intent(this@SplashActivity, next))
            finish()
        }
    }
}
