/*
 * Tests sign-in by e-mail code from start to finish. The login screen sends the address and
 * switches to a code step; the right code leads to the nickname screen for a new address, or
 * straight to home for an existing user. The code is read from the test server, and server.printed
 * counts the logged code lines so the test knows when a resent code exists.
 */
package ru.torrotia.app

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.torrotia.app.net.Session

/** Sign-in by e-mail code. */
class SignInTest : AppTest() {

    @Test
    fun newUserPicksNameBadgeAndPhone() {
        val login = next<LoginActivity>(launch<SplashActivity>())
        val email = email("new")
        login.findViewById<EditText>(R.id.email).setText(email)
        login.findViewById<View>(R.id.loginBtn).performClick()
        waitFor("the code step") { login.findViewById<View?>(R.id.verifyBtn) != null }
        // server.code gives the code the test server issued for this address.
        login.findViewById<EditText>(R.id.code).setText(server.code(email))
        login.findViewById<View>(R.id.verifyBtn).performClick()

        val nick = next<NicknameActivity>(login)
        // The suggested nickname is the part of the address before the @.
        assertEquals(email.substringBefore('@'), nick.findViewById<EditText>(R.id.nickname).text.toString())
        assertTrue(nick.intent.getStringExtra("avatar_emoji")!!.isNotBlank())
        waitFor("the badges") { nick.findViewById<LinearLayout>(R.id.avatarGrid).childCount > 0 }
        tap(nick.findViewById(R.id.avatarGrid), "🦊")
        // Leading, trailing and repeated spaces are trimmed, and the name is saved as "Иван
        // Петров".
        nick.findViewById<EditText>(R.id.nickname).setText("  Иван   Петров ")
        val phone = nick.findViewById<EditText>(R.id.phone)
        "+971 50 123-45-67".forEach { phone.append("$it") }   // typed key by key
        // The field filters as it is typed: spaces and the dash are dropped, leaving
        // "+971501234567".
        assertEquals("+971501234567", phone.text.toString())
        // A number starting with 8 is saved as +7 with digits only, which is "+79123456789" below.
        phone.setText("8 912 345-67-89")
        nick.findViewById<View>(R.id.continueBtn).performClick()
        next<MainActivity>(nick)

        val me = api { me() }.body()!!.user!!
        assertEquals(listOf("Иван Петров", "+79123456789", "🦊", email), listOf(me.nickname, me.phone, me.avatar?.emoji, me.email))
        assertEquals(me.id, Session.meId)
    }

    @Test
    fun existingUserAfterEmptyEmailWrongCodeAndResend() {
        val old = peer("Старожил")
        val login = launch<LoginActivity>()
        login.findViewById<View>(R.id.loginBtn).performClick()
        waitToast("Укажите правильный адрес почты")
        assertNull(login.findViewById<View?>(R.id.verifyBtn))

        login.findViewById<EditText>(R.id.email).setText(old.email)
        login.findViewById<View>(R.id.loginBtn).performClick()
        waitFor("the code step") { login.findViewById<View?>(R.id.verifyBtn) != null }
        val right = server.code(old.email)
        // The code is chosen so it always differs from the right one.
        login.findViewById<EditText>(R.id.code).setText(if (right == "000000") "111111" else "000000")
        login.findViewById<View>(R.id.verifyBtn).performClick()
        waitToast("Неверный код")
        // A wrong code starts no screen and leaves the verify button enabled for another try.
        assertNull(shadowOf(login).nextStartedActivity)
        assertTrue(login.findViewById<View>(R.id.verifyBtn).isEnabled)

        login.findViewById<View>(R.id.resend).performClick()
        waitToast("Новый код отправлен")
        // The third printed code line for this address means the resent code exists, so
        // server.code is read only after it.
        waitFor("the new code") { server.printed("code ${old.email} ").size == 3 }
        login.findViewById<EditText>(R.id.code).setText(server.code(old.email))
        login.findViewById<View>(R.id.verifyBtn).performClick()
        next<MainActivity>(login)
        assertEquals(old.id, Session.meId)
        assertTrue(login.isFinishing)
    }
}
