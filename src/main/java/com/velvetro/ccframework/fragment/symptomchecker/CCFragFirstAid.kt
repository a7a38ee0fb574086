/*
 * Shows a searchable list of first-aid topics, loading a life-threatening list and a full list
 * from the host's content provider into one adapter. Tapping a row pushes a special-topic fragment
 * for that topic onto the host's navigation. Typing filters the adapter, and clearing the text
 * resets it; the usingSearch flag set there decides whether a tap also logs a search-selection
 * event. Focus changes switch the field between its active and inactive look and show or hide the
 * cancel button. Cancel empties the text, which fires the text watcher and restores the full list.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.sc.CCFirstAidAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCFirstAid

class CCFragFirstAid : CCBaseFragment() {
	
	private var adapter: CCFirstAidAdapter? = null
	private var btnSearchEditCancel: TextView? = null
	internal var listView: ListView? = null
	internal var searchEdit: EditText? = null
	private var searchMessage: TextView? = null
	internal var usingSearch = false
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		super.onCreateView(inflater, container, savedInstanceState)
		
		val view = inflater.inflate(R.layout.ac_frag_first_aid, container, false)
		// Cleared on every view creation, so taps log no search event until the user types again.
		usingSearch = false
		
		// Without a host, the bare layout is returned with no title, adapter or listeners set.
		val activity = ccHost ?: return view
		
		title = activity.getString(R.string.title_first_aid)
		
		firebaseScreenView(activity.getString(R.string.analytics_screen_first_aid_index))
		
		listView = view.findViewById<View>(R.id.list) as ListView
		searchEdit = view.findViewById<View>(R.id.edit) as EditText
		searchMessage = view.findViewById(R.id.search_msg)
		
		val ad = CCFirstAidAdapter(activity)
		adapter = ad
		
		val contentProvider = activity.scContentProvider
		// Here true asks for the life-threatening subset and false, below, for the full list; a
		// missing provider passes null to both setters.
		ad.setLifeThreateningList(contentProvider?.getFirstAidList(true))
		
		ad.setFullList(contentProvider?.getFirstAidList(false))
		
		
		btnSearchEditCancel = view.findViewById<View>(R.id.cancelButton) as TextView
		
		val listView = view.findViewById<View>(R.id.list) as ListView
		this.listView = listView
		listView.adapter = ad
		
		// The position goes to the adapter unchanged. A row with no SCFirstAid object still opens
		// a fragment with a null title and resource, and analytics fall back to the "MISSING"
		// labels.
		listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
			val rowData = ad.getRowData(position)
			val firstAid = rowData?.getObject() as? SCFirstAid
			
			//firebase
			
			if (usingSearch) firebaseEvent("select_from_search",
				Pair("from_module", activity.getString(R.string.analytics_event_value_first_aid)),
				Pair("item_title", firstAid?.title ?: "TITLE MISSING"),
				Pair("item_id", firstAid?.id ?: "ID MISSING"),
				Pair("query", searchEdit?.text.toString()),
				Pair("position", position.toString())
			)
			
			// Native action that will handle the view - use mustache as template
			val showViewAction = ACShowViewAction(activity)
			showViewAction.template = "specialtopic"
			showViewAction.title = firstAid?.title
			
			
			val frag = CCFragSpecialTopic()
			frag.resource = firstAid?.id
			
			frag.type = "specialtopic-fa"
			frag.analyticsScreen = activity.getString(R.string.analytics_screen_first_aid_topic)
			frag.showViewAction = showViewAction
			
			
			firebaseEvent("view_first_aid",
				Pair("title", firstAid?.title ?: "TITLE MISSING"),
				Pair("id", firstAid?.id ?: "ID MISSING"),
			)
			
			
			activity.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
		}
		
		
		searchEdit?.onFocusChangeListener = SearchFocusChangeListener()
		// The keyboard action key dims the text, hides the keyboard and drops focus. Returning
		// false leaves the action unconsumed, so the platform's default handling still runs.
		searchEdit?.setOnEditorActionListener { v, actionId, event ->
			searchEdit?.isCursorVisible = false
			activateSearchText(false)
			hideKeyboard(v)
			searchEdit?.clearFocus()
			false
		}
		
		// The query is logged before resetSearch because the reset empties the field.
		btnSearchEditCancel?.setOnClickListener { v ->
			
			firebaseEvent("cancel_search",
				Pair("from_module", activity.getString(R.string.analytics_event_value_first_aid)),
				Pair("query", searchEdit?.text.toString())
			)
			
			hideKeyboard(v)
			resetSearch()
			
			firebaseEvent("change_browser_mode",
				Pair("from_module", activity.getString(R.string.analytics_event_value_first_aid)),
				Pair("from_mode", activity.getString(R.string.analytics_event_value_keyword_search)),
				Pair("to_mode", activity.getString(R.string.analytics_event_value_alphabetical)),
			)
			
			firebaseScreenView(activity.getString(R.string.analytics_screen_first_aid_index))
			
		}
		
		searchEdit?.addTextChangedListener(object : TextWatcher {
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				if (s == null) return
				
				if (s.isEmpty()) {
					usingSearch = false
					ad.reset()
				} else {
					usingSearch = true
					ad.searchString(s.toString())
				}
				// Reassigning the same adapter makes the list rebuild its rows from the filtered
				// or reset data.
				this@CCFragFirstAid.listView?.adapter = ad
				hideSearchMessage()
			}
			
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			
			// onTextChanged has already hidden the message, so it reappears only when the current
			// text leaves the adapter with zero rows.
			override fun afterTextChanged(s: Editable) {
				if (ad.count == 0) {
					showEmptySearchMessage()
				}
			}
		})
		
		return view
	}
	
	internal fun showEmptySearchMessage() {
		searchMessage?.visibility = View.VISIBLE
		searchMessage?.text = ccHost?.getString(R.string.msg_no_results)
	}
	
	internal fun hideSearchMessage() {
		searchMessage?.visibility = View.GONE
	}
	
	/**
	 * Only the text colour and selected state change, and nothing happens without a host.
	 */
	internal fun activateSearchText(activate: Boolean) {
		val activity = ccHost
		if (activity != null) {
			if (activate) {
				searchEdit?.setTextColor(activity.resources.getColor(R.color.primaryText))
				searchEdit?.isSelected = true
			} else {
				searchEdit?.setTextColor(activity.resources.getColor(R.color.secondaryText))
				searchEdit?.isSelected = false
			}
		}
	}
	
	/**
	 * setText("") fires the text watcher, which clears usingSearch again and resets the adapter.
	 * The hint is restored because gaining focus blanked it.
	 */
	internal fun resetSearch() {
		usingSearch = false
		searchEdit?.hint = ccHost?.getString(R.string.search)
		searchEdit?.setText("")
		activateSearchText(false)
		searchEdit?.clearFocus()
	}
	
	internal fun hideKeyboard(v: View) {
		val imm = ccHost?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		imm.hideSoftInputFromWindow(v.windowToken, 0)
	}
	
	
	private inner class SearchFocusChangeListener : View.OnFocusChangeListener {
		override fun onFocusChange(v: View, hasFocus: Boolean) {
			
			
			// Gaining focus logs the switch to keyword search, blanks the hint and shows cancel.
			// Losing focus only hides cancel and leaves the colour to the editor action or
			// resetSearch.
			if (v.id == R.id.edit && hasFocus) {
				
				val activity = ccHost
				if (activity != null) {
					firebaseEvent("change_browser_mode",
						Pair("from_module", activity.getString(R.string.analytics_event_value_first_aid)),
						Pair("from_mode", activity.getString(R.string.analytics_event_value_alphabetical)),
						Pair("to_mode", activity.getString(R.string.analytics_event_value_keyword_search))
					)
					firebaseScreenView(activity.getString(R.string.analytics_screen_first_aid_search))
				}
				
				
				searchEdit?.isCursorVisible = true
				searchEdit?.hint = ""
				
				activateSearchText(true)
				btnSearchEditCancel?.visibility = View.VISIBLE
			}
			if (v.id == R.id.edit && !hasFocus) {
				btnSearchEditCancel?.visibility = View.GONE
			}
		}
	}
	
	
	companion object {
		private const val TAG = "CCFragFirstAid"
		const val VIEW_NAME = "CCFirstAid"
	}
}
