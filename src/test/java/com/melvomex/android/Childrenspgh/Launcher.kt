package com.melvomex.android.Childrenspgh

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.text.Html
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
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
 * -Dsteps, one a line: `tap <visible text or #id>` (a field takes the focus; `#id n`: the n-th view with that id), `tap link <text>` (a link on
 * a page), `hold <visible text>` (a long press), `back`, `type <text>` (into the focused field),
 * `scroll [up|left|right]`, `wait <ms>`, `shot <file.png>`, `push title|body|url|action`,
 * `open title|body|url|action` (a tapped notification opens the app with these extras); the system's
 * permission dialog takes `tap Allow` or `tap Don't allow`, and the phone's contacts app, opened by the
 * app's contacts picker, takes `pick <name>|<number>` (or `back`). -Dlog adds the app's log. After
 * each step it prints the screen and any intent handed to another app.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {
    private val app get() = RuntimeEnvironment.getApplication()
    /** The app's activities, the front one last, as in the phone's task. */
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val activity get() = stack.lastOrNull()?.get()
    private lateinit var contacts: Contacts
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
        // the phone's contacts, which its contacts app hands to a picker (`pick`)
        contacts = Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        try {
            start(launchIntent())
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
                    "open" -> open(arg)
                    "hold" -> hold(arg)
                    "pick" -> pick(arg)
                    else -> println("(unknown step: $line)")
                }
                settle()
                if (activity == null) println("(the app is closed)") else show()
            }
        } finally {
            System.setErr(err)
            StubServer.stop()
        }
    }

    // ---- running ---------------------------------------------------------------------------

    private fun launchIntent() = Intent(app, LaunchActivity::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /** One of our activities comes to the front; the one it covers stops. */
    private fun start(intent: Intent) {
        stack.lastOrNull()?.pause()?.stop()
        stack.add(Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup())
        settle()
    }

    /** Finished activities go; the one that comes back to the front restarts. */
    private fun closeFinished() {
        val front = stack.lastOrNull()
        for (c in stack.filter { it.get().isFinishing }) { if (c === front) c.pause().stop(); c.destroy(); stack.remove(c) }
        if (front != null && stack.lastOrNull() !== front) stack.lastOrNull()?.restart()?.resume()
    }

    /** Lets background work post its results, and runs the main thread's due tasks. */
    private fun settle() {
        repeat(5) {
            Thread.sleep(20)
            idle(100)
        }
        followIntents()
    }

    private fun pause(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            idle(50)
            followIntents()
        }
    }

    /** Our own activities are started; an intent for another app is printed (a contacts picker waits for `pick`). */
    private fun followIntents() {
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: activity?.let { shadowOf(it).nextStartedActivity } ?: return closeFinished()
            if (i.component?.packageName == app.packageName && i.component?.className?.startsWith(javaClass.`package`!!.name) == true) {
                println("(app starts ${i.component!!.shortClassName})")
                start(i)
            } else if (i.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
                asked = activity?.let { shadowOf(it).lastRequestedPermission }
                askedBy = i
            } else {
                println("intent to another app: ${describe(i)}")
                (i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.let { println("  chooser for: ${describe(it)}") }
                if (i.action == Intent.ACTION_PICK && i.data == ContactsContract.Contacts.CONTENT_URI) picking = i
            }
        }
    }

    private fun describe(i: Intent): String {
        val extras = i.extras?.let { b -> b.keySet().joinToString(", ", " extras={", "}") { "$it=${b.get(it)}" } } ?: ""
        return "action=${i.action} data=${i.data ?: ""}${i.type?.let { " type=$it" } ?: ""}" +
                "${i.component?.let { " component=${it.flattenToShortString()}" } ?: ""}$extras"
    }

    // ---- steps -----------------------------------------------------------------------------

    /** The shown dialogs of the front activity, the topmost first. */
    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing && owner(it.context).let { o -> o !is Activity || o === activity } }.reversed()

    private fun owner(c: Context): Context = if (c is ContextWrapper && c !is Activity) owner(c.baseContext) else c

    /** The window a user can touch: the topmost dialog, else the activity's. */
    private fun top(): View? = dialogs().firstOrNull()?.window?.decorView ?: activity?.window?.decorView

    /** The system's permission dialog, until it is answered by `tap Allow` or `tap Don't allow`. */
    private var asked: org.robolectric.shadows.ShadowActivity.PermissionsRequest? = null
    private var askedBy: Intent? = null
    /** The phone's contacts app, opened by the app's contacts picker, until `pick` or `back` answers it. */
    private var picking: Intent? = null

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
        if (picking != null) { println("(the contacts app is open: pick <name>|<number> or back)"); return }
        if (what.startsWith("link ")) {
            val t = what.substringAfter(' ').trim()
            val w = top()?.let { shown(it) }?.filterIsInstance<WebView>()?.firstOrNull { links(it).any { l -> match(l.second, t, false) } }
            return if (w == null) println("(no link: \"$t\")") else tapLink(w, t)
        }
        val v = locate(what) ?: return println("(nothing to tap: \"$what\")")
        if (v is WebView) tapLink(v, what) else click(v)
    }

    /** The view on top showing `what`: an exact match first, else one that contains it; `#id n`: the n-th shown view with that id. */
    private fun locate(what: String): View? = top()?.let { r ->
        Regex("#(\\S+) (\\d+)").matchEntire(what)?.let { m -> return shown(r).filter { idName(it) == m.groupValues[1] }.getOrNull(m.groupValues[2].toInt() - 1) }
        find(r, what, true) ?: find(r, what, false) }

    private fun shown(v: View): List<View> = if (!v.isShown) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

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
        if (view is EditText) { view.requestFocus(); view.performClick(); return }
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
                val t = SystemClock.uptimeMillis()
                for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) touch(p, a, x, y, t)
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
        picking?.let { picking = null; return shadowOf(activity!!).receiveResult(it, Activity.RESULT_CANCELED, null) }
        val d = dialogs().firstOrNull()
        if (d != null) d.onBackPressed() else activity?.onBackPressed()
    }

    private fun type(text: String) {
        val focused = dialogs().firstNotNullOfOrNull { it.currentFocus } ?: activity?.currentFocus
        val field = focused as? EditText ?: top()?.let { r -> shown(r).firstOrNull { it is EditText } as EditText? }
        if (field == null) { println("(no field to type into)"); return }
        field.requestFocus()
        field.append(text)
    }

    /** `scroll` (down) or `scroll up`: the first view on top that can move that way, by its own height;
     *  `scroll left` / `scroll right`: a finger swipes across the window's middle, to the page before / after. */
    private fun scroll(dir: String) {
        if (dir.trim() == "left" || dir.trim() == "right") {
            val root = top() ?: return
            val (x0, x1) = if (dir.trim() == "right") 0.8f to 0.2f else 0.2f to 0.8f
            val y = root.height / 2f; val t = SystemClock.uptimeMillis()
            touch(root, MotionEvent.ACTION_DOWN, x0 * root.width, y, t)
            for (k in 1..10) { idle(10); touch(root, MotionEvent.ACTION_MOVE, (x0 + (x1 - x0) * k / 10) * root.width, y, t) }
            return touch(root, MotionEvent.ACTION_UP, x1 * root.width, y, t)
        }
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

    /** `hold <text>`: a finger stays on the view's middle past the long-press time. */
    private fun hold(what: String) {
        val root = top() ?: return
        val v = locate(what) ?: return println("(nothing to hold: \"$what\")")
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val x = at[0] + v.width / 2f; val y = at[1] + v.height / 2f; val t = SystemClock.uptimeMillis()
        touch(root, MotionEvent.ACTION_DOWN, x, y, t)
        idle(ViewConfiguration.getLongPressTimeout() * 2L)
        touch(root, MotionEvent.ACTION_UP, x, y, t)
    }

    private fun touch(root: View, action: Int, x: Float, y: Float, down: Long) {
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun shot(file: String) {
        val root = (activity ?: return println("(no window)")).window.decorView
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

    /** A tapped notification: the system starts the app's launch activity with the message's extras, over what is
     *  open (NEW_TASK | CLEAR_TOP, both activities of the standard launch mode), then the splash passes. */
    private fun open(arg: String) {
        val i = launchIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        arg.split("|").map { it.trim() }.zip(listOf("title", "message", "url", "action")).filter { it.first.isNotEmpty() }
            .forEach { (v, k) -> i.putExtra(k, v) }
        start(i)
        pause(2000)
    }

    /** `pick <name>|<number>`: the contacts app hands back this contact, kept in the phone's contacts. */
    private fun pick(arg: String) {
        val i = picking ?: return println("(no contacts picker is open)")
        val c = arg.split("|").let { it[0].trim() to it.getOrElse(1) { "" }.trim() }
        val id = contacts.people.indexOf(c).takeIf { it >= 0 } ?: contacts.people.size.also { contacts.people.add(c) }
        picking = null
        shadowOf(activity!!).receiveResult(i, Activity.RESULT_OK, Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id + 1L)))
    }

    /** The phone's contacts provider, with the contacts picked in this run: contacts by id, and their numbers. */
    class Contacts : ContentProvider() {
        val people = mutableListOf<Pair<String, String>>()
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val phones = uri.pathSegments.firstOrNull() == "data"
            val id = if (phones) args?.firstOrNull() else uri.pathSegments.getOrNull(1)
            val c = MatrixCursor(if (phones) arrayOf(Phone._ID, Phone.CONTACT_ID, Phone.NUMBER)
                else arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER))
            people.forEachIndexed { k, (name, number) ->
                val n = "${k + 1}"
                if ((id == null || id == n) && (!phones || number.isNotEmpty()))
                    c.addRow(if (phones) arrayOf(n, n, number) else arrayOf(n, name, if (number.isEmpty()) "0" else "1"))
            }
            return c
        }
        override fun getType(uri: Uri): String? = null
        /** A write, as Add to Contacts makes (a location, a contact card): a raw contact is a new contact, its rows give name and number. */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            if (uri.pathSegments.firstOrNull() == "raw_contacts") people.add("" to "")
            else values?.getAsInteger(ContactsContract.Data.RAW_CONTACT_ID)?.let { k ->
                val (name, number) = people[k - 1]
                people[k - 1] = when (values.getAsString(ContactsContract.Data.MIMETYPE)) {
                    StructuredName.CONTENT_ITEM_TYPE -> values.getAsString(StructuredName.DISPLAY_NAME) to number
                    Phone.CONTENT_ITEM_TYPE -> name to number.ifEmpty { values.getAsString(Phone.NUMBER) }
                    else -> name to number
                }
            }
            return ContentUris.withAppendedId(uri, people.size.toLong())
        }
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    // ---- the screen ------------------------------------------------------------------------

    private fun idName(v: View): String = try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" }

    /** What a user reads on a view, or null for views that show no text. */
    private fun label(v: View): String? = when (v) {
        is WebView -> ""
        is EditText -> "[field: ${v.text.ifEmpty { v.hint ?: "" }}]" + (v.error?.let { " error: $it" } ?: "")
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
        if (picking != null) return println("screen: the phone's contacts app (pick <name>|<number>, or back)")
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
