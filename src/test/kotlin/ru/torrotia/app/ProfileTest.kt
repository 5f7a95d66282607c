/*
 * Tests the user's own profile screen, signing out from it and the theme choice. opened() waits
 * until the screen shows the expected nickname and its badge grid has children, since both arrive
 * after the screen starts. The first test saves name, phone, bio, badge and photo, relaunches the
 * screen and checks the server through the API. The second signs out, and the third checks that
 * the chosen night mode is applied and survives the screens being recreated.
 */
package ru.torrotia.app

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.torrotia.app.net.Session

/** The own profile, sign-out and the theme. */
class ProfileTest : AppTest() {

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun opened(screen: ProfileActivity, nickname: String) = screen.also {
        waitFor("the profile") { text(it, R.id.nickname) == nickname && it.findViewById<LinearLayout>(R.id.avatarGrid).childCount > 0 }
    }

    @Test
    fun savedProfileComesBackAfterReopening() {
        signIn("Старое имя")
        val main = home()
        mainMenu(main, "Профиль")
        val screen = opened(next<ProfileActivity>(main), "Старое имя")
        val name = screen.findViewById<EditText>(R.id.nickname)
        val phone = screen.findViewById<EditText>(R.id.phone)
        val save = screen.findViewById<View>(R.id.saveBtn)
        // A blank name is refused with a toast.
        name.setText("  ")
        save.performClick()
        waitToast("Введите имя")
        // The double space inside this name is collapsed on save, as the reopened screen shows
        // "Новое Имя".
        name.setText("Новое  Имя")
        phone.setText("12345")
        save.performClick()
        waitToast("Телефон — в виде +7 XXX XXX-XX-XX")
        // The refused phone stops the whole save, so the server still has the old name.
        assertEquals("Старое имя", api { me() }.body()!!.user!!.nickname)

        // A number starting with 8 is stored as +7 with digits only: "8 912 000-11-22" becomes
        // "+79120001122".
        phone.setText("8 912 000-11-22")
        screen.findViewById<EditText>(R.id.bio).setText("Люблю велосипед")
        tap(screen.findViewById(R.id.avatarGrid), "🚀")
        // The colour swatch has no text and is found by its tag.
        views(screen.findViewById(R.id.avatarGrid), View::class.java).first { it.tag == "teal" }.performClick()
        save.performClick()
        waitToast("Сохранено")

        screen.findViewById<View>(R.id.photoBtn).performClick()
        val photo = File.createTempFile("photo", ".png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // The picker is answered by hand: the activity the photo button started gets RESULT_OK
        // with the URI of a temp file.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(photo)))
        waitToast("Фото обновлено")

        val again = opened(launch<ProfileActivity>(), "Новое Имя")
        assertEquals(listOf("Люблю велосипед", "+79120001122", "🚀"),
            listOf(text(again, R.id.bio), text(again, R.id.phone), text(again, R.id.avatarPreview)))
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.photoClear).visibility)
        // The avatar kind becomes photo while the chosen emoji and colour are kept; clearing the
        // photo turns the kind back to preset.
        api { me() }.body()!!.user!!.avatar!!.let { assertEquals(listOf("photo", "🚀", "teal"), listOf(it.kind, it.emoji, it.color)) }

        again.findViewById<View>(R.id.photoClear).performClick()
        waitToast("Фото убрано")
        assertEquals("preset", api { me() }.body()!!.user!!.avatar!!.kind)
        assertEquals(View.GONE, again.findViewById<View>(R.id.photoClear).visibility)
    }

    @Test
    fun signOutLeadsToSignIn() {
        val me = signIn()
        val screen = launch<ProfileActivity>()
        waitFor("the e-mail") { text(screen, R.id.email) == me.email }
        // Tapping the e-mail and confirming signs out.
        screen.findViewById<View>(R.id.email).performClick()
        press(BUTTON_POSITIVE)
        next<LoginActivity>(screen)
        assertEquals(0L, Session.meId)
        // After sign-out the server rejects the old session with 401, and a fresh splash screen
        // goes to login.
        assertEquals(401, api { me() }.code())
        next<LoginActivity>(launch<SplashActivity>())
    }

    @Test
    fun themeChoiceSetsNightModeAndSticks() {
        signIn()
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The automatic mode follows the clock: night from 20:00 until before 07:00, so at 22 it
        // is MODE_NIGHT_YES and at 12 MODE_NIGHT_NO.
        val auto = if (hour >= 20 || hour < 7) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        val first = launch<ProfileActivity>()
        first.findViewById<View>(R.id.themeDark).performClick()
        settle(300)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // A second profile screen opens while the first one is still alive, and it must show the
        // dark choice as checked.
        val again = opened(ProfileActivity::class.java)
        assertEquals(R.id.themeDark, again.get().findViewById<RadioGroup>(R.id.themeGroup).checkedRadioButtonId)
        // Each choice recreates both screens; the first one must not bring its old choice back.
        for ((button, mode) in listOf(R.id.themeLight to AppCompatDelegate.MODE_NIGHT_NO, R.id.themeAuto to auto)) {
            again.get().findViewById<View>(button).performClick()
            settle(300)
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
        }
    }
}
