/*
 * Keeps an ordered list of ACActionElement cells for one host activity and converts it to and from
 * a JSON object with a "cells" array. fromJSON builds each element with the shared host and lets
 * the element parse its own object, and toJSON writes each element's JSON back in list order.
 */
package com.velvetro.acframework.data

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.json.JsonableBase
import org.json.JSONArray
import org.json.JSONObject

open class ACCellsBase(protected var host: ACHostActivity) : JsonableBase() {

  var cells = mutableListOf<ACActionElement>()
  protected set

  /**
   * An index outside 0 until cells.size throws.
   */
  operator fun get(pos: Int): ACActionElement {
    return this.cells[pos]
  }


  fun addCell(ae: ACActionElement) {
    this.cells.add(ae)
  }


  override fun fromJSON(jso: JSONObject) {
    try {
      if (jso.has(PROP_CELLS)) {

        val jcells = jso.getJSONArray(PROP_CELLS)
        // The list is cleared only when "cells" is present; if parsing fails partway, the list
        // keeps the elements parsed before the failure.
        this.cells.clear()
        val len = jcells.length()
        for (i in 0 until len) {
          val elem = ACActionElement(this.host)

          val jo = jcells.getJSONObject(i)
          elem.fromJSON(jo)
          this.cells.add(elem)
        }

      }
    } catch (e: Exception) {
      e.printStackTrace()
    }

  }

  /**
   * The output carries only the "cells" key, so other fields of a subclass are not written here.
   */
  override fun toJSON(): JSONObject {
    val jso = JSONObject()
    val arrCell = JSONArray()
    try {
      //add the cells
      for (elem in this.cells) {
        arrCell.put(elem.toJSON())
      }

      jso.put(PROP_CELLS, arrCell)

    } catch (e: Exception) {
      e.printStackTrace()
    }

    return jso
  }

  companion object {
    protected val PROP_CELLS = "cells"
  }
}
