package com.velvetro.ccframework.ccapi.model.view

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.JsonObject
import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.action.CCAction
import com.velvetro.ccframework.adapter.cc.dmenu.DynamicMenuRow
import org.json.JSONObject

/**
 * A menu element (tile, row or button). Menus are read with Gson, alert buttons with fromJSON;
 * both use the same keys. The "action" object holds the keys of the CC or AC action it runs.
 */
class CCAPIElement : JsonableBase(), DynamicMenuRow {
    var title: String? = null
    var subtitle: String? = null
    var style: String? = null
    var bg_color: String? = null
    var fg_color: String? = null
    var bg_img_def: CCAPIImageDef? = null
    var icon: CCAPIIcon? = null
    var disclosure: CCAPIIcon? = null
    var values: List<CCAPIValue>? = null
    var action: JsonObject? = null

    override val rowType: DynamicMenuRow.RowType
        get() = DynamicMenuRow.RowType.ROW
    override val id: Long
        get() = (title?.hashCode() ?: 0).toLong()
    override val rowTitle: String
        get() = title ?: ""
    override val rowTag: String
        get() = "R"

    /**
     * Fills this element from the same JSON that Gson reads for menus.
     */
    override fun fromJSON(jso: JSONObject) {
        GsonBuilder().registerTypeAdapter(CCAPIElement::class.java, InstanceCreator<CCAPIElement> { this })
            .create().fromJson(jso.toString(), CCAPIElement::class.java)
    }

    /**
     * The element's action as a CCAction; its getSubclassAction() gives the action of the JSON
     * "type" (no action gives the "nothing" action).
     */
    fun makeCCAction(host: CCHostActivity): CCAction {
        val ccAction = CCAction(host)
        ccAction.fromJSON(JSONObject(Gson().toJson(action ?: JsonObject())))
        return ccAction
    }
}
