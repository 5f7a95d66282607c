package ru.torrotia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.torrotia.app.net.Session

/** The launcher screen checks the session and goes on to the home list or to sign-in. */
class StartTest : AppTest() {
    @Test
    fun withoutSessionGoesToSignIn() {
        val splash = launch<SplashActivity>()
        next<LoginActivity>(splash)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun withSessionGoesHomeAndStartsTheBackgroundWork() {
        val me = signIn("Борис")
        Session.clear(app)            // only the cookie is left, as after a restart with a cleared cache
        val splash = launch<SplashActivity>()
        next<MainActivity>(splash)
        assertEquals(me.id, Session.meId)
        assertEquals(ConnectionService::class.java.name, org.robolectric.Shadows.shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun expiredSessionSignsOut() {
        signIn("Вера")
        ru.torrotia.app.net.Api.cookieJar.clear()
        val splash = launch<SplashActivity>()
        next<LoginActivity>(splash)
        assertEquals(0L, Session.meId)
    }
}
