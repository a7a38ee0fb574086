/*
 * Fills a symptom topic screen from the SCTopic handed to setSCTopic, which must be called before
 * the view is created. With no topic or no host, only the bare layout is shown. onCreateView
 * builds the detail list, the alternate-topic list, the image strip and the symptom list from that
 * topic and the host's content provider. Taps go to showTopic for alternates and to
 * symptomSelected for symptoms. A symptom tap pushes the care advice or opens the dialog that
 * showWhatToDo builds. The host's encounter is the shared state: this screen writes its step, the
 * topics viewed, the chosen symptom and the triage options.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCButtonMenuAdapter
import com.velvetro.ccframework.adapter.sc.CCImageAdapter
import com.velvetro.ccframework.adapter.sc.CCIsThisAdapter
import com.velvetro.ccframework.adapter.sc.CCSymptomAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.fragment.mustache.CCFragCareAdvice
import com.velvetro.ccframework.symptomchecker.data.content.SCImage
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic
import com.velvetro.ccframework.symptomchecker.data.encounter.SCESymptom
import com.velvetro.ccframework.symptomchecker.data.encounter.SCETopicStub

/**
 * A symptom topic: "is this your symptom" details, alternate topics, images, and the topic's
 * symptoms grouped by urgency (get help now, soon, care at home). Choosing a symptom records it in
 * the encounter; a home-care symptom opens the care advice, any other shows its disposition with
 * what the user can do.
 */
class CCFragProblem : CCBaseFragment() {

    override val backstackTag: String = TAG

    /**
     * Set through setSCTopic before the fragment is shown; while it is null onCreateView leaves
     * every list unfilled.
     */
    private var topic: SCTopic? = null
    /**
     * onCreateView runs again when the fragment returns from the back stack, so this flag keeps
     * one fragment instance from recording its topic as viewed twice.
     */
    private var viewRecorded = false
    /**
     * Replaced each time the view is created; null until the first onCreateView that has both a
     * host and a topic.
     */
    internal var symptomAdapter: CCSymptomAdapter? = null

    fun setSCTopic(topic: SCTopic) {
        this.topic = topic
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.ac_frag_problem, container, false)
        // Both early returns give the inflated layout with no headers, lists or listeners set.
        val host = ccHost ?: return rootView
        val topic = topic ?: return rootView
        val encounter = host.encounter
        title = topic.title ?: ""
        host.setRightNavToSymptomSummary()
        // Step 2 of the encounter; symptomSelected moves it to 3 when it opens the care advice.
        encounter.stepCurrentlyOn = 2
        if (!viewRecorded) {
            viewRecorded = true
            encounter.topicViewed(SCETopicStub(topic.id ?: "", topic.title ?: "", "symptom"))
        }

        // is this your symptom?
        val details = topic.definition?.details.orEmpty()
        // The header shows only when it has text and there is at least one detail line, so an
        // empty detail list hides it.
        rootView.findViewById<TextView>(R.id.isthis_header).showText(topic.definition?.header, details.isNotEmpty())
        rootView.findViewById<ExpandableHeightListView>(R.id.list_isthis).apply {
            isExpanded = true
            adapter = CCIsThisAdapter(inflater, details)
        }

        // if not, see these topics
        val alternates = topic.altTopic?.altTopics.orEmpty()
        rootView.findViewById<TextView>(R.id.alternates_header).showText(topic.altTopic?.header, alternates.isNotEmpty())
        rootView.findViewById<ExpandableHeightListView>(R.id.list_alternates).apply {
            isExpanded = true
            // A null title becomes an empty row rather than being dropped, so list positions stay
            // aligned with the alternates list indexed in the click handler.
            adapter = CCIsThisAdapter(inflater, alternates.map { it.title ?: "" })
            // The tapped alternate's id is looked up and pushed as a new CCFragProblem by
            // showTopic.
            setOnItemClickListener { _, _, position, _ -> showTopic(alternates[position].id) }
        }

        // images
        val cp = host.scContentProvider
        val images = topic.images.map { SCImage(it.thumbref) }
        rootView.findViewById<RecyclerView>(R.id.images).apply {
            // Hidden when the topic has no images or the host has no content provider; in the
            // second case no adapter is attached.
            visibility = if (images.isEmpty() || cp == null) View.GONE else View.VISIBLE
            layoutManager = LinearLayoutManager(host, LinearLayoutManager.HORIZONTAL, false)
            if (cp != null) adapter = CCImageAdapter(images, cp, object : CCImageAdapter.OnItemClickListener {
                override fun onItemClick(mImage: SCImage) {
                    val iv = ImageView(host)
                    // Each SCImage was built from the topic image's thumbref, so the dialog loads
                    // that same name into a fresh ImageView, with a close button and no other
                    // action.
                    cp.setRoundedApiDrawable(mImage.imageref ?: "", iv)
                    AlertDialog.Builder(host).setView(iv).setPositiveButton(R.string.btn_close, null).show()
                }
            })
        }

