package com.velvetro.ccframework.symptomchecker.data.encounter

import com.velvetro.ccframework.symptomchecker.data.content.SCTopic_Disposition
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic_Disposition_Q

/**
 * A symptom the user picked: a question of a topic's disposition, with the disposition's text and
 * level. scaryLevel groups it for the lists: 70 get help now, 71 get help soon, 72 care at home.
 */
class SCESymptom(val id: String?, val text: String, val disposition: String?, val level: Int, val sequence: Int) {

    constructor(q: SCTopic_Disposition_Q) : this(q.id, q.text ?: "", q.topicDisposition.text, q.topicDisposition.level, q.seq)

    val scaryLevel: Int
        get() = when {
            level >= SCTopic_Disposition.LEVEL_CALL_POISON_CENTER -> SCARY_NOW
            level >= SCTopic_Disposition.LEVEL_CALL_DENTOFF -> SCARY_SOON
            else -> SCARY_HOME
        }

    companion object {
        const val SCARY_NOW = 70
        const val SCARY_SOON = 71
        const val SCARY_HOME = 72
    }
}

/** Orders symptoms by their sequence within the topic. */
object SequenceSortComparator : Comparator<SCESymptom> {
    override fun compare(a: SCESymptom, b: SCESymptom): Int = a.sequence.compareTo(b.sequence)
}

/** Orders symptoms most urgent level first, then by sequence. */
object LevelAndSequenceSortComparator : Comparator<SCESymptom> {
    override fun compare(a: SCESymptom, b: SCESymptom): Int =
        if (a.level != b.level) b.level.compareTo(a.level) else a.sequence.compareTo(b.sequence)
}
