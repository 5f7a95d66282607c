package ru.torrotia.app

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.io.File
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.torrotia.app.net.ApiService
import ru.torrotia.app.net.CodeConfirmRequest
import ru.torrotia.app.net.CodeRequest
import ru.torrotia.app.net.UserDto

/** The server stand-in of stubs/ run as a process on a free loopback port; its stdout lines are kept. */
class StubServer(val url: String, val lines: MutableList<String>) {

    /** The newest sign-in code the stand-in "mailed" to this address. */
    fun code(email: String): String {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            synchronized(lines) { lines.lastOrNull { it.startsWith("code $email ") } }
                ?.let { return it.substringAfterLast(' ') }
            Thread.sleep(10)
        }
        error("no code for $email")
    }

    fun printed(prefix: String): List<String> = synchronized(lines) { lines.filter { it.startsWith(prefix) } }

    companion object {
        private const val LINES = "torrotia.stub.lines"
        private const val URL = "torrotia.stub.url"

        /**
         * The one server of this test run. Robolectric loads test classes once per sandbox, so the
         * process is found again through JVM-wide system properties.
         */
        fun shared(): StubServer = synchronized(System.getProperties()) {
            @Suppress("UNCHECKED_CAST")
            val lines = System.getProperties()[LINES] as MutableList<String>?
            if (lines != null) return StubServer(System.getProperty(URL), lines)
            start().also {
                System.getProperties()[LINES] = it.lines
                System.setProperty(URL, it.url)
            }
        }

        /** A server of its own; chunks of 1 MB so a small file already goes in chunks. */
        fun start(vararg args: String): StubServer {
            val dir = File(System.getProperty("stubs.dir") ?: "stubs")
            val process = ProcessBuilder(listOf("node", File(dir, "server.js").path, "--port", "0", "--chunk-mb", "1") + args)
                .redirectError(File("target/stub-server.log").apply { parentFile.mkdirs() })
                .start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val lines = Collections.synchronizedList(mutableListOf<String>())
            val port = CompletableFuture<String>()
            thread(isDaemon = true) {
                process.inputStream.bufferedReader().forEachLine {
                    lines += it
                    if (it.startsWith("listening on ")) port.complete(it.removePrefix("listening on ").trim())
                }
            }
            return StubServer("http://127.0.0.1:${port.get(30, TimeUnit.SECONDS)}/", lines)
        }
    }
}

/** Another user, on another phone: the app's own ApiService with a session of its own, and a socket. */
class Peer(val server: StubServer, val email: String, nickname: String, phone: String? = null) {
    private val jar = object : CookieJar {
        val cookies = mutableListOf<Cookie>()
        @Synchronized override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            this.cookies.removeAll { c -> cookies.any { it.name == c.name } }
            this.cookies += cookies
        }
        @Synchronized override fun loadForRequest(url: HttpUrl) = cookies.toList()
    }
    val http: OkHttpClient = OkHttpClient.Builder().cookieJar(jar).build()
    val api: ApiService = Retrofit.Builder().baseUrl(server.url).client(http)
        .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
    val user: UserDto = runBlocking {
        api.codeRequest(CodeRequest(email))
        api.codeConfirm(CodeConfirmRequest(email, server.code(email), nickname, phone = phone)).body()!!.user!!
    }
    val id get() = user.id

    /** Events this peer's socket received, in order. */
    val events: MutableList<Pair<String, JSONObject>> = Collections.synchronizedList(mutableListOf())

    private var sock: Socket? = null
    val socket: Socket get() = sock ?: openSocket().also { sock = it }

    private fun openSocket() = IO.socket(server.url, IO.Options().apply { callFactory = http; webSocketFactory = http }).apply {
        for (name in listOf("message:new", "message:updated", "typing", "call:incoming", "call:answer",
                "call:ice", "call:ended", "call:missed", "call:cancelled", "community:approved")) {
            on(name) { args -> (args.getOrNull(0) as? JSONObject)?.let { events += name to it } }
        }
        val up = CompletableFuture<Unit>()
        on(Socket.EVENT_CONNECT) { up.complete(Unit) }
        connect()
        up.get(10, TimeUnit.SECONDS)
    }

    /** Emits with an acknowledgement and waits for it. */
    fun request(event: String, data: JSONObject): JSONObject {
        val ack = CompletableFuture<JSONObject>()
        socket.emit(event, arrayOf<Any>(data), Ack { args -> ack.complete(args.getOrNull(0) as? JSONObject ?: JSONObject()) })
        return ack.get(10, TimeUnit.SECONDS)
    }

    fun <T> call(block: suspend ApiService.() -> T): T = runBlocking { api.block() }

    fun close() {
        sock?.disconnect()
    }
}
