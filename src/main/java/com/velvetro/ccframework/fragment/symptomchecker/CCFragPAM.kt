/*
 * Shows parent-advice topics in one ListView that switches among three adapters: a category list,
 * an alphabetical title list with a letter index beside it, and keyword search results.
 * onCreateView takes the title rows and the category index from the host's content provider,
 * builds the adapters and starts in category mode. The two buttons switch between the browse
 * lists, giving the search field focus enters search, and the cancel button leaves it. adapterCurr
 * names the mode on screen and drives click handling and the search messages, while adapterPrev
 * remembers which browse list to return to after search.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.CCAlphaAdapter
import com.velvetro.ccframework.adapter.sc.CCAlphaLetterAdapter
import com.velvetro.ccframework.adapter.sc.CCCategoryAdapter
import com.velvetro.ccframework.adapter.sc.CCKeywordAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import com.velvetro.ccframework.symptomchecker.data.content.SCCategoryIndex

class CCFragPAM : CCBaseFragment() {

    protected var listView: ListView? = null
    protected var alphabet: ListView? = null
    protected var btnCategory: TextView? = null
    protected var btnAlphaList: TextView? = null
    protected var searchEdit: EditText? = null
    protected var btnSearchEditCancel: TextView? = null
    protected var buttonGroup: LinearLayout? = null
    protected var preSearchMessage: TextView? = null

    /**
     * The adapter now set on listView; it is compared by identity (===) with the three adapter
     * fields to decide what a row tap and an empty search mean.
     */
    protected var adapterCurr: BaseAdapter? = null
    /**
     * The browse adapter (category or alphabetical) that navFromSearch returns to; it is only
     * moved to alphaAdapter when leaving the category list, and to catAdapter when leaving the
     * alphabetical list or entering search from it.
     */
    protected var adapterPrev: BaseAdapter? = null

    private var catAdapter: CCCategoryAdapter? = null
    private var searchAdapter: CCKeywordAdapter? = null
    private var alphaAdapter: CCAlphaAdapter? = null
    private var alphaLetterAdapter: CCAlphaLetterAdapter? = null
    /**
     * Analytics label of the current mode; the focus listener reads it as from_mode before
     * navToSearch overwrites it.
     */
    private var currNavMode: String? = null

    /*--------------------*
     * Data Structures
     *--------------------*/
    private var catIndex: SCCategoryIndex? = null
    /**
     * Title rows shared by the alphabetical adapter and the search adapter; if the provider
     * returns null, neither adapter is created.
     */
    private var titles: List<CCRowData>? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {

        super.onCreateView(inflater, container, savedState)

        val v = inflater.inflate(R.layout.ac_frag_pam, container, false)

        // Copying the inherited property into a local lets Kotlin smart-cast it to non-null inside
        // the block; the same pattern recurs in the methods below.
        val ccHost = ccHost

        // With no host, the inflated view is returned bare, with no adapters or listeners.
        if (ccHost != null) {

            // Uses the same onboarding file and preference key that onResume checks.
            ccHost.setRightNavToModOnboarding("pamModuleOnboarding.json", "ModPDontShow")

            firebaseScreenView(ccHost.getString(R.string.analytics_screen_pam_cat_index))

            title = ccHost.getString(R.string.title_parent_advice)

            // Each plain as cast throws if the id is missing or the view has another type; only
            // searchEdit uses as? and may stay null, which all its later uses tolerate with ?.
            listView = v.findViewById<View>(R.id.list) as ListView
            alphabet = v.findViewById<View>(R.id.lst_alpha_lett) as ListView
            btnCategory = v.findViewById<View>(R.id.categories) as TextView
            btnAlphaList = v.findViewById<View>(R.id.frequently) as TextView
            searchEdit = v.findViewById<View>(R.id.edit) as? EditText
            btnSearchEditCancel = v.findViewById<View>(R.id.cancelButton) as TextView
            buttonGroup = v.findViewById<View>(R.id.button_group) as LinearLayout
            preSearchMessage = v.findViewById<View>(R.id.pre_search_msg) as TextView

            titles = ccHost.scContentProvider?.getPAMTitleRows()
            catIndex = ccHost.scContentProvider?.getCategoryIndex()


            listView?.setOnItemClickListener(
                    object : AdapterView.OnItemClickListener {

                        override fun onItemClick(
                                parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                            // Category rows pass their text as the category name; search and
                            // alphabetical rows pass the row id, narrowed from Long to Int, as the
                            // topic key for getPAMTopic.
                            if (adapterCurr === catAdapter) {
                                categorySelected(catAdapter?.getRowData(position)?.text)
                            } else if (adapterCurr === searchAdapter) {
                                // The right nav button is hidden before pushing a detail screen,
                                // as categorySelected also does.
                                ccHost.hideRightNav()
                                val topic = ccHost.scContentProvider?.getPAMTopic(id.toInt())
                                // Firebase
                                firebaseEvent("select_from_search",
                                        "from_module" to ccHost.getString(R.string.analytics_event_value_parent_advice),
                                        "item_title" to topic?.getTitle(),
                                        "item_id" to topic?.getId(),
                                        "query" to searchEdit?.getText().toString(),
                                        "position" to position.toString()
                                )
                                // The action carries the topic title; the detail fragment receives
                                // the topic id as its resource and is pushed onto the navigation
                                // stack.
                                val showViewAction = ACShowViewAction(ccHost)

                                showViewAction.template = "specialtopic"
                                showViewAction.title = topic?.getTitle()

                                val fragDetail = CCFragSpecialTopic()
                                fragDetail.resource = topic?.getId()
                                fragDetail.type = "specialtopic-pam"
                                fragDetail.analyticsScreen = ccHost.getString(R.string.analytics_screen_pam_topic)
                                fragDetail.showViewAction = showViewAction
                                // Firebase
                                firebaseEvent("view_parent_advice", "title" to topic?.getTitle(), "id" to topic?.getId())
                                ccHost.showFragment(fragDetail, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                            } else if (adapterCurr === alphaAdapter) {
                                ccHost.hideRightNav()
                                val topic = ccHost.scContentProvider?.getPAMTopic(id.toInt())
                                val showViewAction = ACShowViewAction(ccHost)

                                showViewAction.template = "specialtopic"
                                showViewAction.title = topic?.getTitle()

                                val fragDetail = CCFragSpecialTopic()
                                fragDetail.resource = topic?.getId()
                                fragDetail.type = "specialtopic-pam"
                                fragDetail.analyticsScreen = ccHost.getString(R.string.analytics_screen_pam_topic)
                                fragDetail.showViewAction = showViewAction
                                // Firebase
                                firebaseEvent("view_parent_advice", "title" to topic?.getTitle(), "id" to topic?.getId())
                                ccHost.showFragment(fragDetail, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                            }
                        }
                    }
            )

            btnCategory?.setOnClickListener { navToCategories() }

            btnAlphaList?.setOnClickListener { navToAlphaList() }

            searchEdit?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                // Empty text (for example from resetSearch) runs no search, so the adapter keeps
                // its last results.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s != null && s.length != 0) {
                        searchAdapter?.searchTopics(s.toString())
                        hidePreSearchMessage()
                    }
                }

                // Runs after onTextChanged for the same edit, so typing a query with no matches
                // first hides the prompt and then shows the no-results text; the mode check stops
                // this while a browse list is shown.
                override fun afterTextChanged(s: Editable) {
                    if (searchAdapter?.count == 0 && adapterCurr === searchAdapter) {
                        showEmptySearchMessage()
                    }
                }
            })

            // Within this class, gaining focus on this field is the only path into navToSearch.
            searchEdit?.setOnFocusChangeListener(SearchFocusChangeListener())

            // This dims the text and drops focus but stays in search mode. Focusing again takes
            // the else branch of SearchFocusChangeListener.
            searchEdit?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                // Returning false leaves the editor action unconsumed.
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    // hide the cursor and dim the search text
                    searchEdit?.setCursorVisible(false)
                    activateSearchText(false)
                    // hide the keyboard
                    hideKeyboard(v)
                    // remove focus from edit text
                    searchEdit?.clearFocus()
                    return false
                }
            })

            // The keyboard is hidden using the cancel button's window token before leaving search.
            btnSearchEditCancel?.setOnClickListener { view ->
                // Firebase
                firebaseEvent("cancel_search",
                        "from_module" to ccHost.getString(R.string.analytics_event_value_parent_advice),
                        "query" to searchEdit?.getText().toString()
                )
                hideKeyboard(view)
                navFromSearch()
            }

            // Local copy for smart-casting the nullable field.
            val titles = titles
            if (titles != null) {
                alphaAdapter = CCAlphaAdapter(ccHost)
                alphaAdapter?.setRowValues(titles)

                searchAdapter = CCKeywordAdapter(inflater, ccHost)
                searchAdapter?.setRows(titles)
            }

            // The letter list gets its adapter once; its click listener is attached in
            // showAlphabet.
            alphaLetterAdapter = CCAlphaLetterAdapter(inflater)
            alphabet?.setAdapter(alphaLetterAdapter)

            catAdapter = CCCategoryAdapter(ccHost)
            catAdapter?.setPAMCatList(catIndex)

            // Both fields start on the category adapter, so navToCategories records nothing in
            // adapterPrev and navFromSearch would fall back to categories.
            adapterCurr = catAdapter
            adapterPrev = catAdapter
            navToCategories()

        }

        return v
    }

    /**
     * Shows the category list, selects its button and hides the letter index if shown.
     */
    internal fun navToCategories() {
        currNavMode = ccHost?.getString(R.string.analytics_event_value_category)
        // adapterPrev is only updated when leaving the alphabetical list; coming back from search
        // it keeps its value.
        if (adapterCurr === alphaAdapter) {
            adapterPrev = adapterCurr
        }
        adapterCurr = catAdapter
        listView?.setAdapter(adapterCurr)
        styleSelect(btnCategory)
        searchEdit?.clearFocus()
        // hide the alphabet
        if (alphabet?.getVisibility() == View.VISIBLE) {
            hideAlphabet()
        }
    }

    /**
     * Shows the alphabetical list with its letter index, selecting the alphabetical button.
     */
    internal fun navToAlphaList() {

        currNavMode = ccHost?.getString(R.string.analytics_event_value_alphabetical)
        // Example: categories, then this call, sets adapterPrev to catAdapter and adapterCurr to
        // alphaAdapter.
        if (adapterCurr === catAdapter) {
            adapterPrev = adapterCurr
        }
        adapterCurr = alphaAdapter
        listView?.setAdapter(adapterCurr)
        styleSelect(btnAlphaList)
        showAlphabet()
        searchEdit?.clearFocus()
    }

    /**
     * Responsible for transitioning the display to the search mode
     */
    private fun navToSearch() {
        // Set after the focus listener has logged the previous mode as from_mode.
        currNavMode = ccHost?.getString(R.string.analytics_event_value_keyword_search)
        // cursor visible in edit text
        searchEdit?.setCursorVisible(true)
        // The hint is cleared while searching; resetSearch restores it.
        searchEdit?.hint = ""
        // add search text color
        activateSearchText(true)
        // clear the previous search results
        searchAdapter?.clear()
        // The focus listener only calls this when not already searching, so adapterPrev becomes
        // the category or alphabetical adapter, never the search one.
        adapterPrev = adapterCurr
        adapterCurr = searchAdapter
        listView?.setAdapter(adapterCurr)
        // show cancel button
        btnSearchEditCancel?.setVisibility(View.VISIBLE)
        // hide buttons
        buttonGroup?.setVisibility(View.GONE)
        // hide the alphabet
        if (alphabet?.getVisibility() == View.VISIBLE) {
            hideAlphabet()
        }
        // Shows the prompt area with empty text until the first keystroke hides it.
        showPreSearchMessage()
    }

    /**
     * Responsible for transitioning the display from search mode back to either
     * the category or alpha list
     */
    internal fun navFromSearch() {
        // display buttons
        buttonGroup?.setVisibility(View.VISIBLE)

        resetSearch()
        // Example: categories, alphabetical, then search leaves adapterPrev as alphaAdapter, so
        // cancelling returns to the alphabetical list; from categories it returns to categories.
        if (adapterPrev === alphaAdapter) {
            navToAlphaList()
        } else {
            navToCategories()
        }
        // resetSearch's setText("") runs the text watcher while adapterCurr is still the search
        // adapter, so a zero count shows the no-results text; hiding the message here, after
        // navigation, removes it again.
        hidePreSearchMessage()
    }

    /**
     * Pushes a topic-list fragment for the given category name; a null name only logs an error.
     */
    internal fun categorySelected(category: String?) {

        if (category != null) {
            val ccHost = ccHost

            if (ccHost != null) {
                val provider = ccHost.scContentProvider
                val rows = provider?.getCategoryTopicList(category)

                val f = CCFragTopicList()
                f.setType(CCFragTopicList.TYPE_PAM_CATEGORY)
                // When the provider gives no rows, topicList keeps the fragment's own default.
                if (rows != null) {
                    f.topicList = rows
                }
                f.title = category
                ccHost.hideRightNav()
                // Firebase
                firebaseEvent("select_parent_advice_category", "title" to category)
                ccHost.showFragment(f, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            }
        } else {
            Log.e("CCFragPAM", "categorySelected($category) : category was null")
        }
    }

    /**
     * Responsible for restoring the search hint and flushing the searchEdit view
     * of any text.
     * It will then turn off the search text (coloring change)
     * and hide the cancel button
     */
    private fun resetSearch() {
        searchEdit?.hint = ccHost?.getString(R.string.search)
        searchEdit?.setText("")
        activateSearchText(false)
        // hide cancel button
        btnSearchEditCancel?.setVisibility(View.GONE)
    }

    /**
     * Hides the soft keyboard
     *
     * @param v view whose window token is used
     */
    internal fun hideKeyboard(v: View) {
        // The cast is a plain one, so this expects ccHost to be present.
        val inputManager = ccHost?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 asks for no special hide behavior.
        inputManager.hideSoftInputFromWindow(v.windowToken, 0)
    }

    private fun showAlphabet() {
        // Widens the list's right margin to 30 dp for the letter column, e.g. 60 px at density
        // 2.0; if the layout params are not margin params, only the visibility changes.
        val lp = listView?.getLayoutParams() as? ViewGroup.MarginLayoutParams
        lp?.rightMargin = (30 * resources.displayMetrics.density).toInt()
        listView?.layoutParams = lp

        alphabet?.setVisibility(View.VISIBLE)

        // Tapping a letter asks alphaAdapter for the first row position of that letter and scrolls
        // there; a null position (no alphaAdapter or no match) leaves the list where it is.
        alphabet?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val pos = alphaAdapter?.positionOf(alphaLetterAdapter?.getItem(position) as? String)
                if (pos != null) {
                    listView?.setSelection(pos)
                }
            }
        })
    }

    private fun hideAlphabet() {
        // Unlike showAlphabet, this cast is plain, so the list's layout params must be
        // MarginLayoutParams; the margin goes back to 0.
        val lp = listView?.getLayoutParams() as ViewGroup.MarginLayoutParams
        lp.rightMargin = (0 * resources.displayMetrics.density).toInt()
        listView?.layoutParams = lp

        alphabet?.setVisibility(View.GONE)
    }

    /**
     * Set color to signify that view is active or not
     *
     * @param active whether the search text is active
     */
    private fun activateSearchText(active: Boolean) {
        val ccHost = ccHost
        if (ccHost != null) {
            if (active) {
                // Active text uses the primary color and selected state, inactive text the
                // secondary color; nothing changes without a host.
                searchEdit?.setTextColor(ccHost.getResources().getColor(R.color.primaryText))
                searchEdit?.setSelected(true)
            } else {
                searchEdit?.setTextColor(ccHost.getResources().getColor(R.color.secondaryText))
                searchEdit?.setSelected(false)
            }
        }
    }

    /**
     * Marks the given button selected with the contrast color and the other with the background
     * color; any other view changes nothing.
     */
    private fun styleSelect(tv: TextView?) {
        val ccHost = ccHost

        if (ccHost != null) {
            if (tv === btnCategory) {
                btnCategory?.isSelected = true
                btnAlphaList?.setSelected(false)
                btnCategory?.setTextColor(ccHost.getResources().getColor(R.color.segmented_control_primary_contrast))
                btnAlphaList?.setTextColor(ccHost.getResources().getColor(R.color.segmented_control_primary_background))
            } else if (tv === btnAlphaList) {
                btnAlphaList?.isSelected = true
                btnCategory?.setSelected(false)
                btnAlphaList?.setTextColor(ccHost.getResources().getColor(R.color.segmented_control_primary_contrast))
                btnCategory?.setTextColor(ccHost.getResources().getColor(R.color.segmented_control_primary_background))
            }
        }

    }

    private fun showPreSearchMessage() {
        preSearchMessage?.setVisibility(View.VISIBLE)
        preSearchMessage?.text = ""
    }

    private fun hidePreSearchMessage() {
        preSearchMessage?.setVisibility(View.GONE)
    }

    // This replaces the prompt's text. showPreSearchMessage restores the prompt's own, empty,
    // text.
    private fun showEmptySearchMessage() {
        preSearchMessage?.setVisibility(View.VISIBLE)
        preSearchMessage?.text = ccHost?.getString(R.string.msg_no_results)
    }

    /**
     * Gaining focus outside search logs the mode change and enters search; gaining it while still
     * in search only undoes the dimming done by the editor action; losing focus does nothing.
     */
    private inner class SearchFocusChangeListener : View.OnFocusChangeListener {
        override fun onFocusChange(view: View, hasFocus: Boolean) {
            when (view.id) {
                R.id.edit -> if (hasFocus) {
                    if (adapterCurr !== searchAdapter) {
                        // Firebase
                        val activity = ccHost
                        firebaseEvent("change_browser_mode",
                                "from_module" to activity?.getString(R.string.analytics_event_value_parent_advice),
                                "from_mode" to currNavMode,
                                "to_mode" to activity?.getString(R.string.analytics_event_value_keyword_search)
                        )
                        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_pam_search))
                        navToSearch()
                    } else {
                        searchEdit?.setCursorVisible(true)
                        searchEdit?.hint = ""
                        activateSearchText(true)
                    }
                }
            }
        }
    }

    /**
     * if the user has not been onboarded for parent advice yet,
     * the onboarding is shown before they continue
     */

    override fun onResume() {
        // Runs before super.onResume, on every resume, so the overlay reappears each time the
        // preference is still true.
        val activity = ccHost

        if (activity != null) {
            // A missing key reads as true, so the overlay is presented on first use; the
            // onboarding fragment gets the same preference key read here.
            val parentAdvOnboarding = activity.getSharedPreferences(
                    ACHostActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE
            )
                    ?.getBoolean(
                            "ModPDontShow", true
                    )
            if (parentAdvOnboarding == true) {
                val f = CCFragModularOnboarding()
                f.setData("pamModuleOnboarding.json", activity)
                f.setPrefsKey("ModPDontShow")
                // Presented as an overlay rather than pushed.
                activity.showFragment(f, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY))
            }
        }
        super.onResume()
    }

    companion object {
        private const val TAG = "CCFragPAM"

        const val VIEW_NAME = "CCParentAdvice"
    }
}
