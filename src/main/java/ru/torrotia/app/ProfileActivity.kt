/*
 * Edits the signed-in user's own profile. load fetches the user from the server, stores it in
 * Session, fills the fields and builds the avatar picker. save validates the name and phone, sends
 * the profile, and fetches the user again to refresh Session. Photo upload and removal share
 * changePhoto, which expects the updated user in the reply. The theme buttons write to ThemeMode
 * directly. Logout is reached by tapping the email and confirming.
 */
package ru.torrotia.app

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import ru.torrotia.app.databinding.ActivityProfileBinding
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.MeResponse
import ru.torrotia.app.net.ProfileRequest
import ru.torrotia.app.net.Session
import ru.torrotia.app.net.UserDto
import ru.torrotia.app.net.apiError

/** Свой профиль: имя, о себе, телефон, значок, фото, тема и выход. */
class ProfileActivity : AppCompatActivity() {

    private lateinit var b: ActivityProfileBinding
    /**
     * Stays null until load succeeds, so a save before then sends no emoji and no colour.
     */
    private var pickAvatar: (() -> Pair<String, String>)? = null

    /**
     * The launcher is registered as a field, before the activity starts, as the Activity Result
     * API requires; a cancelled pick gives null and does nothing.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uploadPhoto(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.back.setOnClickListener { finish() }
        b.email.setOnClickListener { confirmLogout() }
        b.photoBtn.setOnClickListener { pickPhoto.launch("image/*") }
        b.photoClear.setOnClickListener { changePhoto { Api.service.clearAvatar() } }
        b.saveBtn.setOnClickListener { save() }
        PhoneField.attach(b.phone)

        val themes = listOf(ThemeMode.AUTO to b.themeAuto, ThemeMode.LIGHT to b.themeLight, ThemeMode.DARK to b.themeDark)
        // The buttons show the stored choice: a screen recreated by a theme change must not restore an older one.
        themes.forEach { (_, button) -> button.isSaveEnabled = false }
        // Checks the button for the stored mode, or the first one (AUTO) if none matches; this
        // runs before the listener is set, so it does not trigger it.
        b.themeGroup.check((themes.firstOrNull { it.first == ThemeMode.get() } ?: themes[0]).second.id)
        // A mode is written only when it differs from the stored one, so re-checking the current
        // button changes nothing.
        b.themeGroup.setOnCheckedChangeListener { _, id ->
            themes.firstOrNull { it.second.id == id }?.let { (mode) -> if (mode != ThemeMode.get()) ThemeMode.set(mode) }
        }
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            val r = runCatching { Api.service.me() }.getOrNull()
            val user = r?.body()?.user
            // An exception gives the generic message, while a response without a user shows the
            // server's error.
            if (user == null) { toast(r?.let { apiError(it) } ?: "Не удалось загрузить профиль"); return@launch }
            Session.save(this@ProfileActivity, user)
            b.email.text = user.email
            b.nickname.setText(user.nickname)
            b.bio.setText(user.bio)
            b.phone.setText(PhoneFmt.formatInput(user.phone))
            showPhoto(user)
            // The picker is built only after loading so it starts from the server's avatar; the
            // name is passed as a lambda, so the picker reads the field's current text.
            pickAvatar = AvatarPicker.buildPicker(
                this@ProfileActivity, b.avatarGrid, b.avatarPreview, { b.nickname.text.toString() },
                user.avatar?.emoji.orEmpty(), user.avatar?.color ?: "indigo",
            )
        }
    }

    private fun showPhoto(user: UserDto) {
        // The remove button is shown only when the current avatar is a photo.
        b.photoClear.visibility = if (user.avatar?.kind == "photo") View.VISIBLE else View.GONE
    }

    private fun save() {
        // Runs of whitespace collapse to one space: "  Анна   Мария " becomes "Анна Мария".
        val name = b.nickname.text.toString().trim().replace(Regex("\\s+"), " ")
        if (name.isEmpty()) { toast("Введите имя"); return }
        val rawPhone = b.phone.text.toString().trim()
        val phone = PhoneFmt.normalize(rawPhone)
        // An empty phone field is allowed; a non-empty one that PhoneFmt.normalize turns into an
        // empty string stops the save.
        if (rawPhone.isNotEmpty() && phone.isEmpty()) { toast("Телефон — в виде +7 XXX XXX-XX-XX"); return }
        // Without a picker the fallback is ("", "indigo"); since the emoji is blank, the colour is
        // then sent as null.
        val (emoji, color) = pickAvatar?.invoke() ?: ("" to "indigo")
        lifecycleScope.launch {
            val r = runCatching {
                Api.service.updateProfile(
                    ProfileRequest(name, b.bio.text.toString().trim(), phone, emoji, if (emoji.isBlank()) null else color)
                )
            }.getOrNull()
            if (r?.isSuccessful != true) { toast(r?.let { apiError(it) } ?: "Сеть недоступна"); return@launch }
            // The user is fetched again to refresh Session; if this fails it is ignored and
            // «Сохранено» is still shown.
            runCatching { Api.service.me() }.getOrNull()?.body()?.user?.let { Session.save(this@ProfileActivity, it) }
            toast("Сохранено")
        }
    }

    private fun uploadPhoto(uri: Uri) {
        changePhoto {
            val (name, mime) = Uploads.meta(this, uri)
            // The whole file is read into memory on the IO dispatcher; an unreadable uri throws
            // here, changePhoto catches it and shows «Не удалось обновить фото».
            val bytes = withContext(Dispatchers.IO) { contentResolver.openInputStream(uri)?.use { it.readBytes() } }
                ?: error("файл не читается")
            // The part is named "file", and image/jpeg is used when Uploads.meta returns no type.
            Api.service.uploadAvatar(
                MultipartBody.Part.createFormData("file", name, bytes.toRequestBody((mime ?: "image/jpeg").toMediaTypeOrNull()))
            )
        }
    }

    /** Загрузка или удаление фото: сервер отвечает обновлённым пользователем. */
    private fun changePhoto(call: suspend () -> Response<MeResponse>) {
        lifecycleScope.launch {
            // Any exception from the upload or clear call becomes null, so both failure paths end
            // in the same toast logic.
            val r = runCatching { call() }.getOrNull()
            val user = r?.body()?.user
            if (user == null) { toast(r?.let { apiError(it) } ?: "Не удалось обновить фото"); return@launch }
            Session.save(this@ProfileActivity, user)
            showPhoto(user)
            // The message follows the avatar kind in the reply, not which button was pressed.
            toast(if (user.avatar?.kind == "photo") "Фото обновлено" else "Фото убрано")
        }
    }

    private fun confirmLogout() {
        // With an empty stored email the title says «аккаунта» instead.
        AlertDialog.Builder(this)
            .setTitle("Выйти из ${Session.meEmail.ifBlank { "аккаунта" }}?")
            .setMessage("Чтобы вернуться, понадобится код из письма.")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Выйти") { _, _ -> logout() }
            .show()
    }

    private fun logout() {
        lifecycleScope.launch {
            // The server ends the session first; then its cookie goes with the local sign-out.
            runCatching { Api.service.logout() }
            Api.cookieJar.clear()
            signOut()
        }
    }
}
