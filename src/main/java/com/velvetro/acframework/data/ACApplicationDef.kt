/*
 * Holds app-wide settings that are read from and written to "application.json" in the "config"
 * directory through the base class's load and save. fromJSON leaves most fields to the base
 * class's shallow parse and reads the icon font list separately as a string array. The navigation
 * style is a free string: the three Boolean properties compare it, ignoring case, with the drawer,
 * main-menu and tabs constants, so a null or unknown style makes all three false.
 */
package com.velvetro.acframework.data

import android.content.Context
import com.velvetro.acframework.json.JsonableBase
import com.velvetro.acframework.json.getStringArray
import org.json.JSONObject

class ACApplicationDef : JsonableBase() {

  var urlScheme: String? = null
  var client_id: String? = null
  var gaPropertyId: String? = null
  var navigationStyle: String? = null
  var navigationResource: String? = null
  var icon_fonts: List<String>? = null

  val isDrawer: Boolean
    get() = PROP_NAVSTYLE_DRAWER.equals(this.navigationStyle, ignoreCase = true)

  val isMainMenu: Boolean
    get() = PROP_NAVSTYLE_MAIN_MENU.equals(this.navigationStyle, ignoreCase = true)

  val isTabs: Boolean
    get() = PROP_NAVSTYLE_TABS.equals(this.navigationStyle, ignoreCase = true)

  fun load(ctx: Context) {
    super.load(ctx, DIRECTORY, "application.json")
  }

  fun save(ctx: Context) {
    super.save(ctx, DIRECTORY, "application.json")
  }

  /**
   * Any exception is printed and swallowed, so a bad object leaves whatever fields were set before
   * the failure.
   */
  override fun fromJSON(jso: JSONObject) {
    try {
      super.fromJSONShallow(jso)

      // When the key is absent, icon_fonts keeps its previous value, which is null on a fresh
      // object.
      if (jso.has(PROP_ICON_FONTS)) {
        this.icon_fonts = jso.getStringArray(PROP_ICON_FONTS)
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }

  }

  override fun toString(): String {
    // icon_fonts is not included, and null fields print as "null".
    return this.urlScheme + " " + this.client_id + " " + this.gaPropertyId + " " + this.navigationStyle + " " + this.navigationResource
  }

  companion object {
    private val DIRECTORY = "config"

    val PROP_NAVSTYLE_DRAWER = "drawer"
    val PROP_NAVSTYLE_MAIN_MENU = "main-menu"
    val PROP_NAVSTYLE_TABS = "tabs"

    val PROP_ICON_FONTS = "icon_fonts"
  }
}
