/*
 * Runs the core framework layer on a bare host activity under Robolectric. It covers actions built
 * from JSON or acaction links into their typed subclasses, a nav definition saved to a file and
 * read back, and date, colour and custom URI parsing. It also covers the notification list kept in
 * a file with its 200-entry cap, and the order in which assets are looked up across private
 * storage, bundled assets and language folders. Persistence is checked by writing with one
 * activity instance and reading back with a freshly started one.
 */
package com.velvetro.acframework

import android.widget.ImageView
import com.velvetro.acframework.asset.NOLANG
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.asset.getFileString
import com.velvetro.acframework.asset.putFileJSON
import com.velvetro.acframework.asset.putFileString
import com.velvetro.acframework.asset.setDrawable
import com.velvetro.acframework.data.ACActionLayoutIcon
import com.velvetro.acframework.data.ACApplicationDef
import com.velvetro.acframework.data.ACCustomURI
import com.velvetro.acframework.data.ACNav
import com.velvetro.acframework.data.ACNotificaitonList
import com.velvetro.acframework.data.ACNotification
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.data.action.ACSendEmailAction
import com.velvetro.acframework.data.action.ACShareApplicationAction
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.data.formatISODate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ACFrameworkTest {

    /** The framework's host as it is, with nothing of the content layers. */
    class Host : ACHostActivity()

    /**
     * setup() drives the activity through its start-up lifecycle, so get() yields a running
     * activity; the notification test keeps the controller itself so it can pause, stop and
     * destroy that instance later.
     */
    private fun start() = Robolectric.buildActivity(Host::class.java).setup()

    @Test
    fun actionFromJsonOrAcactionLinkBecomesItsSubclassWithItsFields() {
        val host = start().get()
        fun json(s: String) = ACAction(host).apply { fromJSON(JSONObject(s)) }.subclassAction
        fun link(s: String) = ACAction(host).apply { fromURLString(s) }.subclassAction

        val show = json("""{"type":"showView","view":"ACMustache","template":"disclaimer","mode":"present","title":"Disclaimer"}""") as ACShowViewAction
        assertEquals(listOf("ACMustache", "disclaimer", "present", "Disclaimer"), listOf(show.view, show.template, show.mode, show.title))
        /**
         * A share method nests a layout and an action, and getAction(host) yields that inner
         * action as its own subclass, here ACOpenURLAction with the URL unchanged.
         */
        val share = json("""{"type":"shareApplication","shareMethods":[{"layout":{"title":"Text"},"action":{"type":"openURL","url":"https://localhost/app"}}]}""") as ACShareApplicationAction
        assertEquals("Text", share.getMethods()!![0].layout?.title)
        assertEquals("https://localhost/app", (share.getMethods()!![0].getAction(host) as ACOpenURLAction).url)

        assertEquals("4125551234", (link("acaction://dial?phone=4125551234") as ACDialAction).phone)
        /**
         * Each query parameter fills the field of the same name, and the '@' in the address comes
         * through as written.
         */
        val mail = link("acaction://sendEmail?toRecipients=help@localhost&subject=Hello") as ACSendEmailAction
        assertEquals(listOf("help@localhost", "Hello"), listOf(mail.toRecipients, mail.subject))
        /**
         * A link with no query string still resolves to the subclass named by its host part.
         */
        assertTrue(link("acaction://dial") is ACDialAction)
    }

    @Test
    fun navSavedAndLoadedKeepsItsFieldsCellsAndFooterCells() {
        val host = start().get()
        // save writes nav.json through the host, and a new ACNav loads it and serialises it again,
        // so a field lost in either direction fails the single comparison below.
        ACNav(host).apply { fromJSON(JSONObject("""{"logo":"logo.png","cells":[{"id":"a"}],"footerCells":[{"id":"b"}]}""")) }.save(host, "nav.json")
        val back = ACNav(host).apply { load(host, "nav.json") }.toJSON()
        assertEquals(listOf("logo.png", "a", "b"), listOf(back.getString("logo"), back.getJSONArray("cells").getJSONObject(0).getString("id"),
            back.getJSONArray("footerCells").getJSONObject(0).getString("id")))
    }

    @Test
    fun isoDatesColoursAndCustomUrisReadAsWritten() {
        // 30 * 60 * 1000 = 1,800,000 ms past the epoch, expected as "1970-01-01 00:30:00.000": a
        // space between date and time and three millisecond digits.
        assertEquals("1970-01-01 00:30:00.000", formatISODate(Date(30 * 60 * 1000L)))
        // Worked cases of htmlColor: "0xff" drops its prefix and is padded to "#0000ff",
        // "#7fff0000" keeps its alpha byte, and "ffff0000" only gains the leading '#'.
        assertEquals(listOf("#0000ff", "#7fff0000", "#ffff0000"), listOf("0xff", "#7fff0000", "ffff0000").map { ACActionLayoutIcon().apply { color = it }.htmlColor })
        // The action is the text between the scheme's colon and the '?', here "applink".
        assertEquals("applink", ACCustomURI("velvetro:applink?googleplayid=com.example/app").action)
    }

    @Test
    fun addedNotificationIsSavedToNotificationsJsonAndReadBackWithItsViewedCount() {
        val first = start()
        // Dates order the list newest first, so the entry with date 2000 is read back at index 0.
        first.get().notificationList.add(ACNotification("Flu shots", "Clinics open Saturday", null).apply { date = 1000 })
        first.get().notificationList.add(ACNotification("Holiday hours", "Closed Monday", null).apply { date = 2000 })
        // The file already exists right after add, before any lifecycle callback, so each add
        // saves the list.
        assertTrue(File(first.get().filesDir, ACNotificaitonList.NOTIFICATION_LIST_FILE_NAME).exists())
        // The first activity is destroyed, so the second can only see the entries through the
        // file.
        first.pause().stop().destroy()

        val second = start().get().notificationList
        assertEquals(2, second.size)
        // Both entries read back from the file still count as unviewed.
        assertEquals(2, second.getUnviewedSize())
        assertEquals("Holiday hours", second.get(0).title)
        // setAllViewed is persisted too: a third instance still reads 2 entries but 0 unviewed.
        second.setAllViewed()
        val third = start().get().notificationList
        assertEquals(listOf(2, 0), listOf(third.size, third.getUnviewedSize()))

        // past 200 the oldest goes
        val capped = ACNotificaitonList()
        // 201 entries dated 1 to 201; after the last add 200 remain, newest "n201" first and "n2"
        // last, so "n1", the lowest date, was dropped.
        for (i in 1..201) capped.add(ACNotification("n$i", "m", null).apply { date = i.toLong() })
        assertEquals(listOf(200, "n201", "n2"), listOf(capped.size, capped.get(0).title, capped.get(199).title))
    }

    @Test
    fun assetLookupTakesPrivateStorageFirstAndTheLanguageFolderBeforeNone() {
        val ctx = RuntimeEnvironment.getApplication()
        // With nothing yet in private storage, the bundled config/application.json answers.
        assertEquals("tabs", getFileJSON(ctx, "config/application.json")!!.getString("navigationStyle"))
        // A name with no matching drawable makes setDrawable return false.
        assertFalse(setDrawable(ctx, "12345", ImageView(ctx)))
        // A new ACApplicationDef per call, so the second read reflects the file rather than an
        // earlier object.
        fun appDef() = ACApplicationDef().apply { load(ctx) }
        assertEquals("tabs", appDef().navigationStyle)
        // A private copy at the same path shadows the bundled file from then on.
        putFileJSON(ctx, "config", "application.json", JSONObject().put("navigationStyle", "drawer"))
        assertEquals("drawer", appDef().navigationStyle)

        // a bundled en-US file wins over a private one without language; without language the private one is read
        putFileJSON(ctx, "cc", "ver.json", JSONObject().put("lang", "none"))
        // When a language is asked for, a bundled file in that language's folder ranks above a
        // private file that has no language.
        assertEquals("en-US", getFileJSON(ctx, "cc", "ver.json", "en-US")!!.getString("lang"))
        // NOLANG skips language folders, so the private language-less copy is read.
        assertEquals("none", getFileJSON(ctx, "cc", "ver.json", NOLANG)!!.getString("lang"))

        // The call with a language writes into that language's folder, and the one without writes
        // the plain file beside it.
        putFileString(ctx, "notes", "a.txt", "en-US", "english")
        putFileString(ctx, "notes", "a.txt", "plain")
        assertEquals("english", getFileString(ctx, "notes", "a.txt", "en-US"))
        // "fr" has no folder of its own, so lookup falls back to the language-less file.
        assertEquals("plain", getFileString(ctx, "notes", "a.txt", "fr"))
    }
}
