/*
 * Signs in with a code sent by email, using one activity that swaps between two layouts.
 * requestCode validates the address and asks the server for a code. Only after that succeeds is
 * the address stored in `email` and the code step shown. Resend and confirm then use that accepted
 * address. confirm branches on the response: a new user goes to NicknameActivity with the email,
 * the code and the suggestions, and a known user is saved to Session before MainActivity opens.
 */
package ru.torrotia.app

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.torrotia.app.databinding.ActivityLoginBinding
import ru.torrotia.app.databinding.ActivityVerifyBinding
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.CodeConfirmRequest
import ru.torrotia.app.net.CodeRequest
import ru.torrotia.app.net.Session
import ru.torrotia.app.net.apiError

/** Вход по коду из письма: сначала адрес почты, затем код. */
class LoginActivity : AppCompatActivity() {

    /**
     * The login binding is kept so the back button can restore the same view with the typed
     * address still in it.
     */
    private lateinit var login: ActivityLoginBinding
    private var email = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        login = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(login.root)
        login.loginBtn.setOnClickListener { requestCode() }
    }

    private fun requestCode() {
        val value = login.email.text.toString().trim()
        // The address is checked locally first, so an invalid one never reaches the network.
        if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
            toast("Укажите правильный адрес почты"); return
        }
        // The button stays disabled while the request runs, so a second tap cannot ask for another
        // code; it is enabled again whatever the result.
        login.loginBtn.isEnabled = false
        lifecycleScope.launch {
            // runCatching turns a network exception into null, shown as «Сеть недоступна», while
            // an HTTP error response goes to apiError.
            val r = runCatching { Api.service.codeRequest(CodeRequest(value)) }.getOrNull()
            login.loginBtn.isEnabled = true
            when {
                r == null -> toast("Сеть недоступна")
                !r.isSuccessful -> toast(r.apiError())
                else -> { email = value; showCodeStep() }
            }
        }
    }

    private fun showCodeStep() {
        val v = ActivityVerifyBinding.inflate(layoutInflater)
        setContentView(v.root)
        v.subtitle.text = "Код отправлен на $email. Введите его, чтобы войти."
        // Back restores the first layout; the verify binding is discarded, and the next code step
        // inflates a fresh one.
        v.back.setOnClickListener { setContentView(login.root) }
        v.verifyBtn.setOnClickListener { confirm(v) }
        v.resend.setOnClickListener {
            lifecycleScope.launch {
                val r = runCatching { Api.service.codeResend(CodeRequest(email)) }.getOrNull()
                // A success names the address, an HTTP error shows the server's message, and a
                // thrown request shows «Сеть недоступна».
                toast(if (r?.isSuccessful == true) "Новый код отправлен на $email" else r?.apiError() ?: "Сеть недоступна")
            }
        }
    }

    private fun confirm(v: ActivityVerifyBinding) {
        val code = v.code.text.toString().trim()
        if (code.isEmpty()) { toast("Введите код из письма"); return }
        v.verifyBtn.isEnabled = false
        lifecycleScope.launch {
            val r = runCatching { Api.service.codeConfirm(CodeConfirmRequest(email, code)) }.getOrNull()
            v.verifyBtn.isEnabled = true
            val body = r?.body()
            val user = body?.user
            when {
                r == null -> toast("Сеть недоступна")
                // A successful response without a body is still treated as an error.
                !r.isSuccessful || body == null -> toast(r.apiError())
                // next is checked before user, so "nickname" always wins. A missing suggested
                // colour defaults to "indigo", and a missing emoji or nickname becomes an empty
                // string.
                body.next == "nickname" -> startActivity(
                    // A new user picks a name and a badge; that screen confirms the same code again.
                    Intent(this@LoginActivity, NicknameActivity::class.java)
                        .putExtra("email", email)
                        .putExtra("code", code)
                        .putExtra("nickname", body.suggestNickname.orEmpty())
                        .putExtra("avatar_emoji", body.suggestAvatar?.emoji.orEmpty())
                        .putExtra("avatar_color", body.suggestAvatar?.color ?: "indigo")
                )
                // Any other success with no user and no known next step falls through to the
                // apiError toast.
                user != null -> {
                    Session.save(this@LoginActivity, user)
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    // The sign-in screens leave the back stack.
                    finishAffinity()
                }
                else -> toast(r.apiError())
            }
        }
    }
}
