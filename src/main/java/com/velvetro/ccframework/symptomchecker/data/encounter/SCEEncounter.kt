/*
 * Holds the state of one symptom-checker session. The collected answers (age, gender, body areas,
 * symptoms, topics) live in an SCEEncounterSummary that this class creates and may replace, while
 * the profile id, name and step number sit on the encounter itself. Setters write straight into
 * the current summary, and getters read it back with defaults: ADULT when no age group is set, ANY
 * for gender, and null for an age of zero days. Topics, symptoms and new body areas are put at the
 * front of their lists, so the first match in a list is the most recent one.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

import android.util.Log
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import java.util.Collections

class SCEEncounter(val ccHost: CCHostActivity) {
    var healthProfileId: String? = null
    var isHealthProfileSelf: Boolean = false

    var name: String? = null
    /**
     * Replaced whole by resetSummary, so any reference to the old summary held elsewhere no longer
     * sees later changes.
     */
    var summary: SCEEncounterSummary
    /**
     * Only steps 1 to 3 have labels; the starting value 0 yields an empty label.
     */
    var stepCurrentlyOn: Int = 0

    val ageInDays: Int
        get() = summary.ageInDays

    val agePretty: String?
        get() {
            // Zero days is the summary's starting value and is treated as no age set.
            if (summary.ageInDays != 0) {
                return ccHost.getFlexibleString(R.array.with_context_age_expressions, summary.ageInDays)
            } else {
                Log.e(TAG, "sumary.getAgeInDays() == 0, returning null!")
                return null
            }
        }

    val ageGroup: AgeGroup
        get() = this.summary.ageGroup ?: AgeGroup.ADULT

    val ageGroupLabel: String
        get() = if (ageGroup == AgeGroup.CHILD) {
            ccHost.getString(R.string.analytics_event_value_child)
        } else {
            ccHost.getString(R.string.analytics_event_value_adult)
        }

    val gender: SCEHealthProfile.GenderType
        get() = this.summary.gender ?: SCEHealthProfile.GenderType.ANY

    val genderCodeString: String
        get() {
            // A null gender and GenderType.ANY both give "A".
            if (this.summary.gender == SCEHealthProfile.GenderType.MALE) {
                return "M"
            } else if (this.summary.gender == SCEHealthProfile.GenderType.FEMALE) {
                return "F"
            } else {
                return "A"
            }
        }

    val lastSCETopicViewed: SCETopicStub?
        get() {
            // topicViewed puts each topic at index 0, so the first symptom-type entry is the most
            // recently viewed symptom topic.
            return summary.topicsViewed.firstOrNull { it.type == "symptom" }
        }

    val stepCurrentlyOnLabel: String
        get() {
            val label: String

            when (stepCurrentlyOn) {
                1 -> {
                    label = ccHost.getString(R.string.analytics_event_value_step_1)
                }
                2 -> {
                    label = ccHost.getString(R.string.analytics_event_value_step_2)
                }
                3 -> {
                    label = ccHost.getString(R.string.analytics_event_value_step_3)
                }
                else -> {
                    label = ""
                    Log.e(TAG, "getStepCurrentlyOnLabel():: returning empty String for step $stepCurrentlyOn")
                }
            }

            return label
        }

    init {
        this.summary = SCEEncounterSummary()
    }

    fun setAge(ageInDays: Int) {
        Log.e(TAG, "AGE IN DAYS: $ageInDays")
        this.summary.ageInDays = ageInDays
    }

    fun setAge(ageGroup: AgeGroup) {
        this.summary.ageGroup = ageGroup
    }

    fun setGender(gender: SCEHealthProfile.GenderType) {
        this.summary.gender = gender
    }

    /**
     * Moves the topic to the front with no duplicates: ids are compared ignoring case, so viewing
     * "a" on [B, A] gives [a, B].
     */
    fun topicViewed(topicStub: SCETopicStub) {
        var topicsViewed = this.summary.topicsViewed
        topicsViewed.removeAll { it -> it.id.equals(topicStub.id, ignoreCase = true) }
        topicsViewed.add(0, topicStub)
        this.summary.topicsViewed = topicsViewed
        //Clear triage options and selected symptoms for the newly viewed topic
        this.summary.triageOptions = ArrayList(0)
        this.summary.symptomsSelected = ArrayList(0)
        summary.printTopicsViewed()
    }

    /**
     * Selecting an id already present moves the new object to the front, e.g. [X, Y] plus y gives
     * [y, X]; a new id is inserted at index 0.
     */
    fun selectSymptom(symptom: SCESymptom) {
        Log.e(TAG, "selectSymptom()::" + symptom.text)
        var foundSymptom = false
        var symptomsSelected = this.summary.symptomsSelected
        val sympSize = symptomsSelected.size
        for (i in 0..sympSize - 1) {
            if (symptomsSelected[i].id.equals(symptom.id, ignoreCase = true)) {
                foundSymptom = true
                // Removing and then adding at the front keeps the size the same, so the loop bound
                // stays valid.
                symptomsSelected.removeAt(i)
                symptomsSelected.add(0, symptom)
            }
        }
        if (!foundSymptom) {
            symptomsSelected.add(0, symptom)
        }
        this.summary.symptomsSelected = symptomsSelected
    }

    fun removeSymptom(symptom: SCESymptom) {
        val symptomsSelected = this.summary.symptomsSelected
        val sympSize = symptomsSelected.size
        // Walk backwards so removals don't shift the indices still to be checked
        for (i in sympSize - 1 downTo 0) {
            if (symptomsSelected[i].id.equals(symptom.id, ignoreCase = true)) {
                symptomsSelected.removeAt(i)
            }
        }
        this.summary.symptomsSelected = symptomsSelected
    }

    fun selectBodyArea(bodyArea: String?) {
        if (bodyArea != null) {
            var foundBodyArea = false
            val bodyAreasSelected = this.summary.bodyAreasSelected
            val bodySize = bodyAreasSelected.size
            for (i in 0..bodySize - 1) {
                if (bodyAreasSelected[i].equals(bodyArea, ignoreCase = true)) {
                    foundBodyArea = true
                    // Inserting after index i and then removing index i leaves the list the same
                    // length with the entry in the same place, so [knee, head] plus "HEAD" gives
                    // [knee, HEAD].
                    bodyAreasSelected.add(i + 1, bodyArea)
                    bodyAreasSelected.removeAt(i)
                }
            }

            if (!foundBodyArea) {
                //New body areas go to the front of the list
                bodyAreasSelected.add(0, bodyArea)
            }
        }
    }

    /**
     * stepCurrentlyOn and isHealthProfileSelf carry over into the new summary.
     */
    fun resetSummary() {
        // The new summary brings back zero age, null gender and age group, and empty lists.
        this.summary = SCEEncounterSummary()
        this.healthProfileId = null
        this.name = null
    }

    /**
     * toString gives the lowercase value, for example "child".
     */
    enum class AgeGroup private constructor(private val stringValue: String, private val intValue: Int) {
        ADULT("adult", 0), CHILD("child", 1);

        override fun toString(): String {
            return this.stringValue
        }
    }

    ///////////////
    //SORT AREA  //

    fun sequenceSort(list: MutableList<SCESymptom>): List<SCESymptom> {
        // Sorts the caller's list in place and returns that same list object.
        Collections.sort(list, SequenceSortComparator)

        return list
    }

    fun levelAndSequenceSort(list: MutableList<SCESymptom>): List<SCESymptom> {
        Collections.sort(list, LevelAndSequenceSortComparator)

        return list
    }


    fun searchPerformed(search: String) {

    }

    companion object {
        const val TAG = "SCEEncounter"
    }
}