        // symptoms, most urgent first
        val symptoms = topic.dispositions.flatMap { d -> d.questions.map { SCESymptom(it) } }.toMutableList()
        val ad = CCSymptomAdapter(inflater, host)
        // One SCESymptom per question across all dispositions: a disposition with two questions
        // and one with a single question give three rows. These are ordered by the encounter's
        // levelAndSequenceSort, and the flag true is passed on to the adapter.
        ad.setSymptoms(encounter.levelAndSequenceSort(symptoms), true)
        symptomAdapter = ad
        rootView.findViewById<ExpandableHeightListView>(R.id.list).apply {
            isExpanded = true
            adapter = ad
            // Rows whose object is not an SCESymptom do nothing when tapped.
            setOnItemClickListener { _, _, position, _ ->
                (ad.getRowData(position)?.getObject() as? SCESymptom)?.let { symptomSelected(it) }
            }
        }
        return rootView
    }

    /**
     * Sets the text, then shows the view only when show is true and the text is non-empty; a null
     * text clears the view and hides it.
     */
    private fun TextView.showText(text: String?, show: Boolean) {
        this.text = text
        visibility = if (show && !text.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * A null id is looked up as "0". When the provider or the topic is missing, the new fragment
     * is still pushed without a topic and shows only its bare layout.
     */
    private fun showTopic(id: String?) {
        val host = ccHost ?: return
        val frag = CCFragProblem()
        host.scContentProvider?.getTopic(id ?: "0")?.let { frag.setSCTopic(it) }
        host.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
    }

    /**
     * The symptom is stored in the encounter before branching, so whichever screen follows already
     * sees it.
     */
    internal fun symptomSelected(symptom: SCESymptom) {
        val host = ccHost ?: return
        val encounter = host.encounter
        encounter.selectSymptom(symptom)
        firebaseEvent("select_symptom", "age_group" to encounter.ageGroupLabel, "title" to topic?.title, "id" to topic?.id, "level" to symptom.level.toString())
        // Only SCARY_HOME leads to care advice; every other level opens the what-to-do dialog.
        if (symptom.scaryLevel == SCESymptom.SCARY_HOME) {
            encounter.stepCurrentlyOn = 3
            val action = ACShowViewAction(host)
            action.template = CARE_ADVICE_TEMPLATE
            action.title = topic?.title
            val frag = CCFragCareAdvice()
            frag.showViewAction = action
            host.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
        } else {
            showWhatToDo(symptom)
        }
    }

    /**
     * The symptom's disposition, with the triage options of its level (call 911, call the
     * doctor...) as buttons.
     */
    private fun showWhatToDo(symptom: SCESymptom) {
        val host = ccHost ?: return
        // Keeps only the triage options whose level equals the symptom's level. Without an API
        // content provider the list is empty and the dialog has no buttons.
        val options = host.apiContentProvider?.getApiTriageOptions().orEmpty().filter { it.level == symptom.level }
        // The summary gets every option at this level, before the host filters their elements.
        host.encounter.summary.triageOptions = options
        // The elements of all matching options are flattened into one list, and
        // host.filterTriageOptions picks the buttons for this encounter.
        val elements = host.filterTriageOptions(options.flatMap { it.elements.orEmpty() }, host.encounter)
        val list = ListView(host)
        list.adapter = CCButtonMenuAdapter(elements, host)
        // The title is the symptom's disposition rendered from HTML; a null disposition gives an
        // empty title.
        val dialog = AlertDialog.Builder(host)
            .setTitle(HtmlCompat.fromHtml(symptom.disposition ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY))
            .setView(list)
            .setNegativeButton(R.string.btn_close, null)
            .show()
        // The listener is set after show() because it needs the dialog. The dialog is dismissed
        // before the chosen element's action runs, and rows that are not CCAPIElement are ignored.
        list.setOnItemClickListener { _, _, position, _ ->
            (list.adapter.getItem(position) as? CCAPIElement)?.let {
                dialog.dismiss()
                it.makeCCAction(host).getSubclassAction().execute()
            }
        }
    }

    companion object {
        const val TAG = "CCFragProblem"
        /**
         * The template name given to the care advice's ACShowViewAction.
         */
        const val CARE_ADVICE_TEMPLATE = "careadvice"
    }
}
