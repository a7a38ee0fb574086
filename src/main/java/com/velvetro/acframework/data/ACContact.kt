/*
 * Describes one contact, with its text fields, coordinates kept as strings and an optional image,
 * loaded from a named file under "config/data" through the base class. fromJSON runs the base
 * class's full parse and then its shallow parse, and builds the image as an ACImage with MODE_NONE
 * when an "image" key is present.
 */
package com.velvetro.acframework.data

import android.content.Context
import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class ACContact : JsonableBase {
  var title: String? = null
  var phone: String? = null
  var address: String? = null
  var addressreturns: String? = null
  var maps_url: String? = null
  var website: String? = null
  var latitude: String? = null
  var longitude: String? = null

  var image: ACImage? = null

  constructor() {}

  /**
   * Parses at once, so this object is filled as soon as it is built.
   */
  constructor(jso: JSONObject) {
    this.fromJSON(jso)
  }

  override fun fromJSON(jso: JSONObject) {
    try {
      super.fromJSON(jso)

      super.fromJSONShallow(jso)

      if (jso.has(PROP_IMAGE)) {
        image = ACImage(jso.getJSONObject(PROP_IMAGE), ACImage.ScaleMode.MODE_NONE)
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }

  }

  fun load(ctx: Context, fileName: String) {
    super.load(ctx, DIRECTORY, fileName)
  }

  companion object {
    private val TAG = "ACContact"
    private val DIRECTORY = "config/data"

    val PROP_IMAGE = "image"
  }


}
