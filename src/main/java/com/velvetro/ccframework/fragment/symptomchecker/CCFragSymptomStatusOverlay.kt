/*
 * Fills four text fields once, from the host's encounter and its summary, when the view is
 * created. Later changes to the encounter do not appear until the view is rebuilt. The close
 * button calls close().
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile

/**
 * The symptom summary the nav bar button overlays: the encounter so far (age, gender, topics
 * viewed, symptoms chosen).
 */
class CCFragSymptomStatusOverlay : CCBaseFragment() {

    override val backstackTag: String = TAG

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.ac_frag_symptom_status_overlay, container, false)
        val host = ccHost ?: return rootView
        val encounter = host.encounter
        val summary = encounter.summary
        val none = host.getString(R.string.label_none)

        val group = host.getString(if (encounter.ageGroup == SCEEncounter.AgeGroup.CHILD) R.string.label_child else R.string.label_adult)
        // The exact age is shown only when the summary has a nonzero age in days, which is the
        // case when a profile supplied it.
        val age = if (summary.ageInDays != 0) encounter.agePretty else null
        rootView.findViewById<TextView>(R.id.age).text =
            listOfNotNull(encounter.name, age, group).joinToString(", ")
        rootView.findViewById<TextView>(R.id.gender).text = host.getString(when (encounter.gender) {
            SCEHealthProfile.GenderType.MALE -> R.string.label_male
            SCEHealthProfile.GenderType.FEMALE -> R.string.label_female
            else -> R.string.label_any_gender
        })
        rootView.findViewById<TextView>(R.id.topics).text =
            summary.topicsViewed.joinToString("\n") { it.title }.ifEmpty { none }
        rootView.findViewById<TextView>(R.id.symptoms).text = summary.symptomsSelected.joinToString("\n") {
            // Each symptom's HTML text is converted to plain text, one per line, with label_none
            // when nothing is selected.
            HtmlCompat.fromHtml(it.text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        }.ifEmpty { none }
        rootView.findViewById<View>(R.id.btn_close).setOnClickListener { close() }
        return rootView
    }

    companion object {
        const val TAG = "CCFragSymptomStatusOverlay"
    }
}
