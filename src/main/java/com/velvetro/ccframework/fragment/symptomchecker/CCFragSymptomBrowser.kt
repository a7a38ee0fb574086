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
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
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
import com.velvetro.ccframework.symptomchecker.SCContentProvider
import com.velvetro.ccframework.symptomchecker.data.content.SCCategory
import com.velvetro.ccframework.symptomchecker.data.content.SCCategoryIndex
import com.velvetro.ccframework.symptomchecker.data.content.SCHomunculus
import com.velvetro.ccframework.symptomchecker.data.content.SCTitle
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCETopicStub

import java.net.URLDecoder

class CCFragSymptomBrowser : CCBaseFragment() {

    /**
     * Back-stack entries for this fragment are tagged with the companion TAG.
     */
    override var backstackTag: String = TAG

    /**
     * The one list shared by all modes; its adapter is swapped among catAdapter, alphaAdapter and
     * searchAdapter by the nav methods.
     */
    protected var listView: ListView? = null

    protected var homunculus: WebView? = null
    protected var btnBodyAreas: TextView? = null
    protected var btnAlphaList: TextView? = null
    /**
     * Switches between the figure and the body-area list inside body-area mode; its text is a
     * FontAwesome glyph, not a word.
     */
    protected var btnBodyAreaUIToggle: TextView? = null

    protected var searchEdit: EditText? = null
    protected var btnSearchEditCancel: TextView? = null

    /**
     * Holds the body-area and alphabetical buttons; it is hidden while searching and shown again
     * by navFromSearch.
     */
    protected var buttonGroup: LinearLayout? = null

    protected var contentFrame: RelativeLayout? = null
    /**
     * Shared slot for both the search prompt and the no-results message, shown in place of
     * results.
     */
    protected var preSearchMessage: TextView? = null
    /**
     * Letter index column, made visible only by showAlphabet in alphabetical mode.
     */
    protected var alphabet: ListView? = null

    /**
     * Remembers figure versus list for body-area mode; navToBodyArea reads it, so the choice
     * survives a trip to the alphabetical list or search.
     */
    private var leftNavPosition = POS_LEFT_HOMUNCULUS

    private var catIndex: SCCategoryIndex? = null
    /**
     * Built once per fragment instance, because the null check in onCreateView skips rebuilding
     * when the view is recreated; onResume loads it into the WebView.
     */
    private var homuncData: String? = null
    /**
     * Rows for the alphabetical and search adapters; when null, both adapters stay null.
     */
    private var titles: List<CCRowData>? = null

    private var alphaAdapter: CCAlphaAdapter? = null
    private var catAdapter: CCCategoryAdapter? = null
    private var searchAdapter: CCKeywordAdapter? = null
    private var alphaLetterAdapter: CCAlphaLetterAdapter? = null

    /**
     * adapterCurr is whatever the ListView currently shows; the row click handler reads items from
     * it, so the nav methods set it and listView.adapter together.
     */
    protected var adapterCurr: BaseAdapter? = null
    /**
     * Mode to return to after search; navFromSearch only checks whether it is alphaAdapter and
     * otherwise goes to body areas.
     */
    protected var adapterPrev: BaseAdapter? = null

    private var encounter: SCEEncounter? = null

    /**
     * Analytics label of the visible mode, sent as from_mode or from_screen in later events.
     */
    private var currNavMode: String? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val rootView = inflater.inflate(R.layout.ac_frag_symptom_browser, container, false)

