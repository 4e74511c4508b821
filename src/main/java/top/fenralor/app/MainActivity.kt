/*
 * Hosts a WebView page kept in app-private storage and refreshed from the server, and gives that
 * page a JavaScript bridge for login, registration, logout, update checks and authenticated API
 * calls. At startup a background thread copies the bundled page on first run, checks the server
 * manifest for a newer page or app build, and tries a token refresh before loading the page. Each
 * bridge method runs on its own thread and answers through emit, which calls the page's onHyk with
 * an event name and a JSON-quoted string. Tokens and the cached profile live in SessionStore, and
 * refreshes are serialized on lock.
 */
package top.fenralor.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var web: WebView
    private lateinit var status: TextView
    private lateinit var session: SessionStore
    /**
     * callTimeout bounds the whole call, including reading the body, to 30 seconds.
     */
    private val http = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * The trailing slash is dropped because every path here starts with "/", so joining them never
     * produces a double slash.
     */
    private val apiBase = BuildConfig.API_BASE.trimEnd('/')
    /**
     * Only one refresh request runs at a time; a caller that was waiting then uses the tokens the
     * first one saved.
     */
    private val lock = Any()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        session = SessionStore(this)
        web = findViewById(R.id.web)
        status = findViewById(R.id.status)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.addJavascriptInterface(Bridge(), "Hyk")
        web.webViewClient = object : WebViewClient() {}
        // Network work stays off the main thread. The page loads only after the update check and
        // refresh, so it starts with the newest verified page and current tokens.
        Thread {
            val page = preparePage()
            // A failed refresh is ignored, so the page still loads, for example when offline.
            if (session.refreshToken().isNotEmpty()) runCatching { refreshLocked() }
            runOnUiThread {
                status.visibility = View.GONE
                web.loadUrl("file://${page.absolutePath}")
            }
        }.start()
    }

    /**
     * With report false, any update failure is swallowed and the existing page is returned.
     * checkUpdate passes true so it can see the failure.
     */
    private fun preparePage(report: Boolean = false): File {
        val dir = File(filesDir, "hot"); dir.mkdirs()
        val page = File(dir, "hot.html"); val version = File(dir, "bundle-version.txt")
        // The asset copy happens only on first run. After that, the local page is replaced only by
        // a newer, hash-verified download.
        if (!page.exists()) {
            assets.open("hot/hot.html").use { input -> page.outputStream().use { output -> input.copyTo(output) } }
            version.writeText(assets.open("hot/bundle-version.txt").bufferedReader().use { it.readText() })
        }
        try {
            val manifest = getJson("/app/android/manifest.json")
            val bundle = manifest.optInt("bundleVersion")
            val bundleHash = manifest.optString("bundleSha256")
            // A missing or unreadable version counts as 0, so any positive bundleVersion triggers
            // a download.
            val current = version.readText().trim().toIntOrNull() ?: 0
            // For example, a local version of 3 and a manifest version of 4 with a hash downloads
            // the page. An equal version, or an empty hash, skips it.
            if (bundle > current && bundleHash.isNotEmpty()) {
                val bytes = getBytes("/app/android/hot.html")
                // sha256() yields lowercase hex, so the comparison ignores case. The version file
                // is written after the page, so a failed page write leaves the old version and the
                // download is retried later.
                if (bytes.sha256().equals(bundleHash, true)) {
                    page.writeBytes(bytes); version.writeText(bundle.toString())
                }
            }
            val shell = manifest.optInt("shellVersion"); val shellHash = manifest.optString("shellSha256")
            // The dialog must be built on the UI thread, while preparePage runs on a worker
            // thread.
            if (shell > BuildConfig.VERSION_CODE && shellHash.isNotEmpty()) runOnUiThread { offerShellUpdate(shellHash) }
        } catch (e: Exception) { if (report) throw e }
        return page
    }

    private fun offerShellUpdate(expectedSha: String) {
        AlertDialog.Builder(this).setTitle("安装新版本")
            .setMessage("界面可以热更新。这个新版本需要重新安装，登录状态会保留。")
            .setPositiveButton("下载") { _, _ -> Thread {
                try {
                    val bytes = getBytes("/download/hyk.apk")
                    // A hash mismatch jumps to the catch, so the file is never written to the
                    // cache.
                    if (!bytes.sha256().equals(expectedSha, true)) throw IllegalStateException()
                    val dir = File(cacheDir, "apk"); dir.mkdirs(); val file = File(dir, "hyk.apk"); file.writeBytes(bytes)
                    // The authority has to match the provider declared for the package. The
                    // read-URI grant lets the installer open a file in private cache.
                    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
                    val install = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    runOnUiThread { startActivity(install) }
                } catch (_: Exception) { emit("error", "下载失败") }
            }.start() }.setNegativeButton("稍后", null).show()
    }

    /**
     * Returns true only when new tokens were saved. A 401 clears the session so later calls do not
     * reuse a rejected token, and other statuses leave it intact. Network errors and missing
     * response fields propagate as exceptions.
     */
    private fun refreshLocked(): Boolean = synchronized(lock) {
        val refresh = session.refreshToken(); if (refresh.isEmpty()) return false
        val request = Request.Builder().url("$apiBase/v1/auth/refresh").post(JSONObject().put("refreshToken", refresh).toString().toRequestBody(jsonType)).build()
        http.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val body = JSONObject(response.body?.string() ?: "")
                session.save(body.getString("refreshToken"), body.getString("accessToken"), body.getJSONObject("profile").toString()); true
            } else { if (response.code == 401) session.clear(); false }
        }
    }

    /**
     * Gets an access token first if none is stored, retries exactly once after a 401 that a
     * refresh resolves, and throws unless the final status is 2xx.
     */
    private fun authorized(path: String, method: String, payload: String?): JSONObject {
        if (session.accessToken().isEmpty()) refreshLocked()
        var response = call(path, method, payload, session.accessToken())
        if (response.second == 401 && refreshLocked()) response = call(path, method, payload, session.accessToken())
        // The exception message is the server's "error" field when the body parses and has one;
        // otherwise it is the fixed fallback text.
        if (response.second !in 200..299) throw IllegalStateException(runCatching { JSONObject(response.first).optString("error") }.getOrDefault("").ifBlank { "请求失败" })
        return JSONObject(response.first)
    }

    /**
     * Returns the body and status without throwing on error statuses, so callers decide. Any
     * method other than POST is sent as GET.
     */
    private fun call(path: String, method: String, payload: String?, access: String): Pair<String, Int> {
        val request = Request.Builder().url("$apiBase$path")
        if (access.isNotEmpty()) request.header("Authorization", "Bearer $access")
        if (method == "POST") request.post((payload ?: "{}").toRequestBody(jsonType))
        http.newCall(request.build()).execute().use { response -> return Pair(response.body?.string() ?: "", response.code) }
    }

    private fun getJson(path: String) = JSONObject(getBytes(path).decodeToString())
    private fun getBytes(path: String): ByteArray {
        // Paths that are already absolute URLs are used unchanged.
        val url = if (path.startsWith("http")) path else "$apiBase$path"
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("http ${response.code}")
            return response.body?.bytes() ?: ByteArray(0)
        }
    }
    /**
     * Each byte becomes two lowercase hex digits, giving 64 characters.
     */
    private fun ByteArray.sha256() = MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }
    /**
     * quote wraps the data in a JavaScript-compatible string literal with escapes. The event name
     * goes in unescaped, so only fixed names are passed.
     */
    private fun emit(event: String, data: String) { val escaped = JSONObject.quote(data); runOnUiThread { web.evaluateJavascript("onHyk('$event', $escaped)", null) } }

    /**
     * Methods marked JavascriptInterface are called off the UI thread. Each one hands its network
     * work to a new thread and replies only through emit.
     */
    inner class Bridge {
        @JavascriptInterface fun profile(): String = session.profile()
        @JavascriptInterface fun login(email: String, password: String) { Thread {
            // Login sends no access token and saves the returned tokens and profile. Any failure,
            // including a missing field, becomes an error event.
            try { val payload = JSONObject().put("email", email).put("password", password).toString(); val response = call("/v1/auth/login", "POST", payload, ""); if (response.second !in 200..299) throw IllegalStateException(runCatching { JSONObject(response.first).optString("error") }.getOrDefault("").ifBlank { "登录失败" }); val body = JSONObject(response.first); session.save(body.getString("refreshToken"), body.getString("accessToken"), body.getJSONObject("profile").toString()); emit("profile", body.getJSONObject("profile").toString()) } catch (e: Exception) { emit("error", e.message ?: "登录失败") } }.start() }
        @JavascriptInterface fun register(email: String, password: String, invite: String) { Thread {
            try { val payload = JSONObject().put("email", email).put("password", password).put("invite", invite).toString(); val response = call("/v1/auth/register", "POST", payload, ""); if (response.second !in 200..299) throw IllegalStateException(runCatching { JSONObject(response.first).optString("error") }.getOrDefault("").ifBlank { "注册失败" }); val body = JSONObject(response.first); session.save(body.getString("refreshToken"), body.getString("accessToken"), body.getJSONObject("profile").toString()); emit("profile", body.getJSONObject("profile").toString()) } catch (e: Exception) { emit("error", e.message ?: "注册失败") } }.start() }
        /**
         * The local session is cleared and "cleared" is emitted even if the server logout fails.
         */
        @JavascriptInterface fun logout() { Thread { val token = session.refreshToken(); if (token.isNotEmpty()) runCatching { call("/v1/auth/logout", "POST", JSONObject().put("refreshToken", token).toString(), "") }; session.clear(); emit("cleared", "") }.start() }
        /**
         * Success and failure both arrive as an error event, and the message tells them apart.
         */
        @JavascriptInterface fun checkUpdate() { Thread { emit("error", runCatching { preparePage(true); "已检查更新" }.getOrDefault("检查更新失败")) }.start() }
        @JavascriptInterface fun api(method: String, path: String, body: String) { Thread {
            try {
                val normalized = method.uppercase(Locale.ROOT); if (normalized != "GET" && normalized != "POST") throw IllegalStateException("不支持的请求")
                // Only /v1/ paths without ".." are allowed. Auth endpoints such as /v1/auth/login
                // are refused, so tokens are handled only by this class.
                if (!path.startsWith("/v1/") || path.contains("..") || path.startsWith("/v1/auth/")) throw IllegalStateException("不支持的请求")
                val result = authorized(path, normalized, if (normalized == "POST") body else null)
                // A result with an email field is treated as the profile. It replaces the cached
                // profile and keeps the current tokens.
                if (result.has("email")) session.save(session.refreshToken(), session.accessToken(), result.toString())
                emit("api", result.toString())
            } catch (e: Exception) { emit("error", e.message ?: "请求失败") }
        }.start() }
    }
}
