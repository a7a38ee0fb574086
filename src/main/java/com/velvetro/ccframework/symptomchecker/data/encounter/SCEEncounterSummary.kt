/*
 * Plain holder for an encounter's collected answers, whose fields SCEEncounter reads and writes
 * directly. Every list starts empty, ageInDays starts at zero and the nullable fields start null,
 * which the encounter's getters treat as unset.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

import android.util.Log

class SCEEncounterSummary {
    var locale: String? = null
    var ageInDays: Int = 0
    var gender: SCEHealthProfile.GenderType? = null
    var ageGroup: SCEEncounter.AgeGroup? = null
    val searchesPerformed: MutableList<String>
    /**
     * A val, so resetBodyAreasSelected swaps its contents in place and references to this list
     * stay current.
     */
    val bodyAreasSelected: MutableList<String>

    var triageOptions: List<SCETriageOption>
    var symptomsSelected: MutableList<SCESymptom>
    /**
     * Newest first, as SCEEncounter.topicViewed inserts at index 0.
     */
    var topicsViewed: MutableList<SCETopicStub>

    init {
        this.searchesPerformed = ArrayList()
        this.bodyAreasSelected = ArrayList()
        this.triageOptions = ArrayList()
        this.symptomsSelected = ArrayList()
        this.topicsViewed = ArrayList()
    }

    fun resetBodyAreasSelected(list: List<String>) {
        this.bodyAreasSelected.clear()
        this.bodyAreasSelected.addAll(list)
    }

    fun printTopicsViewed() {
        for (topic in this.topicsViewed) {
            Log.e(TAG, "topicViewed(" + topic.title + ", " + topic.type + ")")
        }
    }

    companion object {
        const val TAG = "SCEEncounterSummary"
    }
}
