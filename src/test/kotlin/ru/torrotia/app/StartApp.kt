package ru.torrotia.app

import android.app.Activity
import org.junit.Test

/**
 * The README's start command (`mvn -q test -Dtest=StartApp [-Demail=...]`): the app from its launcher
 * against the server stand-in, printing each screen it reaches and its visible texts.
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        val screen = show(follow(launch<SplashActivity>()))
        val email = System.getProperty("email")?.takeIf { it.isNotBlank() } ?: return
        if (screen is LoginActivity) show(signInByScreens(screen, email, email.substringBefore('@')))
        println("-- started again from the launcher")
        show(follow(launch<SplashActivity>()))
    }

    private fun show(screen: Activity): Activity {
        settle(1_000)
        println("== ${screen.javaClass.simpleName}")
        texts(screen).forEach { println("   $it") }
        return screen
    }
}
