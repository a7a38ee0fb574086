/*
 * Shows an onboarding tutorial as a sequence of page fragments, with a row of up to ten text
 * indicators and a close button. onCreateView builds the views and asks makeAdapter for the page
 * list. It then shows page 0 through setPage and installs a swipe listener on the overlay that
 * calls setPage with the neighbouring index. setPage swaps the child fragment in page_content and
 * records currPage and pageFragment. The swipe handler reads these to recolour the indicator of
 * the page it left. makeAdapter, openAnalytics and closeAnalytics are open so subclasses can
 * change the page source and tracking.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R
import com.velvetro.acframework.asset.getFileJSONArray
import com.velvetro.acframework.data.ACViewPage

open class ACTutorialFragment : ACBaseFragment() {

    protected var pager: FrameLayout? = null
    protected var content: View? = null
    protected var overlay: View? = null
    protected var pageIndicator1: TextView? = null
    protected var pageIndicator2: TextView? = null
    protected var pageIndicator3: TextView? = null
    protected var pageIndicator4: TextView? = null
    protected var pageIndicator5: TextView? = null
    protected var pageIndicator6: TextView? = null
    protected var pageIndicator7: TextView? = null
    protected var pageIndicator8: TextView? = null
    protected var pageIndicator9: TextView? = null
    protected var pageIndicator10: TextView? = null
    protected var titleView: TextView? = null
    /**
     * Page fragment currently added to page_content; setPage removes it in the same transaction
     * that adds the next one.
     */
    protected var pageFragment: Fragment? = null
    protected var pageCount: Int = 0
    /**
     * X position of the last ACTION_DOWN on the overlay, compared with the ACTION_UP position to
     * detect a swipe.
     */
    protected var xdn: Float = 0F
    protected var adapter: ACTutorialPageAdapter? = null
    /**
     * Index of the page on screen; it is -1 until the first successful setPage, and setPage
     * compares against it to choose the slide direction.
     */
    protected var currPage = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View {
        super.onCreateView(inflater, container, savedState)
        val view = inflater.inflate(R.layout.ac_frag_tutorial, container, false)
        pager = view.findViewById<View>(R.id.pager) as FrameLayout

        content = view.findViewById(R.id.page_content)
        overlay = view.findViewById(R.id.page_overlay)
        pageIndicator1 = view.findViewById(R.id.page_ind_1)
        pageIndicator2 = view.findViewById(R.id.page_ind_2)
        pageIndicator3 = view.findViewById(R.id.page_ind_3)
        pageIndicator4 = view.findViewById(R.id.page_ind_4)
        pageIndicator5 = view.findViewById(R.id.page_ind_5)
        pageIndicator6 = view.findViewById(R.id.page_ind_6)
        pageIndicator7 = view.findViewById(R.id.page_ind_7)
        pageIndicator8 = view.findViewById(R.id.page_ind_8)
        pageIndicator9 = view.findViewById(R.id.page_ind_9)
        pageIndicator10 = view.findViewById(R.id.page_ind_10)

        val closeButton: TextView = view.findViewById(R.id.close)
        // The close button records closeAnalytics first, then leaves through the same path as the
        // back key.
        closeButton.setOnClickListener {
            closeAnalytics()
            acHost?.onBackPressed()
        }
        // The close glyph comes from an icon font, so both the typeface and the icon text are set.
        closeButton.typeface = acHost?.typefaceManager?.getTypefaceSafe("fontawesome")
        closeButton.text = acHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-times-circle")

        adapter = makeAdapter()
        // Without an adapter the fragment returns bare: no page, no swipe handling, no indicators
        // made visible and no openAnalytics call.
        if (adapter == null) return view
        setPage(0)
        // Horizontal swipes on the overlay move to the previous or next page
        overlay?.setOnTouchListener(View.OnTouchListener { v, event ->
            val x = event.getAxisValue(MotionEvent.AXIS_X)
            if (event.action == MotionEvent.ACTION_DOWN) {
                xdn = x
            }
            else if (event.action == MotionEvent.ACTION_UP) {
                val diff = x - xdn
                // Only moves longer than 80 units along AXIS_X count. For example, down at 300 and
                // up at 150 gives diff -150, a left swipe to the next page; a positive diff goes
                // back one page.
                if (diff > 80 || diff < -80) {
                    var changed = false
                    val lastPage = currPage

                    if (diff > 80) {
                        changed = setPage(currPage - 1)
                    }
                    if (diff < -80) {
                        changed = setPage(currPage + 1)
                    }

                    // setPage has already coloured the new page's indicator, so on success only
                    // the indicator of the page just left is reset. At the first or last page
                    // setPage returns false and nothing changes.
                    if (changed) {
                        val tv = getPageIndicatorView(lastPage)
                        val host = acHost
                        if (host != null && tv != null) {
                            tv.setTextColor(host.resources.getColor(R.color.page_indicator))
                        }
                    }

                }
            }
            // Returning true consumes every touch on the overlay, including ones that are not
            // swipes.
            true
        })

        // Makes the first pageCount indicators visible. Past ten pages getPageIndicatorView
        // returns the first indicator again, so at most ten distinct ones appear.
        var i = 0
        while (i < pageCount) {
            val tv: TextView? = getPageIndicatorView(i)
            tv?.visibility = View.VISIBLE
            i++
        }

        openAnalytics()

        return view
    }

    /**
     * Returns null when there is no host or the onboarding array cannot be read. Otherwise it sets
     * pageCount as a side effect, which onCreateView then uses for the indicators.
     */
    protected open fun makeAdapter(): ACTutorialPageAdapter? {
        val host = acHost
        if (host != null) {
            val pages = getFileJSONArray(host,"config", "onboarding.json")
            if (pages != null) {
                // This is the raw array length. Entries that fail to parse are skipped below, and
                // pageCount then becomes the number of pages read.
                pageCount = pages.length()
                val tutorialPages = ArrayList<ACViewPage>(pageCount)
                var i = 0
                val lim = pages.length()
                while (i < lim) {
                    try {
                        val pageObj = pages.getJSONObject(i)
                        tutorialPages.add(ACViewPage(pageObj))
                    }
                    catch (e: Exception) {
                        // A malformed entry is dropped, so later pages move down one index.
                        e.printStackTrace()
                    }
                    i++
                }
                pageCount = tutorialPages.size

                return ACTutorialPageAdapter(host, tutorialPages)
            }
        }
        return null
    }

    /**
     * Returns true only when a transaction was committed; out-of-range positions such as -1 or
     * count return false and change nothing.
     */
    fun setPage(pos: Int): Boolean {
        var result = false
        val adapter = adapter
        if (adapter != null) {
            if (pos >= 0 && pos < adapter.count) {
                val tv = getPageIndicatorView(pos)
                val host = acHost
                if (host != null && tv != null) {
                    tv.setTextColor(host.resources.getColor(R.color.current_page_indicator))
                }
                val pageForIdx = adapter.getViewPage(pos)
                if (pageForIdx != null && acHost != null) {
                    val fragmentManager = acHost?.supportFragmentManager
                    val transaction = fragmentManager?.beginTransaction()
                    // Forward moves slide left. On the first call currPage is -1 and pos is 0, so
                    // neither branch runs and page 0 appears without animation. Going from 1 back
                    // to 0 matches the second branch and slides right.
                    if (currPage < pos && pos != 0) {
                        transaction?.setCustomAnimations(R.animator.frag_slide_left, R.animator.frag_slide_out_left)
                    }
                    else if (currPage >= pos || pos != 0) {
                        transaction?.setCustomAnimations(R.animator.frag_slide_right, R.animator.frag_slide_out_right)
                    }
                    val frag = adapter.getItem(pos)
                    // The old page is removed in the same transaction, so only one page fragment
                    // sits in page_content at a time.
                    pageFragment?.let {
                        transaction?.remove(it)
                    }
                    if (frag != null) {
                        transaction?.add(R.id.page_content, frag)
                        pageFragment = frag
                    }
                    transaction?.commit()
                    // currPage is updated only after commit, so the animation check above compared
                    // against the previous page.
                    currPage = pos
                    result = true
                }
            }
        }

        return result
    }

    protected open fun openAnalytics() {}
    protected open fun closeAnalytics() {}

    /**
     * Maps a 0-based index to one of the ten indicator views; any other index, including -1,
     * yields the first indicator.
     */
    protected fun getPageIndicatorView(idx: Int): TextView? {
        return when (idx) {
            0 -> pageIndicator1
            1 -> pageIndicator2
            2 -> pageIndicator3
            3 -> pageIndicator4
            4 -> pageIndicator5
            5 -> pageIndicator6
            6 -> pageIndicator7
            7 -> pageIndicator8
            8 -> pageIndicator9
            9 -> pageIndicator10
            else -> pageIndicator1
        }
    }

    companion object {
        private const val TAG = "ACTutorialFragment"
    }
}
