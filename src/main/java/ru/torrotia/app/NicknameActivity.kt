/*
 * Collects a display name, an avatar choice and an optional phone number, then sends them with the
 * email and code from the launching intent in one confirmation request. onCreate fills the fields
 * from intent extras and builds the avatar picker, whose returned function is stored and called
 * only when the button is pressed. create normalizes the name, disables the button during the
 * request and, on success, saves the returned user and replaces the task with the main screen.
 */
package ru.torrotia.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.torrotia.app.databinding.ActivityNicknameBinding
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.CodeConfirmRequest
import ru.torrotia.app.net.Session
import ru.torrotia.app.net.apiError

/** Экран ввода имени и выбора значка. */
class NicknameActivity : AppCompatActivity() {

    private lateinit var binding: ActivityNicknameBinding
    /**
     * Set in onCreate; invoking it yields the chosen emoji and color key, and if it is still null
     * a blank emoji with "indigo" is used.
     */
    private var pickAvatar: (() -> Pair<String, String>)? = null
    private lateinit var email: String
    private lateinit var code: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNicknameBinding.inflate(layoutInflater)
        setContentView(binding.root)

        email = intent.getStringExtra("email") ?: ""
        code = intent.getStringExtra("code") ?: ""
        val suggested = intent.getStringExtra("nickname") ?: ""
        binding.subtitle.text =
            "Почта $email подтверждена. Имя и значок видят другие участники. " +
            "Можно писать ФИО и на любом языке — совпадать с чужим не страшно."
        binding.nickname.setText(suggested)
        // cursor to end
        binding.nickname.setSelection(suggested.length)

        val suggestedEmoji = intent.getStringExtra("avatar_emoji") ?: ""
        val suggestedColor = intent.getStringExtra("avatar_color") ?: "indigo"
        pickAvatar = AvatarPicker.buildPicker(
            this, binding.avatarGrid, binding.avatarPreview,
            { binding.nickname.text.toString() }, suggestedEmoji, suggestedColor
        )

        PhoneField.attach(binding.phone)
        binding.continueBtn.setOnClickListener { create() }
    }

    private fun create() {
        // Collapses whitespace runs, so "  Ann   Lee " becomes "Ann Lee".
        val name = binding.nickname.text.toString().trim().replace(Regex("\\s+"), " ")
        if (name.isEmpty()) { toast("Введите имя"); return }
        val (emoji, color) = pickAvatar?.invoke() ?: ("" to "indigo")
        val phone = binding.phone.text.toString().trim()
        binding.continueBtn.isEnabled = false
        lifecycleScope.launch {
            try {
                // A blank emoji sends both emoji and color as null, so a color is never sent
                // alone; a blank phone is sent as null.
                val resp = Api.service.codeConfirm(
                    CodeConfirmRequest(
                        email, code, name,
                        emoji.ifBlank { null },
                        if (emoji.isBlank()) null else color,
                        phone.ifBlank { null }
                    )
                )
                val user = resp.body()?.user
                if (resp.isSuccessful && user != null) {
                    Session.save(this@NicknameActivity, user)
                    startActivity(Intent(this@NicknameActivity, MainActivity::class.java))
                    // Closes this and the earlier activities of the task, so Back from the main
                    // screen does not return here.
                    finishAffinity()
                } else toast(resp.apiError())
            } catch (e: Exception) {
                toast("Сеть недоступна")
            }
            // Re-enables the button after an error response or a caught exception.
            binding.continueBtn.isEnabled = true
        }
    }
}
