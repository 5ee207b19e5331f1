/*
 * Tests how Api turns server field text into an endpoint, how failed replies become an ApiError or
 * IOException whose text TeamRepo.friendly can show, and what a revoked session does. The failure
 * test runs a JDK HttpServer on loopback whose reply is swapped before each call. The last test
 * uses the shared test server with a freshly signed-up account.
 */
package app.helm.team

import app.helm.await
import app.helm.freshApp
import app.helm.serverUrl
import app.helm.signUp
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Test
    fun endpointTakesTheFormsTheServerFieldAccepts() {
        // A bare host gets https and /api/ added.
        assertEquals("https://helm.example/api/", Api("helm.example").endpoint())
        // An explicit http scheme and port are kept, and the trailing slash is not doubled.
        assertEquals("http://127.0.0.1:8787/api/", Api("http://127.0.0.1:8787/").endpoint())
        // A path already ending in api gets only the closing slash.
        assertEquals("https://h.example/data/api/", Api("https://h.example/data/api").endpoint())
        // A path ending in a file name is used as given, with no /api/ added.
        assertEquals("https://h.example/helm.php", Api("https://h.example/helm.php").endpoint())
    }

    @Test
    fun failedRepliesBecomeErrorsTheUserCanRead() {
        var reply = 200 to ""
        // Port 0 lets the system pick a free port, read back through http.address.port.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The handler reads reply when each request arrives, so failure can change what the next
        // call gets.
        http.createContext("/") { ex ->
            val body = reply.second.toByteArray()
            ex.sendResponseHeaders(reply.first, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        http.start()
        try {
            val api = Api("http://127.0.0.1:${http.address.port}")
            fun failure(code: Int, body: String): Throwable {
                reply = code to body
                // The !! makes the test fail if the call unexpectedly succeeds.
                return runCatching { api.call("sync") }.exceptionOrNull()!!
            }
            // A JSON reply with ok false carries the server's error code, and friendly shows the
            // server's message unchanged.
            val refused = failure(200, """{"ok":false,"error":"bad_login","message":"Helm ID or password is wrong."}""") as ApiError
            assertEquals("bad_login", refused.code)
            assertEquals("Helm ID or password is wrong.", TeamRepo.friendly(refused))
            // JSON without ok or error still fails, with the default code "error" and a generic
            // message.
            val bare = failure(200, """{"result":1}""") as ApiError
            assertEquals("error" to "Something went wrong", bare.code to bare.message)

            // A non-JSON page, even with status 200, becomes an IOException, which friendly turns
            // into the connection advice.
            val page = failure(200, "<html>Welcome to nginx</html>")
            assertEquals("The server sent an unexpected reply", (page as IOException).message)
            assertEquals("Can't reach Helm right now. Check your connection and try again.", TeamRepo.friendly(page))
            // A non-2xx status is reported with its code and no attempt to read the body as JSON.
            assertEquals("Server error (502)", (failure(502, "Bad gateway") as IOException).message)
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            http.stop(0)
        }
    }

    @Test
    fun aRevokedSessionAsksToSignInAgain() {
        freshApp()
        val acct = signUp()
        // Another phone signs this Helm ID out everywhere, so this phone's token is unknown now.
        TeamClient(serverUrl).apply { login(acct.helmId, "correct horse") }.api.call("logout_all")
        var out: Result<JObj>? = null
        // TeamRepo.run hands back its result through a callback, so await polls until out is set.
        TeamRepo.run({ it.api.call("sync") }) { out = it }
        await("the failed call") { out != null }
        val e = out!!.exceptionOrNull() as ApiError
        assertEquals("auth", e.code)
        // An auth failure also sets the shared status text that asks the user to sign in again.
        assertEquals("Signed out. Please sign in again.", TeamRepo.status.value)
    }
}
