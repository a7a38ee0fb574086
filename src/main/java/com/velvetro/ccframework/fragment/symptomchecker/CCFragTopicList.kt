/*
 * Lists the CCRowData rows given in topicList, with the type set through setType before display.
 * Each tap is routed by the row's object. An SCTitle opens a symptom topic or a special topic, and
 * an SCPAMTitle opens a parent-advice page. A row with no object is taken as a body area, and its
 * text opens another body-area list. Special and parent-advice pages both go through
 * showSpecialTopic, which builds the ACShowViewAction and the CCFragSpecialTopic. Body areas and
 * special topics are recorded in the host's encounter.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.CCTopicListAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCPAMTitle
import com.velvetro.ccframework.symptomchecker.data.content.SCTitle
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCETopicStub

/**
 * The topics of one body area (TYPE_BODY_AREA, from the symptom browser) or of one parent-advice
 * category (TYPE_PAM_CATEGORY). A body-area list starts with the "most concerning symptom" prompt
 * and ends with the "other body areas" rows (Skin, Other Symptoms), which open their own list.
 */
class CCFragTopicList : CCBaseFragment() {

    override val backstackTag: String = TAG

    /**
     * Set by the caller before the view is created; null shows an empty list.
     */
    var topicList: List<CCRowData>? = null
    /**
     * Any value other than TYPE_BODY_AREA is handled as a parent-advice category list.
     */
    private var type = TYPE_BODY_AREA
    internal var adapter: CCTopicListAdapter? = null

    fun setType(type: Int) {
        this.type = type
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.ac_frag_topic_list, container, false)
        val host = ccHost ?: return rootView

        val ad = CCTopicListAdapter(host)
        // Body-area lists also give the adapter the title and encounter, which it uses for the
        // extra rows; category lists get only the rows.
        if (type == TYPE_BODY_AREA) {
            host.setRightNavToSymptomSummary()
            ad.setRowValues(topicList ?: listOf(), title, host.encounter)
        } else {
            ad.setRowValues(topicList ?: listOf())
        }
        adapter = ad

        val listView = rootView.findViewById<ListView>(R.id.list)
        listView.adapter = ad
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val row = ad.getRowData(position) ?: return@OnItemClickListener
            // Rows whose object is of any other type fall through and do nothing.
            when (val obj = row.getObject()) {
                is SCTitle -> topicSelected(obj)
                is SCPAMTitle -> pamTopicSelected(obj)
                null -> bodyAreaSelected(row.text)
            }
        }
        return rootView
    }

    private fun bodyAreaSelected(bodyArea: String?) {
        val host = ccHost ?: return
        // A row without text cannot name a body area, so the tap is dropped.
        if (bodyArea == null) return
        val encounter = host.encounter
        firebaseEvent("select_body_area", "age_group" to encounter.ageGroupLabel, "body_area" to bodyArea, "from_screen" to TAG)
        encounter.selectBodyArea(bodyArea)
        val f = CCFragTopicList()
        f.setType(TYPE_BODY_AREA)
        // Filtered for the encounter's child or adult group and its gender code. With no content
        // provider the list is null and the next screen is empty.
        f.topicList = host.scContentProvider?.getBodyAreaTopicList(bodyArea, encounter.ageGroup == SCEEncounter.AgeGroup.CHILD, encounter.genderCodeString)
        // The title doubles as the body area's name, which the new list passes to its adapter.
        f.title = bodyArea
        host.showFragment(f, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
    }

    private fun topicSelected(title: SCTitle) {
        val host = ccHost ?: return
        val encounter = host.encounter
        firebaseEvent("select_care_guide", "age_group" to encounter.ageGroupLabel, "title" to title.title, "id" to title.id)
        // Regular topics open CCFragProblem, which records its own view. Special topics are
        // recorded here with the type "specialtopic".
        if (!title.isSpecialtopic) {
            val fragProblem = CCFragProblem()
            // If the provider or the topic is missing, the fragment is pushed without a topic.
            host.scContentProvider?.getTopic(title.id ?: "0")?.let { fragProblem.setSCTopic(it) }
            host.showFragment(fragProblem, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
        } else {
            val specialTopic = host.scContentProvider?.getSpecialTopic(title.id ?: "0")
            // A special topic that cannot be loaded is still recorded, with an empty id and title.
            encounter.topicViewed(SCETopicStub(specialTopic?.getId() ?: "", specialTopic?.getTitle() ?: "", "specialtopic"))
            showSpecialTopic(specialTopic?.getId(), specialTopic?.getTitle(), "specialtopic-st", host.getString(R.string.analytics_screen_special_topic))
        }
    }

    private fun pamTopicSelected(topic: SCPAMTitle) {
        val host = ccHost ?: return
        firebaseEvent("view_parent_advice", "title" to topic.title, "id" to topic.id)
        showSpecialTopic(topic.id, topic.title, "specialtopic-pam", host.getString(R.string.analytics_screen_pam_topic))
    }

    /**
     * topicType tells the special-topic page which kind it shows, and screen is passed on as its
     * analytics screen name.
     */
    private fun showSpecialTopic(id: String?, topicTitle: String?, topicType: String, screen: String) {
        val host = ccHost ?: return
        val action = ACShowViewAction(host)
        action.template = "specialtopic"
        action.title = topicTitle
        val frag = CCFragSpecialTopic()
        frag.resource = id
        frag.type = topicType
        frag.analyticsScreen = screen
        frag.showViewAction = action
        host.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
    }

    companion object {
        const val TAG = "CCFragTopicList"
        /**
         * These two values are only compared with each other, to pick the row set and the click
         * routing.
         */
        const val TYPE_BODY_AREA = 5000
        const val TYPE_PAM_CATEGORY = 5001
    }
}