        // Local copy of ccHost; when it is null nothing is wired, only the error below is logged,
        // and the bare inflated view is returned.
        val ccHost = ccHost
        ccHost?.let {
            ccHost.setRightNavToSymptomSummary()
            title = ccHost.getString(R.string.title_symptom_checker) ?: ""

            // --------
            // widgets
            // --------
            listView = rootView.findViewById<View>(R.id.list) as ListView
            alphabet = rootView.findViewById<View>(R.id.lst_alpha_lett) as ListView
            btnBodyAreas = rootView.findViewById<View>(R.id.categories) as TextView
            btnAlphaList = rootView.findViewById<View>(R.id.frequently) as TextView
            btnBodyAreaUIToggle = rootView.findViewById<View>(R.id.ba_ui_toggle) as TextView
            searchEdit = rootView.findViewById<View>(R.id.edit) as EditText
            btnSearchEditCancel = rootView.findViewById<View>(R.id.cancelButton) as TextView
            buttonGroup = rootView.findViewById<View>(R.id.button_group) as LinearLayout
            contentFrame = rootView.findViewById<View>(R.id.content_frame) as RelativeLayout
            preSearchMessage = rootView.findViewById<View>(R.id.pre_search_msg) as TextView


            // The FontAwesome typeface must be on the button for the glyph text set next to render
            // as an icon.
            btnBodyAreaUIToggle?.let { btn ->
                btn.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            }
            btnBodyAreaUIToggle?.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th-list")

            // --------
            // homunculus
            // --------
            homunculus = rootView.findViewById<View>(R.id.homunculus) as WebView
            // JavaScript is enabled for the figure page; its navigations are routed to
            // HomunculusWebViewClient.
            homunculus?.let { webView ->
                webView.settings?.javaScriptEnabled = true
            }
            homunculus?.webViewClient = HomunculusWebViewClient()

            val htmlTemplate = SCHomunculus(ccHost.deviceAspectRatio, ccHost)
            encounter = ccHost.encounter
            // Marks the encounter as being on its first step while this browser is shown.
            encounter?.stepCurrentlyOn = 1
            // set homunculus source based on age group && gender
            if (homuncData == null) {
                homuncData = if (encounter?.ageGroup == SCEEncounter.AgeGroup.CHILD) {
                    ccHost.scContentProvider?.getBodyAreaIndex(true) // pre-loads the child index map when appropriate
                    htmlTemplate.stringReplace(ccHost.scContentProvider?.getHomunculus("child"))
                } else {
                    if (encounter?.gender == SCEHealthProfile.GenderType.ANY) {
                        htmlTemplate.stringReplace(ccHost.scContentProvider?.getHomunculus("adult"))
                    } else {
                        if (encounter?.gender == SCEHealthProfile.GenderType.MALE) {
                            htmlTemplate.stringReplace(ccHost.scContentProvider?.getHomunculus("male"))
                        } else {
                            htmlTemplate.stringReplace(ccHost.scContentProvider?.getHomunculus("female"))
                        }
                    }
                }
            }
            // --------
            // data providers
            // --------
            titles = if (encounter?.ageGroup == SCEEncounter.AgeGroup.CHILD) {
                ccHost.scContentProvider?.getPedTitles()
            } else {
                ccHost.scContentProvider?.getAdultTitles()
            }

            catIndex = ccHost.scContentProvider?.getBodyAreaIndex(encounter?.ageGroup == SCEEncounter.AgeGroup.CHILD)

            // --------
            // event handlers
            // --------
            listView?.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                val row = (adapterCurr?.getItem(position) as? CCRowData)?.getObject()
                if (row is SCTitle) {
                    topicSelected(row)
                } else if (row is SCCategory) {
                    bodyAreaSelected(row.id)
                }
            }
            btnBodyAreas?.setOnClickListener {
                navToBodyArea()
            }
            btnAlphaList?.setOnClickListener {
                navToAlphaList()
            }
            btnBodyAreaUIToggle?.setOnClickListener {
                toggleLeftNavPosition()
            }

            // --------
            // data adapters
            // --------
            titles?.let { rows ->
                alphaAdapter = CCAlphaAdapter(ccHost)
                alphaAdapter?.setRowValues(rows)

                searchAdapter = CCKeywordAdapter(inflater, ccHost).apply {
                    setRows(rows)
                }
            }
            alphaLetterAdapter = CCAlphaLetterAdapter(inflater)
            alphabet?.adapter = alphaLetterAdapter

            // The body-area adapter is built even when catIndex is null; what it shows then
            // depends on CCCategoryAdapter.
            catAdapter = CCCategoryAdapter(ccHost).apply {
                setBodyAreaList(catIndex)
            }

