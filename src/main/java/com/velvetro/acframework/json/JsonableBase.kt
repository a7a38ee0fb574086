package com.velvetro.acframework.json

import android.content.Context
import android.util.Log
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.asset.putFileJSON
import org.json.JSONObject

/**
 * Base class for JSON objects.
 *
 * Use methods of this class when implementation of the JSON mapping methods is not required.
 * These methods will figure out what methods to call for obtaining JSON and other data.
 *
 * @see com.velvetro.acframework.json.JsonIgnore
 * @see com.velvetro.acframework.json.Jsonable
 */
abstract class JsonableBase() : Jsonable {

    companion object {
        const val JSON_EXT: String = ".json"
        private const val TAG : String = "JsonableBase"
    }

    /**
     * Obtain JSON data by invoking the primitive getters of this instance.
     *
     * See [toJsonShallow] for details.
     */
    fun toJSONShallow () : JSONObject {
        // Never null here because this is not null; the fallback only satisfies the type.
        return toJsonShallow(this) ?: JSONObject()
    }

    /**
     * Obtain data from JSON by invoking the primitive setters of this instance.
     *
     * See [fromJsonShallow] for details.
     */
    fun fromJSONShallow (jso : JSONObject) {
        fromJsonShallow(this, jso)
    }

    override fun toJSON(): JSONObject {
        // Any exception, including one thrown inside a getter, discards the whole result and
        // yields an empty object.
        return try {
            toJson(this)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "" + e.message)
            null
        } ?: JSONObject()
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            // Setters run one by one, so fields set before an exception keep their new values.
            fromJSONShallow(jso = jso)
        } catch (e: Exception) {
            Log.e(TAG, "" + e.message)
        }
    }

    /**
     * If JSON asset file exists in the given directory, read and convert data from that file.
     *
     * If the file does not exist or the structure does not match the object, gracefully ignore
     * the error (and do not change the object properties).
     *
     * @param ctx asset context
     * @param directory subdirectory name where the file supposed to be located
     * @param fileName file name  (typically, it has *.json* extension but it does not have to be so)
     */
    fun load(ctx : Context, directory : String, fileName : String) {
        // A null result leaves the object unchanged.
        val jso = getFileJSON(ctx, directory, fileName)
        if (jso != null) {
            fromJSON(jso)
        }
    }

    /**
     * Convert object to JSON and save to a file.
     *
     * @param ctx asset context
     * @param directory subdirectory name where the file is saved
     * @param fileName file name  (typically, it has *.json* extension but it does not have to be so)
     */
    fun save(ctx : Context, directory : String, fileName: String) {
        // If conversion fails, an empty object is still written to the file.
        putFileJSON(ctx, directory, fileName, toJSON())
    }
}
