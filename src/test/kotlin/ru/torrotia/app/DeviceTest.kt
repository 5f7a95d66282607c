package ru.torrotia.app

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.AUTHORITY
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.torrotia.app.net.CreateConvRequest

/** Device registration, phone-book names, crash reports. */
class DeviceTest : AppTest() {

    /** The phone's contacts: one entry written as people write numbers. */
    class PhoneBook : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(Phone.NUMBER, Phone.DISPLAY_NAME)).apply { addRow(arrayOf("8 (916) 123-45-67", "Папа")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun deviceRegistersUnderOneStableId() {
        val me = signIn()
        launch<MainActivity>()
        waitFor("the registration") { server.printed("device ${me.id} ").size == 1 }
        launch<MainActivity>()
        waitFor("the next registration") { server.printed("device ${me.id} ").size == 2 }
        assertEquals(listOf(Devices.id(app), Devices.id(app)), server.printed("device ${me.id} ").map { it.substringAfterLast(' ') })
        val events = api { connections() }.body()!!.events
        assertEquals(listOf("android", "android"), events.filter { it.event == "device" }.map { it.platform })
    }

    @Test
    fun phoneBookNamesReplaceNicknames() {
        val me = signIn("Анна")
        val bob = peer("Борис", phone = "+7 916 123-45-67")
        bob.call { createConversation(CreateConvRequest(me.id)) }
        Robolectric.setupContentProvider(PhoneBook::class.java, AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val home = opened(MainActivity::class.java)
        waitFor("the phone book matched") { Contacts.display(app, bob.id, "Борис") == "Папа" }
        home.pause().resume()
        waitFor("the name in the home list") { texts(home.get()).contains("Папа") }
        assertFalse(texts(home.get()).contains("Борис"))
    }

    @Test
    fun aStoredCrashReachesTheServerOnTheNextStart() {
        val me = signIn()
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("Бум"))
        app.onCreate()
        waitFor("the crash report") { server.printed("crash ${me.id} ").isNotEmpty() }
        assertEquals(listOf("crash ${me.id} torrotia 1.0"), server.printed("crash ${me.id} "))
        app.onCreate()
        settle(500)
        assertEquals(1, server.printed("crash ${me.id} ").size)
    }
}