            // --------
            // search nav code
            // --------
            searchEdit?.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s != null && s.isNotEmpty()) {
                        searchAdapter?.searchTopics(s.toString())
                        hideSearchMessage()
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                // The adapterCurr check keeps the no-results message from appearing when the text
                // changes outside search mode.
                override fun afterTextChanged(s: Editable) {
                    // no match found, we show a message in place of list
                    if (searchAdapter?.getCount() == 0 && adapterCurr === searchAdapter) {
                        showEmptySearchMessage()
                    }
                }
            })
            searchEdit?.onFocusChangeListener = SearchFocusChangeListener()
            // Pressing the keyboard action dims the text and drops focus but keeps search mode;
            // returning false lets the default action handling continue.
            searchEdit?.setOnEditorActionListener(
                    object : TextView.OnEditorActionListener {
                        // Clearing focus here means the next tap re-enters through
                        // SearchFocusChangeListener; the search adapter is still current, so the
                        // query and results are kept.
                        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                            searchEdit?.isCursorVisible = false
                            activateSearchText(false)
                            hideKeyboard(v)
                            searchEdit?.clearFocus()
                            return false
                        }
                    })
            // The query is logged before navFromSearch clears the field through resetSearch.
            btnSearchEditCancel?.setOnClickListener {
                this@CCFragSymptomBrowser.firebaseEvent("cancel_search", Pair("from_module", ccHost.getString(R.string.analytics_event_value_symptoms)), Pair("query", searchEdit?.text.toString()))
                hideKeyboard(it)
                navFromSearch()
            }

            // ---
            adapterCurr = catAdapter
            adapterPrev = adapterCurr

            // --------
            // prime the view
            // --------
            navToBodyArea()
        }
        if (ccHost == null) Log.e(TAG, "onCreateView() : ccHost was null!")
        return rootView
    }

    /**
     * When arriving from the alphabetical list, adapterPrev records alphaAdapter. When arriving
     * from search, adapterCurr is searchAdapter and adapterPrev is left unchanged. In list
     * position showList is not called, because the list is already visible on every path that
     * leads here.
     */
    private fun navToBodyArea() {
        if (adapterCurr === alphaAdapter) adapterPrev = adapterCurr
        adapterCurr = catAdapter
        listView?.adapter = adapterCurr
        styleSelect(btnBodyAreas)
        searchEdit?.clearFocus()
        if (alphabet != null && alphabet?.visibility == View.VISIBLE) hideAlphabet()
        btnBodyAreaUIToggle?.visibility = View.VISIBLE
        if (leftNavPosition == POS_LEFT_HOMUNCULUS) {
            setToggleToListIcon()
            showHomunculus()
            currNavMode = ccHost?.getString(R.string.analytics_event_value_homunculus)
        } else {
            setToggleToChildIcon()
            currNavMode = ccHost?.getString(R.string.analytics_event_value_body_area_list)
        }
    }

    /**
     * When arriving from body areas, adapterPrev records catAdapter before the alphabetical
     * adapter is shown; the figure toggle is hidden since it applies only to body areas.
     */
    private fun navToAlphaList() {
        currNavMode = ccHost?.getString(R.string.analytics_event_value_alphabetical)
        if (adapterCurr === catAdapter) adapterPrev = adapterCurr
        adapterCurr = alphaAdapter
        listView?.adapter = adapterCurr
        styleSelect(btnAlphaList)
        showAlphabet()
        searchEdit?.clearFocus()
        btnBodyAreaUIToggle?.visibility = View.GONE
        showList()
    }

    /**
     * The previous results are cleared and the current adapter is saved in adapterPrev before
     * searchAdapter takes over. The mode buttons, alphabet and figure toggle are hidden, and the
     * prompt is shown until text is typed.
     */
    private fun navToSearch() {
        currNavMode = ccHost?.getString(R.string.analytics_event_value_keyword_search)
        searchEdit?.isCursorVisible = true
        searchEdit?.hint = ""
        activateSearchText(true)
        searchAdapter?.clear()
        adapterPrev = adapterCurr
        adapterCurr = searchAdapter
        listView?.adapter = adapterCurr

        btnSearchEditCancel?.visibility = View.VISIBLE
        buttonGroup?.visibility = View.GONE
        if (alphabet != null && alphabet?.visibility == View.VISIBLE) hideAlphabet()
        showPreSearchMessage()

        btnBodyAreaUIToggle?.visibility = View.GONE
        showList()
    }

    /**
     * hideSearchMessage runs last because resetSearch empties the field while searchAdapter is
     * still current, and afterTextChanged may then show the no-results message.
     */
    private fun navFromSearch() {
        buttonGroup?.visibility = View.VISIBLE
        resetSearch()
        if (adapterPrev === alphaAdapter) navToAlphaList() else navToBodyArea()
        hideSearchMessage()
    }

    private fun bodyAreaSelected(bodyArea: String?) {
        if (bodyArea != null) {
            val catIndex = ccHost?.scContentProvider?.getBodyAreaIndex(ccHost?.encounter?.ageGroup == SCEEncounter.AgeGroup.CHILD)
            val safeButtonId = catIndex?.getById(bodyArea)
            val safeId = safeButtonId?.title ?: bodyArea

            firebaseEvent("select_body_area", Pair("age_group", encounter?.ageGroupLabel), Pair("body_area", bodyArea), Pair("from_screen", currNavMode)) // analytics event
            encounter?.selectBodyArea(safeId)
            // get list of titles for this body area
            val bodyAreaList = ccHost?.scContentProvider?.getBodyAreaTopicList(safeId, encounter?.ageGroup == SCEEncounter.AgeGroup.CHILD, encounter?.genderCodeString ?: "ANY")

            // build a ListFragment
            val lf = CCFragTopicList()
            lf.setType(CCFragTopicList.TYPE_BODY_AREA)
            if (bodyAreaList != null) lf.topicList = bodyAreaList
            lf.title = safeId
            ccHost?.showFragment(lf, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
        } else Log.e(TAG, "bodyAreaSelected($bodyArea::$title) : bodyArea was null")
    }

    /**
     * A title without an id is looked up as "0". A regular topic pushes CCFragProblem even when
     * the lookup returns null, just without setSCTopic.
     */
    private fun topicSelected(title: SCTitle) {
        ccHost?.let { ccHost ->
            firebaseEvent("select_care_guide", Pair("age_group", encounter?.ageGroupLabel), Pair("title", title.title), Pair("id", title.id)) // analytics event

            if(!title.isSpecialtopic) {
                val topic = ccHost.scContentProvider?.getTopic(title.id ?: "0")
                val fragProblem = CCFragProblem()
                if (topic != null) fragProblem.setSCTopic(topic)
                ccHost.showFragment(fragProblem, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            }else{
                // For special topics, the view is recorded in the encounter first, with empty
                // strings for a missing id or title. The template view action and a
                // CCFragSpecialTopic are then pushed with right-nav rules turned off.
                val specialtopic = ccHost.scContentProvider?.getSpecialTopic(title.id ?: "0")
                encounter?.topicViewed(SCETopicStub(specialtopic?.getId() ?: "", specialtopic?.getTitle() ?: "", "specialtopic"))
                val topicView = ACShowViewAction(ccHost)
                topicView.template = "specialtopic"
                topicView.title = specialtopic?.getTitle()
                val frag = CCFragSpecialTopic()
                frag.resource = specialtopic?.getId()
                frag.type = "specialtopic-st"
                frag.rightNavShowRules(false, false)
                frag.analyticsScreen = ccHost.getString(R.string.analytics_screen_special_topic)
                frag.showViewAction = topicView

                ccHost.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))

            }
        }

    }

    /**
     * Restores the hint that navToSearch blanked, empties the field and hides cancel; the adapter
     * is not changed here.
     */
    private fun resetSearch() {
        searchEdit?.hint = ccHost?.getString(R.string.search)
        searchEdit?.setText("")
        activateSearchText(false)
        btnSearchEditCancel?.visibility = View.GONE
    }

    /**
     * Hides the soft keyboard for the window holding the given view.
     */
    private fun hideKeyboard(v: View) {
        val imm = ccHost?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * A right margin of 30 dp keeps list rows clear of the letter column; at density 2.0 that is
     * 60 px.
     */
    private fun showAlphabet() {
        val params = listView?.layoutParams as ViewGroup.MarginLayoutParams?
        params?.let { params ->
            params.rightMargin = (30 * resources.displayMetrics.density).toInt()
        }
        listView?.layoutParams = params
        alphabet?.visibility = View.VISIBLE
        // A tapped letter is mapped to its row in the alphabetical adapter and the list scrolls
        // there; a null position, or a null alphaAdapter, leaves the scroll unchanged.
        alphabet?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val safeId = if(alphaAdapter != null) {
                    val itemVal = alphaLetterAdapter?.getItem(position) as String
                    alphaAdapter?.positionOf(itemVal)
                }else{
                    null
                }
                if (safeId != null) listView?.setSelection(safeId)
            }
        }
    }

    /**
     * Removes the right margin that showAlphabet added, so the list spans the full width again.
     */
    private fun hideAlphabet() {
        val params = listView?.layoutParams as ViewGroup.MarginLayoutParams?
        params?.let { params ->
            params.rightMargin = (0 * resources.displayMetrics.density).toInt()
        }
        listView?.layoutParams = params
        alphabet?.visibility = View.GONE
    }

    /**
     * Active search text uses the primary text color and the selected state; inactive text uses
     * the secondary color.
     */
    private fun activateSearchText(active: Boolean) {
        ccHost?.let { ccHost ->
            if (active) {
                searchEdit?.setTextColor(ccHost.resources.getColor(R.color.primaryText))
                searchEdit?.isSelected = true
            } else {
                searchEdit?.setTextColor(ccHost.resources.getColor(R.color.secondaryText))
                searchEdit?.isSelected = false
            }
        }
    }

    /**
     * The content frame fills its parent so the figure gets the full height; the list is GONE.
     */
    private fun showHomunculus() {
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        contentFrame?.layoutParams = params
        listView?.visibility = View.GONE
        homunculus?.visibility = View.VISIBLE
    }

    /**
     * The frame wraps the list's height. The figure is made INVISIBLE rather than GONE, and
     * showHomunculus sets it back to VISIBLE.
     */
    private fun showList() {
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        contentFrame?.layoutParams = params
        listView?.visibility = View.VISIBLE
        homunculus?.visibility = View.INVISIBLE
    }

    /**
     * The prompt text is built from the encounter; with no encounter, the text is set to null.
     */
    private fun showPreSearchMessage() {
        preSearchMessage?.visibility = View.VISIBLE
        preSearchMessage?.text = encounter?.let { ccHost?.getFlexibleString(R.array.with_context_use_keywords, it) }
    }

    private fun showEmptySearchMessage() {
        preSearchMessage?.visibility = View.VISIBLE
        preSearchMessage?.text = ccHost?.getString(R.string.msg_no_results)
    }

    private fun hideSearchMessage() {
        preSearchMessage?.visibility = View.GONE
    }

    /**
     * Only the two mode buttons are handled; any other view leaves both buttons unchanged.
     */
    private fun styleSelect(tv: TextView?) {
        ccHost?.let { ccHost ->
            if (tv === btnBodyAreas) {
                btnBodyAreas?.isSelected = true
                btnAlphaList?.isSelected = false
                btnBodyAreas?.setTextColor(ccHost.resources.getColor(R.color.segmented_control_primary_contrast))
                btnAlphaList?.setTextColor(ccHost.resources.getColor(R.color.segmented_control_primary_background))
            } else if (tv === btnAlphaList) {
                btnAlphaList?.isSelected = true
                btnBodyAreas?.isSelected = false
                btnAlphaList?.setTextColor(ccHost.resources.getColor(R.color.segmented_control_primary_contrast))
                btnBodyAreas?.setTextColor(ccHost.resources.getColor(R.color.segmented_control_primary_background))
            }
        }
    }

    /**
     * The from_mode sent in each event is the old currNavMode, which is updated only after
     * logging.
     */
    private fun toggleLeftNavPosition() {
        if (leftNavPosition == POS_LEFT_HOMUNCULUS) { // homunculus -> list
            leftNavPosition = POS_LEFT_LIST
            setToggleToChildIcon()
            showList()
            firebaseEvent("change_browser_mode", Pair("from_module", ccHost?.getString(R.string.analytics_event_value_symptoms)), Pair("from_mode", currNavMode), Pair("to_mode", ccHost?.getString(R.string.analytics_event_value_body_area_list)))
            currNavMode = ccHost?.getString(R.string.analytics_event_value_body_area_list)
        } else { // list -> homunculus
            leftNavPosition = POS_LEFT_HOMUNCULUS
            setToggleToListIcon()
            showHomunculus()
            firebaseEvent("change_browser_mode", Pair("from_module", ccHost?.getString(R.string.analytics_event_value_symptoms)), Pair("from_mode", currNavMode), Pair("to_mode", ccHost?.getString(R.string.analytics_event_value_homunculus)))
            currNavMode = ccHost?.getString(R.string.analytics_event_value_homunculus)
        }
    }

    /**
     * Shown while the list is visible, offering a switch back to the figure.
     */
    private fun setToggleToChildIcon() {
        btnBodyAreaUIToggle?.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-child")
    }

    /**
     * Shown while the figure is visible, offering a switch to the list.
     */
    private fun setToggleToListIcon() {
        btnBodyAreaUIToggle?.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th-list")
    }

    /**
     * A screen view is logged on every start, including returns from pushed fragments.
     */
    override fun onStart() {
        super.onStart()
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_symptom_browser))
    }

    /**
     * The base URL points at the figure's asset folder so relative references in homuncData
     * resolve on each reload.
     */
    override fun onResume() {
        super.onResume()
        // -- reload the homunculus
        homunculus?.let { webView ->
            webView.loadDataWithBaseURL("file:///android_asset/config/mustache/homunculus/2/", homuncData, "text/html", "utf-8", null)
        }

        ccHost?.let { ccHost ->
            val prefs = ccHost.getSharedPreferences(ACHostActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            // A missing key reads as true, so the onboarding overlay is shown until the stored
            // value under ModSBDontShow becomes false.
            val dontShow = prefs?.getBoolean("ModSBDontShow", true)
            if (dontShow == true) {
                val modalSymptomBrowser = CCFragModularOnboarding()
                modalSymptomBrowser.setData(ccHost.getScOnboardingFilename(), ccHost)
                modalSymptomBrowser.setPrefsKey("ModSBDontShow")
                modalSymptomBrowser.setAnalyticsScreen(ccHost.getString(R.string.analytics_screen_symptom_browser_onboarding))
                ccHost.showFragment(modalSymptomBrowser, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY))
            }
        }
        // Each resume puts the search field back to its idle hint and color.
        resetSearch()
    }

    // -----
    // bodyarea homunc handling code
    // -----
    private inner class HomunculusWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            var ret = false
            var bodyarea: String?

            // This is where we capture bodyarea selections.
            if (url.startsWith("bodyarea://")) {
                bodyarea = url.substring(url.indexOf("//") + 2)
                try {
                    bodyarea = URLDecoder.decode(bodyarea, "utf-8")
                    bodyAreaSelected(bodyarea)
                } catch (ex: Exception) {
                    Log.e(TAG, "" + ex.message)
                }
                ret = true // we have handled this bodyarea selection internally.
            }
            // true means we don't load the .url, false means we do
            return ret
        }
    }


    companion object {

        const val TAG = "CCFragSymptomBrowser"

        /**
         * These two values are only compared with each other through leftNavPosition.
         */
        private const val POS_LEFT_HOMUNCULUS = 2000
        private const val POS_LEFT_LIST = 2001
    }

    /**
     * The first focus on the search field logs the mode change and enters search mode. Focus
     * gained while already searching only restores the cursor, hint and active color, keeping the
     * query and results.
     */
    private inner class SearchFocusChangeListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (v.id == R.id.edit && hasFocus) {
                if (adapterCurr !== searchAdapter) {
                    this@CCFragSymptomBrowser.firebaseEvent("change_browser_mode", Pair("from_module", ccHost?.getString(R.string.analytics_event_value_symptoms)), Pair("from_mode", currNavMode), Pair("to_mode", ccHost?.getString(R.string.analytics_event_value_keyword_search)))
                    firebaseScreenView(ccHost?.getString(R.string.analytics_screen_symptom_keyword_search))
                    navToSearch()
                } else {
                    searchEdit?.isCursorVisible = true
                    searchEdit?.hint = ""
                    activateSearchText(true)
                }
            }
        }
    }
}
