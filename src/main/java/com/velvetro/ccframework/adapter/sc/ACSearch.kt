/*
 * Scores each row of a list against a free-text query and copies the rows that score enough into a
 * target list, best first. searchTopics sums MatchScore weights from the compareQueryTo* helpers
 * into each row's rank, and the type of the row's attached object decides which helpers run. The
 * helpers share three case-insensitive matchers (whole string, whole word and word start) and
 * splitAndOmit, which keeps only the query's significant words. Kept rows are de-duplicated by id
 * and then sorted by ScoreAndTitleComparator.
 */
package com.velvetro.ccframework.adapter.sc

import android.text.TextUtils
import android.util.Log
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.symptomchecker.data.content.SCFirstAid
import com.velvetro.ccframework.symptomchecker.data.content.SCPAMTitle
import com.velvetro.ccframework.symptomchecker.data.content.SCTitle
import java.util.Collections
import java.util.regex.Pattern

class ACSearch {

    /**
     * Gives a weight to each kind of match, with toString returning the label and value() the
     * weight, both taken from the constructor. In each group a word-start match weighs less than
     * the matching exact one, for example 9 against 100 for the whole query on a title.
     */
    private enum class MatchScore(val stringValue: String, val scoreValue: Int) {
        WHOLE_QUERY_TITLE_EXACT_MATCH("WholeQueryTitleExactMatch", 100) {
            override fun toString(): String = stringValue
            override fun value(): Int = scoreValue
        },
        WHOLE_QUERY_TITLE_START_MATCH("WholeQueryTitleStartMatch", 9) {
            override fun toString(): String = stringValue
            override fun value(): Int = scoreValue
        },
        PART_QUERY_TITLE_EXACT_MATCH("PartQueryTitleExactMatch", 3) {
            override fun toString(): String = stringValue
            override fun value(): Int = scoreValue
        },
        PART_QUERY_TITLE_START_MATCH("PartQueryTitleStartMatch", 2) {
            override fun toString(): String = stringValue
            override fun value(): Int = scoreValue
        },
        PART_QUERY_BODY_AREA_EXACT_MATCH("PartQueryBodyAreaExactMatch", 6) {
            override fun toString(): String = stringValue
            override fun value(): Int = scoreValue
        },
        PART_QUERY_BODY_AREA_START_MATCH("PartQueryBodyAreaStartMatch", 5) {
            override fun toString(): String = stringValue
            override fun value(): Int = scoreValue
        },
        WHOLE_QUERY_KEYWORD_EXACT_MATCH("WholeQueryKeywordExactMatch", 6) {
            override fun toString(): String = stringValue
            override fun value(): Int = scoreValue
        },
        WHOLE_QUERY_KEYWORD_START_MATCH("WholeQueryKeywordStartMatch", 3) {
            override fun toString(): String = stringValue
            override fun value(): Int = scoreValue
        },
        PART_QUERY_KEYWORD_EXACT_MATCH("PartQueryKeywordExactMatch", 2) {
            override fun toString(): String = stringValue
            override fun value(): Int = scoreValue
        },
        PART_QUERY_KEYWORD_START_MATCH("PartQueryKeywordStartMatch", 1) {
            override fun toString(): String = stringValue
            override fun value(): Int = scoreValue
        },
        WHOLE_QUERY_CATEGORY_EXACT_MATCH("WholeQueryCategoryExactMatch", 9) {
            override fun toString(): String = stringValue
            override fun value(): Int = scoreValue
        },
        WHOLE_QUERY_CATEGORY_START_MATCH("WholeQueryCategoryStartMatch", 8) {
            override fun toString(): String = stringValue
            override fun value(): Int = scoreValue
        },
        PART_QUERY_CATEGORY_EXACT_MATCH("PartQueryCategoryExactMatch", 6) {
            override fun toString(): String = stringValue
            override fun value(): Int = scoreValue
        },
        PART_QUERY_CATEGORY_START_MATCH("PartQueryCategoryStartMatch", 3) {
            override fun toString(): String = stringValue
            override fun value(): Int = scoreValue
        };

        abstract override fun toString(): String
        abstract fun value(): Int
    }

    /**
     * These words are dropped from the query before per-word matching. The lookup is
     * case-sensitive, so only these lowercase spellings are removed.
     */
    private val stopWords = arrayOf("after", "and", "are", "around", "before", "ever", "for",
            "got", "had", "have", "her", "hers", "him", "his", "mine", "over", "some", "the",
            "upon", "when")

