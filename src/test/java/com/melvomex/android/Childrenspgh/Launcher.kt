package com.melvomex.android.Childrenspgh

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.text.Html
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.velvetro.stubserver.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The start command's launcher (not a test; excluded from `mvn test`): starts the stand-in server
 * and the app from LaunchActivity as a phone would, then runs the steps of the file named by
 * -Dsteps, one a line: `tap <visible text or #id>`, `back`, `type <text>`, `scroll [up]`, `wait <ms>`,
 * `shot <file.png>`, `push title|body|url|action`; the system's permission dialog takes `tap Allow` or
 * `tap Don't allow`. -Dlog adds the app's log. After each step it prints the screen and any
 * intent handed to another app.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {
    private val app get() = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<out Activity>? = null
    private val activity get() = controller?.get()
    private var toasts = 0
    private var notes = 0

    @Test
    fun run() {
        val steps = File(System.getProperty("steps") ?: error("name the steps file: -Dsteps=<file>")).readLines()
        try { StubServer.start(StubServer.DEFAULT_PORT) } catch (e: Exception) { println("(stand-in server not started: $e)") }
        signApp()
        // the app's own log and stack traces only with -Dlog
        val err = System.err
        if (System.getProperty("log") == null) System.setErr(java.io.PrintStream(java.io.OutputStream.nullOutputStream()))
        else org.robolectric.shadows.ShadowLog.stream = System.out
        // where the phone is (-Dlocation=lat,lon), as its location service last knew it
        val (lat, lon) = (System.getProperty("location") ?: "40.44,-79.96").split(",").map { it.trim().toDouble() }
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, android.location.Location("gps").apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis() })
        try {
            controller = Robolectric.buildActivity(LaunchActivity::class.java,
                Intent(app, LaunchActivity::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
            println("=== start")
            show()
            pause(2000)
            println("=== (after the 1.5 s splash)")
            show()
            for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                println("=== $line")
                val cmd = line.substringBefore(' ')
                val arg = line.substringAfter(' ', "")
                when (cmd) {
                    "tap" -> tap(arg)
                    "back" -> back()
                    "type" -> type(arg)
                    "scroll" -> scroll(arg)
                    "wait" -> pause(arg.toLong())
                    "shot" -> shot(arg)
                    "push" -> push(arg)
                    else -> println("(unknown step: $line)")
                }
                settle()
                if (activity == null || activity!!.isFinishing) { println("(the app is closed)"); break }
                show()
            }
        } finally {
            System.setErr(err)
            StubServer.stop()
        }
    }

    // ---- running ---------------------------------------------------------------------------

    private fun start(intent: Intent) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        controller = Robolectric.buildActivity(cls, intent).setup()
        settle()
    }

    /** Lets background work post its results, and runs the main thread's due tasks. */
    private fun settle() {
        repeat(5) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        followIntents()
    }

    private fun pause(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            followIntents()
        }
    }

    /** Our own activities are started; an intent for another app is printed. */
    private fun followIntents() {
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: activity?.let { shadowOf(it).nextStartedActivity } ?: return
            if (i.component?.packageName == app.packageName && i.component?.className?.startsWith(javaClass.`package`!!.name) == true) {
                println("(app starts ${i.component!!.shortClassName})")
                start(i)
            } else if (i.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
                asked = activity?.let { shadowOf(it).lastRequestedPermission }
                askedBy = i
            } else {
                println("intent to another app: ${describe(i)}")
                (i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.let { println("  chooser for: ${describe(it)}") }
            }
        }
    }

    private fun describe(i: Intent): String {
        val extras = i.extras?.let { b -> b.keySet().joinToString(", ", " extras={", "}") { "$it=${b.get(it)}" } } ?: ""
        return "action=${i.action} data=${i.data ?: ""}${i.type?.let { " type=$it" } ?: ""}" +
                "${i.component?.let { " component=${it.flattenToShortString()}" } ?: ""}$extras"
    }

    // ---- steps -----------------------------------------------------------------------------

    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed()

    /** The window a user can touch: the topmost dialog, else the activity's. */
    private fun top(): View? = dialogs().firstOrNull()?.window?.decorView ?: activity?.window?.decorView

    /** The system's permission dialog, until it is answered by `tap Allow` or `tap Don't allow`. */
    private var asked: org.robolectric.shadows.ShadowActivity.PermissionsRequest? = null
    private var askedBy: Intent? = null

    private fun tap(what: String) {
        val req = asked
        if (req != null && (what == "Allow" || what == "Don't allow")) {
            val allow = what == "Allow"
            if (allow) shadowOf(app).grantPermissions(*req.requestedPermissions) else shadowOf(app).denyPermissions(*req.requestedPermissions)
            val r = if (allow) android.content.pm.PackageManager.PERMISSION_GRANTED else android.content.pm.PackageManager.PERMISSION_DENIED
            asked = null
            // Answered as the system does, through the activity's result, so a later request is asked again.
            shadowOf(activity!!).receiveResult(askedBy, android.app.Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(req.requestedPermissions.size) { r }))
            followIntents()
            return
        }
        if (req != null) { println("(the system's permission dialog is open: tap Allow or Don't allow)"); return }
        val root = top() ?: return
        for (exact in listOf(true, false)) {
            val v = find(root, what, exact) ?: continue
            if (v is WebView) return tapLink(v, what)
            return click(v)
        }
        println("(nothing to tap: \"$what\")")
    }

    private fun find(v: View, what: String, exact: Boolean): View? {
        if (!v.isShown) return null
        if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) find(v.getChildAt(i), what, exact)?.let { return it }
        if (what.startsWith("#")) return if (v.id != View.NO_ID && idName(v) == what.substring(1)) v else null
        val t = label(v) ?: return null
        if (v is WebView) return if (links(v).any { match(it.second, what, exact) }) v else null
        return if (match(t, what, exact)) v else null
    }

    private fun match(t: String, what: String, exact: Boolean) =
        if (exact) t.trim() == what.trim() else t.contains(what.trim(), ignoreCase = true)

    private fun click(view: View) {
        var v: View? = view
        while (v != null) {
            val p = v.parent
            if (v.hasOnClickListeners() || v is CompoundButton) { v.performClick(); return }
            if (p is AdapterView<*>) {
                val pos = p.getPositionForView(v)
                p.performItemClick(v, pos, p.getItemIdAtPosition(pos)); return
            }
            if (p is RecyclerView) {
                val x = v.left + v.width / 2f; val y = v.top + v.height / 2f
                val t = android.os.SystemClock.uptimeMillis()
                for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) p.dispatchTouchEvent(MotionEvent.obtain(t, t, a, x, y, 0))
                return
            }
            v = p as? View
        }
        view.performClick()
    }

    private fun links(w: WebView): List<Pair<String, String>> {
        val html = shadowOf(w).lastLoadDataWithBaseURL?.data ?: shadowOf(w).lastLoadData?.data ?: return emptyList()
        return Regex("(?is)<a[^>]*href=[\"']([^\"']*)[\"'][^>]*>(.*?)</a>").findAll(html)
            .map { it.groupValues[1] to Html.fromHtml(it.groupValues[2], 0).toString().trim() }.toList()
    }

    private fun tapLink(w: WebView, what: String) {
        val url = links(w).firstOrNull { match(it.second, what, true) }?.first ?: links(w).first { match(it.second, what, false) }.first
        val client = shadowOf(w).webViewClient
        if (client == null || !client.shouldOverrideUrlLoading(w, url)) w.loadUrl(url)
    }

    private fun back() {
        if (asked != null) return tap("Don't allow")
        val d = dialogs().firstOrNull()
        if (d != null) d.onBackPressed() else activity?.onBackPressed()
    }

    private fun type(text: String) {
        val focused = dialogs().firstNotNullOfOrNull { it.currentFocus } ?: activity?.currentFocus
        val field = focused as? EditText ?: top()?.let { firstField(it) }
        if (field == null) { println("(no field to type into)"); return }
        field.requestFocus()
        field.append(text)
    }

    /** `scroll` (down) or `scroll up`: the first view on top that can move that way, by its own height. */
    private fun scroll(dir: String) {
        val d = if (dir.trim() == "up") -1 else 1
        val v = top()?.let { scrollable(it, d) } ?: return println("(nothing to scroll)")
        when (v) {
            is RecyclerView -> v.scrollBy(0, d * v.height)
            is android.widget.AbsListView -> v.scrollListBy(d * v.height)
            else -> v.scrollBy(0, d * v.height)
        }
    }

    private fun scrollable(v: View, d: Int): View? {
        if (!v.isShown) return null
        if (v.canScrollVertically(d)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) scrollable(v.getChildAt(i), d)?.let { return it }
        return null
    }

    private fun firstField(v: View): EditText? {
        if (!v.isShown) return null
        if (v is EditText) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) firstField(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun shot(file: String) {
        val root = activity!!.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        for (d in dialogs().reversed()) {
            val dv = d.window?.decorView ?: continue
            canvas.drawARGB(120, 0, 0, 0)
            canvas.save()
            canvas.translate((root.width - dv.width) / 2f, (root.height - dv.height) / 2f)
            dv.draw(canvas)
            canvas.restore()
        }
        File(file).absoluteFile.parentFile?.mkdirs()
        File(file).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(window saved to $file)")
    }

    private fun push(arg: String) {
        val p = arg.split("|")
        val data = HashMap<String, String>()
        p.getOrNull(2)?.takeIf { it.isNotBlank() }?.let { data["url"] = it.trim() }
        p.getOrNull(3)?.takeIf { it.isNotBlank() }?.let { data["action"] = it.trim() }
        val svc = Robolectric.buildService(FirebaseMessageSvc::class.java).create().get()
        svc.onMessageReceived(RemoteMessage(RemoteMessage.Notification(p.getOrNull(0)?.trim(), p.getOrNull(1)?.trim(), null, null, null), data))
    }

    // ---- the screen ------------------------------------------------------------------------

    private fun idName(v: View): String = try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" }

    /** What a user reads on a view, or null for views that show no text. */
    private fun label(v: View): String? = when (v) {
        is WebView -> ""
        is EditText -> "[field: ${v.text.ifEmpty { v.hint ?: "" }}]"
        is CompoundButton -> "[${if (v.isChecked) "x" else " "}] ${v.text}"
        is TextView -> v.text?.toString()?.let { t ->
            if (t.isNotBlank() && t.all { it in '\uE000'..'\uF8FF' || it.isWhitespace() }) "[icon #${idName(v)}]" else t }
        else -> null
    }

    private fun texts(v: View, out: MutableList<String>) {
        if (!v.isShown) return
        if (v is WebView) {
            val html = shadowOf(v).lastLoadDataWithBaseURL?.data ?: shadowOf(v).lastLoadData?.data ?: ""
            val body = html.replace(Regex("(?is)<(style|script|head)[^>]*>.*?</\\1>"), "")
            Html.fromHtml(body, 0).toString().lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { out.add("  $it") }
            links(v).forEach { out.add("  [link] ${it.second}") }
            return
        }
        fragmentViews[v]?.let { out.add("  -- ${it.javaClass.simpleName}") }
        label(v)?.trim()?.takeIf { it.isNotEmpty() }?.let { out.add("  " + it.replace(Regex("\\s*\n\\s*"), " / ")) }
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
    }

    private var fragmentViews: Map<View, Any> = emptyMap()

    private fun show() {
        val a = activity
        if (a == null) { println("(no window)"); return }
        fragmentViews = (a as? androidx.fragment.app.FragmentActivity)?.supportFragmentManager?.fragments
            ?.filter { it.view != null }?.associateBy { it.view!! } ?: emptyMap()
        a.window.decorView.let { r ->
            val lines = mutableListOf<String>()
            texts(r, lines)
            val title = a.findViewById<TextView?>(a.resources.getIdentifier("center_nav", "id", a.packageName))
            println("screen: ${a.javaClass.simpleName}" + (title?.takeIf { it.isShown }?.let { "  title: ${it.text}" } ?: ""))
            lines.forEach { println(it) }
        }
        for (d in dialogs().reversed()) {
            val lines = mutableListOf<String>()
            d.window?.decorView?.let { texts(it, lines) }
            println("dialog:")
            lines.forEach { println(it) }
        }
        asked?.let { r ->
            println("dialog (system): Allow ${a.applicationInfo.loadLabel(a.packageManager)} to use " +
                r.requestedPermissions.joinToString { it.substringAfterLast('.') } + "?")
            println("  Allow\n  Don't allow")
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        nm.allNotifications.drop(notes).forEach {
            println("notification: ${it.extras.getCharSequence("android.title")} / ${it.extras.getCharSequence("android.text")}")
        }
        notes = nm.allNotifications.size
        System.out.flush()
    }
}
