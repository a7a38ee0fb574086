/*
 * Holds an image name with optional render width, height, color and scale mode, and reads and
 * writes itself as JSON through JsonableBase. The ScaleMode enum is stored as the lowercase
 * strings in the companion object.
 */
package com.velvetro.acframework.data

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class ACImage : JsonableBase {

    var name: String? = null
    var scaleMode: String? = null
    var renderWidth: String? = null
    var renderHeight: String? = null
    var renderColor: String? = null

    enum class ScaleMode{
        MODE_NONE,
        MODE_FIT,
        MODE_STRETCH
    }

    constructor(name: String, mode: ScaleMode){
        this.name = name;
        setScaleMode(mode);
    }

    constructor(jso: JSONObject, mode: ScaleMode){
        fromJSON(jso);
        setScaleMode(mode);
    }

    constructor(jso: JSONObject){
        fromJSON(jso);
    }

    /**
     * MODE_NONE matches neither branch, so scaleMode keeps its prior value, which is null for a
     * name-built image. Returns this so calls can be chained.
     */
    fun  setScaleMode(value: ScaleMode):ACImage{
        if(value == ScaleMode.MODE_FIT){
            this.scaleMode = MODE_FIT;
        }else if(value == ScaleMode.MODE_STRETCH){
            this.scaleMode = MODE_STRETCH;
        }
        return this;
    }

    companion object {
        val MODE_NONE = "none";
        val MODE_FIT = "fit";
        val MODE_STRETCH = "stretch";
    }
}