    /**
     * Sorts by higher rank first, then by text ascending, with null text treated as empty and case
     * counted. For example, two rows of rank 6 titled "Burn" and "Acne" come out as "Acne",
     * "Burn".
     */
    protected inner class ScoreAndTitleComparator : Comparator<CCRowData> {
        override fun compare(a: CCRowData, b: CCRowData): Int =
            when {
                a.rank < b.rank -> 1
                a.rank > b.rank -> -1
                a.text ?: "" < b.text ?: "" -> -1
                a.text ?: "" > b.text ?: "" -> 1
                else -> 0
            }
    }


    /**
     * targetRows is cleared before the length check, so a query shorter than MINIMUM_QUERY_LENGTH
     * leaves it empty. Each scanned row has its rank overwritten, including rows that are not
     * kept.
     */
    fun searchTopics(query: String, supersetRows: List<CCRowData>, targetRows: MutableList<CCRowData>) {
        Log.d(TAG, "query=$query")

        targetRows.clear()

        if (query.length < MINIMUM_QUERY_LENGTH) {
            return
        }

        for (row in supersetRows) {
            var o = row.getObject()

            var resultScoreList = ArrayList<MatchScore>()

            var scoreList = compareQueryToTitle(query, row.text)

            var areaScoreList: ArrayList<MatchScore> = ArrayList()
            var keywordScoreList: ArrayList<MatchScore> = ArrayList()
            var catScoreList: ArrayList<MatchScore> = ArrayList()

            // An SCTitle adds body areas and keywords, an SCPAMTitle adds its category (null is
            // read as empty) and an SCFirstAid adds keywords. Any other object is scored on its
            // title alone.
            if (o is SCTitle) {
                areaScoreList = compareQueryToBodyAreas(query, o.bodyAreas)
                keywordScoreList = compareQueryToKeywords(query, o.keywords)
            } else if (o is SCPAMTitle) {
                var cat= o.category ?: ""
                catScoreList = compareQueryToCategory(query, cat)
            }
            else if (o is SCFirstAid) {
                keywordScoreList = compareQueryToKeywords(query, o.keywords)
            }

            resultScoreList.addAll(scoreList)
            resultScoreList.addAll(areaScoreList)
            resultScoreList.addAll(keywordScoreList)
            resultScoreList.addAll(catScoreList)

            // Example: "head pain" against the title "Headache" with no other fields. There is no
            // whole-query match, "head" starts a word (2) and "pain" misses, so the rank is 2.
            // That reaches MINIMUM_TOPIC_SCORE and the row is kept.
            row.rank = scoreMatches(resultScoreList)

            if (row.rank >= MINIMUM_TOPIC_SCORE) {
                addUnique(row, targetRows)
            }
        }

        Collections.sort(targetRows, ScoreAndTitleComparator())
    }

    /**
     * If a row with the same id is already listed, the new row replaces it only when its rank is
     * strictly higher. On a tie the first row seen stays.
     */
    private fun addUnique(row: CCRowData, rows: MutableList<CCRowData>) {
        for (i in rows.indices) {
            val r = rows[i]
            if (r.id == row.id) {
                if (r.rank < row.rank) {
                    rows[i] = row
                }
                return
            }
        }
        rows.add(row)
    }

