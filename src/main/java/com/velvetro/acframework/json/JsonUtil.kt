/*
 * Maps objects to and from org.json values by reflection over their public get and set methods. It
 * also has small helpers that parse strings and build or read JSON arrays. toJsonShallow collects
 * the values of primitive and String getters. toJson extends that result with one array for each
 * getter whose value casts to a List of Jsonable, converting each element with its own toJSON.
 * fromJsonShallow goes the other way, calling one-argument primitive or String setters whose
 * derived key is present in the object. All three derive keys the same way and skip methods
 * carrying JsonIgnore, so a matching getter and setter share a key.
 */
package com.velvetro.acframework.json

import android.util.Log
import com.velvetro.acframework.data.parseISODate
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.lang.reflect.InvocationTargetException
import java.util.Date

private const val TAG : String = "JsonUtilKt"

/**
 * Encode primitive properties as JSON. The following rules apply:
 *
 *   - Method with a name starting with *get*, having no parameters and returning a primitive type
 *     or a String becomes a key-value pair when *get* is stripped off and the first letter of the
 *     remaining name lowercased.
 *   - Methods marked with [JsonIgnore] and methods returning null are skipped.
 *
 */
fun toJsonShallow (obj : Any?) : JSONObject? {
    if (obj == null)
        return null
    val result = JSONObject()
    val methods = obj.javaClass.methods
    for (method in methods) {
        val methodName = method.name
        val type = method.returnType
        // Only primitive and String return types qualify here; boxed types such as Integer, lists
        // and nested objects are left for toJson.
        if (methodName.startsWith("get") && (type.isPrimitive || type == String::class.java)) {
            if (method.parameterTypes.isEmpty()) {
                val annotations = method.annotations
                if (annotations.filter { it.annotationClass == JsonIgnore::class }.isEmpty()) {
                    // The key drops the get prefix and lowercases the next letter: getUserName
                    // gives u plus serName, that is userName, and getX gives x.
                    var name = methodName.substring(3, 4).lowercase()
                    if (methodName.length > 4) {
                        name += methodName.substring(4)
                    }
                    // A getter that returns null leaves its key absent from the result rather than
                    // storing a null value.
                    if (method.invoke(obj) != null)
                        result.put(name, method.invoke(obj))
                }
            }
        }
    }
    return result
}

/**
 * Use primitive *setXXXX* methods to set values from a JSON object.
 *
 * See the [toJsonShallow].
 */
fun fromJsonShallow (obj : Any?, jso : JSONObject?) {
    if (obj == null || jso == null)
        return
    val methods = obj.javaClass.methods
    for (method in methods) {
        val methodName = method.name
        // Only single-parameter methods are considered, which also makes sure that
        // parameterTypes[0] below exists.
        if (method.parameterTypes.size != 1)
            continue
        val type = method.parameterTypes[0]
        if (methodName.startsWith("set") && (type.isPrimitive || type == String::class.java)) {
            val annotations = method.annotations
            if (annotations.filter { it.annotationClass == JsonIgnore::class }.isEmpty()) {
                var name = methodName.substring(3, 4).lowercase()
                if (methodName.length > 4) {
                    name += methodName.substring(4)
                }
                // A key missing from the JSON leaves that property unchanged.
                if (jso.has(name)) {
                    try {
                        when (type) {
                            // The JSONObject getters coerce values, so a numeric string can feed
                            // an Int setter. A value that cannot be coerced throws JSONException,
                            // which is not caught here and reaches the caller; only exceptions
                            // thrown inside the setter itself are logged.
                            Int::class.java -> method.invoke(obj, jso.getInt(name))
                            Long::class.java -> method.invoke(obj, jso.getLong(name))
                            // JSONObject has no float getter, so the double is narrowed to a
                            // Float.
                            Float::class.java -> method.invoke(obj, jso.getDouble(name).toFloat())
                            Double::class.java -> method.invoke(obj, jso.getDouble(name))
                            Boolean::class.java -> method.invoke(obj, jso.getBoolean(name))
                            String::class.java -> method.invoke(obj, jso.getString(name))
                            Date::class.java -> method.invoke(obj, parseISODate(jso.getString(name)))
                        }
                    } catch (e: InvocationTargetException) {
                        Log.e(TAG, "" + e.message)
                    }
                }
            }
        }
    }
}

