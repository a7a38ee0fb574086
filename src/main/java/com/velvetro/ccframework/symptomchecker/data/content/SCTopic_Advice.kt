package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.symptomchecker.SCContentProvider
import java.util.Locale
import java.util.Stack
import org.json.JSONObject

/**
 * isPeds selects which dosage list cp returns for adjustedText; the constructor parses the JSON
 * straight away.
 */
@Suppress("MemberVisibilityCanPrivate")
class SCTopic_Advice (jso: JSONObject, val isPeds : Boolean, val cp : SCContentProvider) : JsonableBase() {
    var title: String? = null
    var text: String? = null
    var footer: String? = null

    init {
        fromJSON(jso)
    }

    /**
     * Rewrites the list markup of the advice text into line breaks, numbers and bullets
     * so that it can be sent as an e-mail body.
     */
    fun getAdviceEmail() : String {
        // When text is null the buffer starts at 64 characters and the loop below scans an empty
        // string, so the result is empty.
        val len = if (text != null) text?.length else 64
        val sb = StringBuilder(len!!)
        var tag = Tag()
        tag.start = 0
        val list = Stack<Tag>()
        var idx = 0
        var list_member = 0
        var lvl = 0
        // The loop ends when getNextTag finds no further tag, which leaves start at -1; the text
        // after the last tag is added after the loop.
        while (tag.start >= 0) {
            tag = getNextTag(text ?: "", idx)
            if (tag.start >= 0) {
                sb.append(text?.subSequence(idx, tag.start))
                if ("ol" == tag.name) {
                    sb.append("<br>")
                    lvl++
                    list_member = 1
                    list.push(tag)
                } else if ("li" == tag.name) {
                    // An item outside any list is written as a bullet item.
                    val parent = list.lastOrNull()
                    if ("ol" == parent?.name) {
                        sb.append("<br>")
                        addTabs(sb, lvl)
                        sb.append(list_member)
                        sb.append(".&nbsp;&nbsp;")
                        list_member++
                    } else {
                        sb.append("<br>")
                        addTabs(sb, lvl)
                        sb.append("&bull;&nbsp;&nbsp;")
                    }
                } else if ("ul" == tag.name) {
                    lvl++
                    list.push(tag)
                } else if ("/li" == tag.name) {
                    // closing list items produce no output
                } else if ("/ul" == tag.name) {
                    // A closing tag of a list that was never opened is dropped.
                    if (list.removeLastOrNull() != null) lvl--
                } else if ("/ol" == tag.name) {
                    if (list.removeLastOrNull() != null) lvl--
                } else {
                    // Any other tag is written back as it stands, attributes included.
                    sb.append(text?.subSequence(tag.start, tag.end + 1))
                }
                // Scanning continues just past the ">" of the tag that was handled.
                idx = tag.end + 1
            }
        }
        sb.append(text?.substring(idx) ?: "")
        return sb.toString()
    }

    private fun getNextTag(src : String, fromIdx : Int) : Tag {
        val ret = Tag()
        ret.start = src.indexOf("<", fromIdx)
        if (ret.start > -1) {
            ret.end = src.indexOf(">", ret.start)
            if (ret.end > ret.start) {
                ret.name = src.substring(ret.start + 1, ret.end).lowercase(Locale.getDefault())
                if (ret.name.startsWith("/")) {
                    ret.closing = true
                }
            } else {
                // A "<" with no ">" after it is plain text, and no tag follows it.
                ret.start = -1
            }
        }
        return ret
    }

    private fun addTabs(sb : StringBuilder, lvl : Int) {
        var i = 0
        while (i < lvl) {
            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
            i++
        }
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            // Both capitalisations are replaced, because String.replace is case-sensitive.
            text = text?.replace("Ibuprofeno", "Ibuprofén")
            text = text?.replace("ibuprofeno", "ibuprofén")
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /** The advice text with generic and brand dosage names turned into dosage:// links. */
    val adjustedText : String
        get() {
            val alldosages = cp.getDosages(isPeds)
            var ret = text ?: ""
            if (alldosages != null) {
                for (dosage in alldosages) {
                    val genericname = dosage.nameGeneric
                    if (genericname.isNotEmpty()) {
                        // The name is matched as plain text, and the capitalised and lower-case
                        // forms separately; a name already in lower case is linked once.
                        ret = ret.replace(genericname, "<a href=\"dosage://$genericname\">$genericname</a>")
                        if (genericname != genericname.lowercase(Locale.getDefault())) {
                            ret = ret.replace(genericname.lowercase(Locale.getDefault()), "<a href=\"dosage://" + genericname + "\">" + genericname.lowercase(Locale.getDefault()) + "</a>")
                        }
                    }
                    val brandnames = dosage.getNameBrandList()
                    if (brandnames != null) {
                        var i = 0
                        val len = brandnames.size
                        while (i < len) {
                            // Brand names link to the generic name's dosage URL, not to their own.
                            ret = ret.replace(brandnames[i], "<a href=\"dosage://$genericname\">" + brandnames[i] + "</a>")
                            i++
                        }
                    }
                }
            }
            return ret
        }

    /**
     * start and end hold the positions of "<" and ">", and are -1 when not found; "<li>" at
     * position 5 gives end 8 and length() 3.
     */
    private inner class Tag {
        var closing: Boolean = false
        var start: Int = -1
        var end: Int = -1
        var name: String = ""
        fun length(): Int {
            return end - start
        }
    }
}
