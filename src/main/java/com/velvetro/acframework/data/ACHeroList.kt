/*
 * Models a hero list screen: an optional title and image, plus the cells held by the base class,
 * filled from JSON as soon as the object is built. fromJSON runs the base class parsing, then the
 * shallow fields, then the nested image object. load reads the same data from a file in the config
 * directory.
 */
package com.velvetro.acframework.data

import android.content.Context

import com.velvetro.acframework.ACHostActivity

import org.json.JSONObject

class ACHeroList
constructor(host: ACHostActivity, jso: JSONObject) : ACCellsBase(host) {

    //-- Visible Properties
    var title: String? = null
    var image: ACImage? = null
        protected set
    // Falls back to icon.png with no scaling when no image has been set or read.
    val imageSafe: ACImage
        get() = image ?: ACImage("icon.png", ACImage.ScaleMode.MODE_NONE)

    init {
        fromJSON(jso)
    }

    /**
     * - imageName: Image Name
     *
     * @param imageName
     * @return
     */
    fun setImage(imageName: String): ACHeroList {
        this.image = ACImage(imageName, ACImage.ScaleMode.MODE_NONE)
        return this
    }

    /**
     * - index: Index
     *
     * @param index
     */
    fun removeCell(index: Int) {
        // Throws IndexOutOfBoundsException when index lies outside the cells list.
        cells.removeAt(index)
    }

    //=============================================
    // To/From JSON
    public override fun fromJSON(jso: JSONObject) {
        try {
            super.fromJSON(jso)

            fromJSONShallow(jso)

            if (jso.has(PROP_IMAGE)) {
                image = ACImage(jso.getJSONObject(PROP_IMAGE), ACImage.ScaleMode.MODE_NONE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    //=============================================
    // Get From Config
    fun load(ctx: Context, fileName: String) {
        load(ctx, DIRECTORY, fileName)
    }

    companion object {

        private val TAG = "ACHeroList"
        private val DIRECTORY = "config"

        //=============================================
        // To/From JSON
        val PROP_IMAGE = "image"
    }
}