/**
 * Null or empty input yields an empty object; otherwise the top-level value must be a JSON object,
 * or the cast throws ClassCastException.
 */
fun parseJSON(str: String?): JSONObject {
    if (str.isNullOrEmpty()) {
        return JSONObject()
    }
    val tokener = JSONTokener(str)
    return tokener.nextValue() as JSONObject
}

/**
 * Unlike parseJSON, null input gives null, and an empty string is not special-cased.
 */
fun parseJSONArray(str: String?): JSONArray? {
    if (str == null) {
        return null
    }
    val tokener = JSONTokener(str)
    return tokener.nextValue() as JSONArray
}

fun getStringArray(jso: JSONObject?, propertyName: String?): MutableList<String>? {
    // Returns null when the object, the name or the key is missing. If reading fails after the
    // list exists, the items read so far are returned.
    var cs: MutableList<String>? = null
    if (jso != null && propertyName != null && jso.has(propertyName)) {
        try {
            val jsa = jso.getJSONArray(propertyName)
            cs = ArrayList<String>(jsa.length())
            for (i in 0 until jsa.length()) {
                cs.add(jsa.getString(i))
            }
        } catch (e: Exception) {
            Log.e(TAG, "property $propertyName ${e.message}")
        }
    }
    return cs
}

/**
 * This extension compiles to a static method with the same JVM signature as the two-argument
 * function above, so it needs its own JVM name.
 */
@JvmName("getStringArrayOf")
fun JSONObject.getStringArray(propertyName: String?): MutableList<String>? = getStringArray(this, propertyName)

fun createJSONArray(list: List<String>?): JSONArray? {
    if (list == null) return null
    val jso = JSONArray()
    for (s in list) {
        jso.put(s)
    }
    return jso
}

fun toJson(o : Any) : JSONObject? {
    // Starts from the shallow result and adds one array for each list-valued getter.
    val result = toJsonShallow(o) ?: return null
    val methods = o.javaClass.methods
    for (method in methods) {
        val methodName = method.name
        if (methodName.startsWith("get") && method.parameterTypes.isEmpty()) {
            val annotations = method.annotations
            if (annotations.filter { it.annotationClass == JsonIgnore::class }.isEmpty()) {
                try {
                    // getters returning null are skipped
                    val itemList = method.invoke(o) as List<Jsonable>? ?: continue
                    val jsonArray = JSONArray()
                    for (item in itemList) {
                        jsonArray.put(item.toJSON())
                    }
                    var name = methodName.substring(3, 4).lowercase()
                    if (methodName.length > 4) {
                        name += methodName.substring(4)
                    }
                    result.put(name, jsonArray)
                } catch (cce : ClassCastException) {
                    // getters that do not return a list of Jsonable are skipped
                }
            }
        }
    }
    return result
}

/**
 * Each element is converted by its own toJSON; null input gives null rather than an empty array.
 */
fun getJsonableArray(ij: Iterable<Jsonable>?): JSONArray? {
    if (ij == null) return null
    val jso = JSONArray()
    for (s in ij) {
        jso.put(s.toJSON())
    }
    return jso
}

fun getIntArray(ci: Collection<Int>?): JSONArray? {
    if (ci == null) return null
    val jso = JSONArray()
    for (s in ci) {
        jso.put(s)
    }
    return jso
}

/**
 * This overload builds an array, while the two getStringArray functions above read one.
 */
fun getStringArray(cs: Collection<String>?): JSONArray? {
    if (cs == null) return null
    val jso = JSONArray()
    for (s in cs) {
        jso.put(s)
    }
    return jso
}
