/*
 * Holds the list of tutorial pages and turns an index into a new ACTutorialPageFragment. The
 * fragment's arguments carry that page's title, message, image name, index and the page count.
 * ACTutorialFragment uses count for bounds checks and calls getViewPage and getItem when it
 * changes page.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.ACViewPage

open class ACTutorialPageAdapter(
    val host: ACHostActivity,
    var tutorial: List<ACViewPage>
) {

    /**
     * Throws for an index outside 0 until count, as List indexing does.
     */
    fun getViewPage(index: Int): ACViewPage {
        return tutorial[index]
    }

    /**
     * Replaces the whole list; count follows the new list.
     */
    fun setViewPages(viewPages: List<ACViewPage>) {
        tutorial = viewPages
    }

    val count: Int
        get() = tutorial.size

    /**
     * Each call builds a new fragment, so pages are not reused between visits. An out-of-range
     * index is caught below, which leaves only ARG_INDEX set and the page showing its defaults.
     */
    fun getItem(index: Int): Fragment {
        val itemFragment = makePage()
        val arguments = Bundle()
        arguments.putInt(ACTutorialPageFragment.ARG_INDEX, index)
        var pageObj: ACViewPage? = null
        try {
            pageObj = tutorial[index]
            arguments.putInt(ACTutorialPageFragment.ARG_COUNT, tutorial.size)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
        if (pageObj != null) {
            arguments.putString(ACTutorialPageFragment.ARG_TITLE, pageObj.title)
            arguments.putString(ACTutorialPageFragment.ARG_MESSAGE, pageObj.message)
            arguments.putString(ACTutorialPageFragment.ARG_IMAGE, pageObj.image_and)
            arguments.putInt(ACTutorialPageFragment.ARG_COUNT, tutorial.size)
        }
        itemFragment.arguments = arguments
        return itemFragment
    }

    /**
     * Subclasses can return their own page fragment type, and getItem fills its arguments either
     * way.
     */
    protected open fun makePage(): ACTutorialPageFragment {
        return ACTutorialPageFragment()
    }

}
