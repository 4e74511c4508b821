/*
 * Runs MainActivity under Robolectric against a MockWebServer bound where BuildConfig.API_BASE
 * points, so each request the app makes takes the next queued response. Tests queue answers, start
 * the activity, call the Hyk bridge through hyk and compare the JavaScript it evaluates with on.
 * Meanwhile, until idles the main looper and polls for asynchronous results, and requests reads
 * what the server received, in order.
 */
package top.fenralor.app

import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.AndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()
    private lateinit var app: MainActivity
    private val session get() = SessionStore(RuntimeEnvironment.getApplication())
    private val web get() = shadowOf(app.findViewById<WebView>(R.id.web))
    private val bridge get() = web.getJavascriptInterface("Hyk") as MainActivity.Bridge
    private val hot get() = File(app.filesDir, "hot")

    @Before fun setUp() {
        AndroidKeyStore.install()
        val url = BuildConfig.API_BASE.toHttpUrl(); val host = InetAddress.getByName(url.host)
        // The server must listen on exactly the host and port the app calls, so a non-loopback
        // API_BASE aborts. Fail-fast gives a request with nothing queued an immediate error
        // response instead of a hang.
        check(host.isLoopbackAddress)
        (server.dispatcher as QueueDispatcher).setFailFast(true); server.start(host, url.port)
    }

    @After fun tearDown() = server.shutdown()

    private fun sha(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun answer(code: Int, vararg bodies: String) = bodies.forEach { server.enqueue(MockResponse().setResponseCode(code).setBody(it)) }
    private fun tokens(n: Int) = """{"refreshToken":"r$n","accessToken":"a$n","profile":{"email":"$n"}}"""
    /**
     * Consumes the next count recorded requests, waiting up to 5 s for each, as "path
     * Authorization body". A request that never came shows as "null", and indices count from the
     * first request not yet taken.
     */
    private fun requests(count: Int) = List(count) { "${server.takeRequest(5, SECONDS)?.run { "$path ${getHeader("Authorization")} ${body.readUtf8()}" }}" }
    private fun on(event: String, data: String) = "onHyk('$event', ${JSONObject.quote(data)})"
    private fun until(done: () -> Boolean) { repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(25) }; fail() }
    private fun start() { app = Robolectric.buildActivity(MainActivity::class.java).setup().get(); until { web.lastLoadedUrl != null } }
    /**
     * Start makes two requests here: the empty 200 answers the first and tokens(1) answers the
     * refresh, leaving the session at r1/a1.
     */
    private fun startSignedIn() { session.save("r0", "a0", "{}"); answer(200, "", tokens(1)); start() }
    /**
     * Compares by identity, so a reply whose text equals the previous one still ends the wait.
     */
    private fun hyk(call: MainActivity.Bridge.() -> Unit) = web.lastEvaluatedJavascript.let { before ->
        bridge.call(); until { web.lastEvaluatedJavascript !== before }; web.lastEvaluatedJavascript }

    @Test fun startShowsTheBundledPage() {
        start()
        assertEquals("file://$hot/hot.html", web.lastLoadedUrl)
        assertTrue(File(hot, "hot.html").exists())
        assertEquals(View.GONE, app.findViewById<View>(R.id.status).visibility)
    }

    @Test fun pageUpdateNeedsItsHash() {
        answer(200, """{"bundleVersion":2,"bundleSha256":"${sha("new")}"}""", "new"); start()
        answer(200, """{"bundleVersion":3,"bundleSha256":"${sha("new")}"}""", "forged")
        // The hash offered for version 3 does not match the forged body, so the update is refused
        // and version 2's files stay.
        assertEquals(on("error", "已检查更新"), hyk { checkUpdate() })
        assertEquals("new 2", File(hot, "hot.html").readText() + " " + File(hot, "bundle-version.txt").readText())
    }

    @Test fun shellUpdateInstallsOnlyTheOfferedApk() {
        // Neither manifest leads to a dialog: one offers version 2, the other version 3 with no
        // hash.
        for (manifest in listOf("""{"shellVersion":2,"shellSha256":"x"}""", """{"shellVersion":3}""")) { answer(200, manifest); start() }
        assertNull(ShadowDialog.getLatestDialog())
        for (apk in listOf("forged", "apk")) {
            answer(200, """{"shellVersion":3,"shellSha256":"${sha("apk")}"}""", apk); start()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); until { server.requestCount % 2 == 0 }
        }
        until { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("content://top.fenralor.app.fileprovider/apk/hyk.apk", shadowOf(app).nextStartedActivity.data.toString())
        // Only the download matching the offered hash started an install; the forged one started
        // nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun startRefreshesTheSessionAndA401ClearsIt() {
        startSignedIn()
        assertEquals("r1 a1", session.refreshToken() + " " + session.accessToken())
        answer(200, ""); answer(401, ""); start()
        assertEquals("", session.refreshToken())
        // With the server down, start must still finish loading the page.
        session.save("r0", "a0", "{}"); server.shutdown(); start()
    }

    @Test fun loginAndRegisterStoreTheProfileOrReportTheError() {
        start(); answer(200, tokens(1), tokens(2))
        assertEquals(on("profile", """{"email":"1"}"""), hyk { login("1", "pw") })
        assertEquals("""{"email":"1"}""", bridge.profile())
        assertEquals(on("profile", """{"email":"2"}"""), hyk { register("2", "pw", "K1") })
        // The three requests are the one start made with nothing queued, then login, then
        // register.
        assertTrue(requests(3)[2].endsWith(""""invite":"K1"}"""))
        answer(401, """{"error":"密码错误"}"""); assertEquals(on("error", "密码错误"), hyk { login("1", "x") })
        // A body without an error field yields the generic failure message.
        answer(500, "{}"); assertEquals(on("error", "注册失败"), hyk { register("1", "x", "") })
    }

    @Test fun logoutTellsTheServerAndClearsTheSession() {
        startSignedIn(); answer(200, "{}")
        assertEquals(on("cleared", ""), hyk { logout() })
        // Logout sends the refresh token in the body and no Authorization header.
        assertEquals("/v1/auth/logout null {\"refreshToken\":\"r1\"}", requests(3)[2])
        assertEquals("", session.refreshToken() + session.profile())
    }

    @Test fun apiRetriesOnceWithARefreshedToken() {
        startSignedIn(); answer(401, ""); answer(200, tokens(2), """{"email":"3"}""")
        assertEquals(on("api", """{"email":"3"}"""), hyk { api("post", "/v1/me", "{}") })
        assertEquals(listOf("/v1/me Bearer a1 {}", "/v1/auth/refresh null {\"refreshToken\":\"r1\"}", "/v1/me Bearer a2 {}"), requests(5).drop(2))
        assertEquals("""{"email":"3"}""", session.profile())
        // Each call is refused without a request being sent; the count of 6 below is start's two,
        // the retry's three and the final GET.
        for (call in listOf("PUT /v1/me", "GET /v2/me", "GET /v1/auth/x", "GET /v1/../x")) {
            assertEquals(on("error", "不支持的请求"), hyk { api(call.substringBefore(' '), call.substringAfter(' '), "") })
        }
        answer(500, "oops"); assertEquals(on("error", "请求失败"), hyk { api("GET", "/v1/me", "") })
        assertEquals(6, server.requestCount)
    }
}
