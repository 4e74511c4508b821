// Plays the page's part, as Robolectric's WebView runs no JavaScript: each line read calls the bridge Hyk of
// MainActivity (or `press`es a dialog's button, or `restart`s) and what the app does next is printed. Not a test.
package stubs

import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import top.fenralor.app.MainActivity
import top.fenralor.app.R

@RunWith(RobolectricTestRunner::class)
class Console {
    private val shown = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    init { AndroidKeyStore.install() }
    private var app = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val web get() = shadowOf(app.get().findViewById<WebView>(R.id.web))

    @Test fun run() {
        await("load")
        System.`in`.bufferedReader().forEachLine { line ->
            val name = line.substringBefore(' '); val rest = line.substringAfter(' ', "")
            val hyk = web.getJavascriptInterface("Hyk"); val method = hyk.javaClass.methods.firstOrNull { it.name == name }
            when {
                name == "restart" -> { app.pause().stop().destroy(); app = Robolectric.buildActivity(MainActivity::class.java).setup(); await("load") }
                name == "press" -> { val dialog = ShadowDialog.getLatestDialog() as AlertDialog
                    listOf(-1, -2).map { dialog.getButton(it) }.first { it.text == rest }.performClick(); await("intent") }
                method != null -> method.invoke(hyk, *(rest.split(" ", limit = method.parameterCount) + List(3) { "" })
                    .take(method.parameterCount).toTypedArray())?.let { println("return: $it") } ?: await("evaluate")
                else -> println("未知命令：$name")
            }
        }
    }

    /** Idles the main looper and prints what is new until a line of that kind comes, 10 s at most. */
    private fun await(kind: String) {
        for (i in 1..200) {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(app.get()).nextStartedActivity; val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
            val news = listOf(show("evaluate", web.lastEvaluatedJavascript), show("load", web.lastLoadedUrl),
                show("intent", intent) { "${intent.action} ${intent.data} ${intent.type}" },
                show("dialog", dialog) { listOf(androidx.appcompat.R.id.alertTitle, android.R.id.message).map { dialog!!.findViewById<TextView>(it)?.text } +
                    listOf(-1, -2).map { dialog!!.getButton(it).text } })
            if (kind in news) return else Thread.sleep(50)
        }
    }

    private fun show(kind: String, thing: Any?, text: () -> Any? = { thing }) =
        if (thing != null && shown.add(thing)) kind.also { println("$it: ${text()}") } else null
}
