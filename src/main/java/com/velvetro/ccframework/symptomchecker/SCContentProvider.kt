package com.velvetro.ccframework.symptomchecker

import android.widget.ImageView
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.asset.getFileString
import com.velvetro.acframework.asset.setDrawable
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.ccapi.model.data.AppLocale
import com.velvetro.ccframework.symptomchecker.data.content.SCBodyAreaList
import com.velvetro.ccframework.symptomchecker.data.content.SCCategoryIndex
import com.velvetro.ccframework.symptomchecker.data.content.SCDosage
import com.velvetro.ccframework.symptomchecker.data.content.SCFirstAid
import com.velvetro.ccframework.symptomchecker.data.content.SCPAMTitle
import com.velvetro.ccframework.symptomchecker.data.content.SCSpecialTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCTitle
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic
import org.json.JSONArray
import org.json.JSONObject

/**
 * The symptom-checker content of a locale, read from cc/<scapi_locale>/sc/ (a copy in the app's
 * files folder first, then the bundled assets): titles.json, bodyareas.json, topic/<id>.json,
 * specialtopic/<id>.json, dosages.json, firstaid.json, pam_titles.json, pam_categories.json,
 * homunculus/<kind>.html and img/<name>.png. List rows carry the parsed item as their object and
 * its numeric id as their id; title lists are sorted by title.
 */
class SCContentProvider(locale: AppLocale, private val host: CCHostActivity) {

    private val lang = locale.scapi_locale ?: ""

    private val titles: List<SCTitle> by lazy { items("titles.json", "titles") { SCTitle(it) }.sortedBy { it.title } }
    private val bodyAreas: SCBodyAreaList by lazy { SCBodyAreaList(json("bodyareas.json") ?: JSONObject()) }
    private val firstAid: List<SCFirstAid> by lazy { items("firstaid.json", "firstaid") { SCFirstAid(it) }.sortedBy { it.title } }
    private val pamTitles: List<SCPAMTitle> by lazy { items("pam_titles.json", "titles") { SCPAMTitle(it) }.sortedBy { it.title } }

    fun getPedTitles(): List<CCRowData> = titles.filter { it.isPediatric }.map { row(it.title, it.id, it) }

    fun getAdultTitles(): List<CCRowData> = titles.filter { !it.isPediatric }.map { row(it.title, it.id, it) }

    /**
     * Titles of a body area (by its title) for children or adults; gender "M" or "F" leaves out
     * the topics of the other gender.
     */
    fun getBodyAreaTopicList(bodyArea: String, isChild: Boolean, genderCode: String): List<CCRowData> =
        titles.filter { t ->
            t.isPediatric == isChild && t.bodyAreas.any { it.equals(bodyArea, true) } &&
                (t.gender == "B" || t.gender == genderCode || (genderCode != "M" && genderCode != "F"))
        }.map { row(it.title, it.id, it) }

    fun getTopic(id: String): SCTopic? = json("topic/$id.json")?.let { SCTopic(it, this) }

    fun getSpecialTopic(id: String): SCSpecialTopic? = json("specialtopic/$id.json")?.let { SCSpecialTopic(it) }

    fun getBodyAreaIndex(isChild: Boolean): SCCategoryIndex? = SCCategoryIndex(isChild, bodyAreas)

    /**
     * The body areas as a JSON object of id to title, for the homunculus page's labels.
     */
    fun getBodyAreaText(): String? {
        val jso = JSONObject()
        for (i in 0 until bodyAreas.size()) {
            bodyAreas[i]?.let { jso.put(it.id ?: "", it.title) }
        }
        return jso.toString()
    }

    /**
     * The homunculus page of "child", "adult", "male" or "female".
     */
    fun getHomunculus(kind: String): String? = getFileString(host, DIR, "$SC/homunculus/$kind.html", lang)

    fun getDosages(isPeds: Boolean): List<SCDosage>? =
        items("dosages.json", if (isPeds) "pediatric" else "adult") { SCDosage(it) }.sortedBy { it.order }

    fun getDosage(id: String): SCDosage? = (getDosages(true).orEmpty() + getDosages(false).orEmpty()).find { it.id == id }

    /**
     * Life-threatening topics only, or all first-aid topics.
     */
    fun getFirstAidList(lifeThreatening: Boolean): List<CCRowData> =
        firstAid.filter { !lifeThreatening || it.isLifethreatening }.map { row(it.title, it.id, it) }

    fun getPAMTitleRows(): List<CCRowData> = pamTitles.map { row(it.title, it.id, it) }

    /**
     * The parent-advice categories.
     */
    fun getCategoryIndex(): SCCategoryIndex? = SCCategoryIndex(json("pam_categories.json")?.optJSONArray("categories"))

    /**
     * Parent-advice titles of a category (by its title).
     */
    fun getCategoryTopicList(category: String): List<CCRowData> =
        pamTitles.filter { it.category == category }.map { row(it.title, it.id, it) }

    fun getPAMTopic(id: Int): SCSpecialTopic? = getSpecialTopic(id.toString())

    fun setRoundedApiDrawable(fileName: String, iv: ImageView): Boolean {
        return setDrawable(host, "$DIR/$lang/$SC/img/$fileName", iv, false)
    }

    private fun json(fileName: String): JSONObject? = getFileJSON(host, DIR, "$SC/$fileName", lang)

    private fun <T> items(fileName: String, key: String, make: (JSONObject) -> T): List<T> {
        val jsa = json(fileName)?.optJSONArray(key) ?: JSONArray()
        return (0 until jsa.length()).map { make(jsa.getJSONObject(it)) }
    }

    private fun row(title: String?, id: String?, item: Any): CCRowData =
        CCRowData(title ?: "", id?.toIntOrNull() ?: (title ?: "").hashCode()).setObject(item)

    companion object {
        private const val DIR = "cc"
        private const val SC = "sc"
    }
}