    /**
     * Returns true when findThis begins a word anywhere in inThat. Pattern.quote keeps regex
     * characters in the query literal, and a null inThat is searched as an empty string. For
     * example, "hea" is found in "Chest, head".
     */
    private fun isStartsWithMatch(findThis: String, inThat: String?): Boolean {
        val pattern = Pattern.compile("\\b" + Pattern.quote(findThis), Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(inThat ?: "")
        return matcher.find()
    }

    /**
     * Compares the whole strings, ignoring case; a null inThat gives false.
     */
    private fun isExactMatch(findThis: String, inThat: String?): Boolean = inThat?.equals(findThis, true) ?: false

    /**
     * Needs a whole-word hit: "head" matches "Neck, head" but not "Headache".
     */
    private fun isExactPartMatch(findThis: String, inThat: String?): Boolean {
        val pattern = Pattern.compile("\\b" + Pattern.quote(findThis) + "\\b", Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(inThat ?: "")
        return matcher.find()
    }

    private fun scoreMatches(scoresList: ArrayList<MatchScore>): Int {
        var score = 0
        for (ms in scoresList) {
            score += ms.value()
        }
        return score
    }

    /**
     * Splitting on single spaces leaves empty pieces wherever spaces repeat. Those pieces, words
     * under three characters and stop words are all dropped, so "pain in the knee" becomes "pain",
     * "knee".
     */
    private fun splitAndOmit(mString: String): ArrayList<String> {
        var arr = ArrayList<String>(mString.split(" ".toRegex()).dropLastWhile {
            it.isEmpty()
        })
        val iterator = arr.iterator()
        while (iterator.hasNext()) {
            val element = iterator.next()
            if (element.length < 3 || stopWords.contains(element)) {
                iterator.remove()
            }
        }
        return arr
    }

    /**
     * Stops at the strongest tier that matches: a whole-query exact match scores 100, else a
     * whole-query word start scores 9, else each significant word scores 3 (whole word) or 2 (word
     * start). For example, "knee" against "Knee pain" scores 9.
     */
    private fun compareQueryToTitle(query: String, title: String?): ArrayList<MatchScore> {
        val scoreList = ArrayList<MatchScore>()

        if (isExactMatch(query, title)) {
            scoreList.add( MatchScore.WHOLE_QUERY_TITLE_EXACT_MATCH)
        } else {
            if (isStartsWithMatch(query, title)) {
                scoreList.add( MatchScore.WHOLE_QUERY_TITLE_START_MATCH)
            } else {
                splitAndOmit(query).forEach {
                    if(isExactPartMatch(it, title)) {
                        scoreList.add( MatchScore.PART_QUERY_TITLE_EXACT_MATCH)
                    }
                    else if(isStartsWithMatch(it, title)){
                        scoreList.add( MatchScore.PART_QUERY_TITLE_START_MATCH)
                    }
                }
            }
        }
        return scoreList
    }

    /**
     * Body areas are joined into one string and matched only per query word, scoring 6 for a whole
     * word or 5 for a word start. An empty list scores nothing.
     */
    private fun compareQueryToBodyAreas(query: String, bodyareas: List<String>): ArrayList<MatchScore> {
        val scoreList = ArrayList<MatchScore>()
        val matchString = TextUtils.join(", ", bodyareas)

        splitAndOmit(query).forEach{
            if(isExactPartMatch(it, matchString)) {
                scoreList.add( MatchScore.PART_QUERY_BODY_AREA_EXACT_MATCH)
            }
            else if(isStartsWithMatch(it, matchString)) {
                scoreList.add( MatchScore.PART_QUERY_BODY_AREA_START_MATCH)
            }
        }

        return scoreList
    }

    /**
     * Uses the same tiers as the title match, with weights 9, 8, then 6 or 3 per word.
     */
    private fun compareQueryToCategory(query: String, category: String): ArrayList<MatchScore> {
        val scoreList = ArrayList<MatchScore>()

        if (isExactMatch(query, category)) {
            scoreList.add( MatchScore.WHOLE_QUERY_CATEGORY_EXACT_MATCH)
        } else {
            if (isStartsWithMatch(query, category)) {
                scoreList.add( MatchScore.WHOLE_QUERY_CATEGORY_START_MATCH)
            } else {
                splitAndOmit(query).forEach {
                    if(isExactPartMatch(it, category)) {
                        scoreList.add( MatchScore.PART_QUERY_CATEGORY_EXACT_MATCH)
                    }
                    else if(isStartsWithMatch(it, category)){
                        scoreList.add( MatchScore.PART_QUERY_CATEGORY_START_MATCH)
                    }
                }
            }
        }
        return scoreList
    }

    /**
     * Because the keywords are joined with ", ", the whole query only needs to be a word inside
     * some keyword, not an entire keyword. For example, "back" against ["lower back pain"] scores
     * 6. Otherwise a word start scores 3, or each query word scores 2 or 1.
     */
    private fun compareQueryToKeywords(query: String, keywords: List<String>): ArrayList<MatchScore> {
        val scoreList = ArrayList<MatchScore>()
        val matchString = TextUtils.join(", ", keywords)

        if (isExactPartMatch(query, matchString)) {
            scoreList.add( MatchScore.WHOLE_QUERY_KEYWORD_EXACT_MATCH)
        } else if (isStartsWithMatch(query, matchString)) {
            scoreList.add( MatchScore.WHOLE_QUERY_KEYWORD_START_MATCH)
        } else {
            splitAndOmit(query).forEach {
                if (isExactPartMatch(it, matchString)) {
                    scoreList.add(MatchScore.PART_QUERY_KEYWORD_EXACT_MATCH)
                } else if (isStartsWithMatch(it, matchString)) {
                    scoreList.add(MatchScore.PART_QUERY_KEYWORD_START_MATCH)
                }
            }
        }
        return scoreList
    }

    /**
     * With a minimum topic score of 2, a single keyword word-start match (worth 1) is not enough
     * to list a row.
     */
    companion object {
        private const val TAG = "ACSearch"
        private const val MINIMUM_QUERY_LENGTH = 3
        private const val MINIMUM_TOPIC_SCORE = 2
    }
}
