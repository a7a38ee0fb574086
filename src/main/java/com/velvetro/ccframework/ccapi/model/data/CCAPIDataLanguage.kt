/*
 * Holds one language entry: a language code, an active flag, and four stages (released, client QA,
 * QA and edit), each with a numeric version id and an optional nested CCAPIDataVerDef. The
 * constructor fills the object through fromJSON, and toJSON writes the nested definitions back.
 * The find methods map a stage status string to its id, its modified time or its app version
 * string, or map an id back to its status. localeFromString turns the stored language code into a
 * Locale.
 */
package com.velvetro.ccframework.ccapi.model.data

import android.util.Log
import com.velvetro.acframework.json.JsonableBase
import java.util.Locale
import org.json.JSONObject

/**
 * Every instance is built from JSON, and the init block runs fromJSON once during construction.
 */
class CCAPIDataLanguage(jso : JSONObject) : JsonableBase()
{
    companion object
    {
        private const val TAG : String = "CCAPIDataLanguage"

        // Stage status strings. The find methods compare them case-insensitively, so "30_qa"
        // matches VER_QA, but the numeric prefix must be present.
        const val VER_PUB : String = "70_RELEASED"
        const val VER_PREV : String = "50_CL_QA"
        const val VER_QA : String = "30_QA"
        const val VER_EDIT : String = "10_EDIT"

        private const val PROP_PUB_VER_DEF : String = "pub_ver_def"
        private const val PROP_PREV_VER_DEF : String = "prev_ver_def"
        private const val PROP_QA_VER_DEF : String = "qa_ver_def"
        private const val PROP_EDIT_VER_DEF : String = "edit_ver_def"
    }

    var lang : String = ""
    var active : Boolean = false

    /**
     * Version id of each stage. The default 0 is also what findVerIdByStatus returns for an
     * unknown status, so a 0 result can mean either case.
     */
    var pub_ver : Int = 0
    var pub_ver_def : CCAPIDataVerDef? = null

    var prev_ver : Int = 0
    var prev_ver_def : CCAPIDataVerDef? = null

    var qa_ver : Int = 0
    var qa_ver_def : CCAPIDataVerDef? = null

    var edit_ver : Int = 0
    var edit_ver_def : CCAPIDataVerDef? = null

    /**
     * This block must stay below the property declarations, because Kotlin runs initializers in
     * order and a later initializer would overwrite what fromJSON set.
     */
    init
    {
        fromJSON(jso)
    }

    //returns a Locale from lang: string
    fun getLocale():Locale
    {
        return localeFromString(this.lang)
    }

    /**
     * Nothing in this class assigns lang, active or the *_ver ids. Beyond fromJSONShallow, it
     * reads only the four *_ver_def objects.
     */
    override fun fromJSON(jso: JSONObject)
    {
        try
        {
            fromJSONShallow(jso)

            // A missing key leaves the current definition as it is, which is null on first
            // construction.
            if (jso.has(PROP_PUB_VER_DEF))
            {
                pub_ver_def = CCAPIDataVerDef(jso.getJSONObject(PROP_PUB_VER_DEF))
            }

            if (jso.has(PROP_PREV_VER_DEF))
            {
                prev_ver_def = CCAPIDataVerDef(jso.getJSONObject(PROP_PREV_VER_DEF))
            }

            if (jso.has(PROP_QA_VER_DEF))
            {
                qa_ver_def = CCAPIDataVerDef(jso.getJSONObject(PROP_QA_VER_DEF))
            }

            if (jso.has(PROP_EDIT_VER_DEF))
            {
                edit_ver_def = CCAPIDataVerDef(jso.getJSONObject(PROP_EDIT_VER_DEF))
            }
        }
        catch (e:Exception)
        {
            // An exception stops the remaining keys, so definitions parsed before the failure stay
            // set and later ones keep their old values.
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject
    {
        try
        {
            val jso = super.toJSONShallow()

            // Only non-null definitions are written, so a key that was absent on read is also
            // absent on write.
            pub_ver_def?.let{
                jso.put(PROP_PUB_VER_DEF, it.toJSON())
            }

            prev_ver_def?.let{
                jso.put(PROP_PREV_VER_DEF, it.toJSON())
            }

            qa_ver_def?.let{
                jso.put(PROP_QA_VER_DEF, it.toJSON())
            }

            edit_ver_def?.let{
                jso.put(PROP_EDIT_VER_DEF, it.toJSON())
            }

            return jso
        }
        catch (e:Exception)
        {
            e.printStackTrace()
            // Any failure yields an empty object rather than a partial one.
            return JSONObject()
        }
    }

    //find the ver id from the status, ie. released version pub_ver.
    fun findVerIdByStatus(status:String):Int
    {
        // For "30_QA", qa_ver is returned; for a string matching no stage, the 0 default is
        // returned after an error log.
        var ver_id = 0

        if (status.equals(VER_EDIT, true))
        {
            Log.i(TAG, "findVerIdByStatus() returning edit_ver ${this.edit_ver}")
            ver_id = this.edit_ver
        }
        else if (status.equals(VER_QA, true))
        {
            Log.i(TAG, "findVerIdByStatus() returning qa_ver ${this.qa_ver}")
            ver_id = this.qa_ver
        }
        else if (status.equals(VER_PREV, true))
        {
            Log.i(TAG, "findVerIdByStatus() returning prev_ver ${this.prev_ver}")
            ver_id = this.prev_ver
        }
        else if (status.equals(VER_PUB, true))
        {
            Log.i(TAG, "findVerIdByStatus() returning pub_ver ${this.pub_ver}")
            ver_id = this.pub_ver
        }
        else
        {
            Log.e(TAG, "did not find ver for status: ${status}")
        }

        return ver_id
    }

    //find the ver status from id
    fun findVerStatusById(id:Int):String?
    {
        // The checks run in the order edit, qa, prev, pub, and the first equal id wins. If
        // edit_ver and pub_ver are both 5, id 5 gives VER_EDIT, and id 0 gives VER_EDIT while
        // edit_ver is still unset.
        var status:String? = null

        if (id == edit_ver)
        {
            status = VER_EDIT
        }
        else if (id == qa_ver)
        {
            status = VER_QA
        }
        else if (id == prev_ver)
        {
            status = VER_PREV
        }
        else if (id == pub_ver)
        {
            status = VER_PUB
        }
        else
        {
            Log.e(TAG, "did not find ver for id: ${id}")
        }

        return status
    }

    //returns the modified value of the ver given a status
    fun findModified(status:String):Long
    {
        var modified:Long = 0

        try
        {
            if (status.equals(VER_EDIT, true))
            {
                // If the matching definition is null, the elvis returns the 0 default immediately
                // instead of reaching the catch.
                modified = this.edit_ver_def?.modified ?: return modified
            }
            else if (status.equals(VER_QA, true))
            {
                modified = this.qa_ver_def?.modified ?: return modified
            }
            else if (status.equals(VER_PREV, true))
            {
                modified = this.prev_ver_def?.modified ?: return modified
            }
            else if (status.equals(VER_PUB, true))
            {
                modified = this.pub_ver_def?.modified ?: return modified
            }
            else
            {
                Log.e(TAG, "did not find modified for status: ${status}, returning 0")
            }
        }
        catch (e:Exception)
        {
            Log.e(TAG, "did not find modified for status (null def): ${status}, returning 0")
            e.printStackTrace()
        }

        return modified
    }

    //returns the fw_ver_and of the ver given a status
    fun findAppVer(status:String):String
    {
        // The fallback "0.0.0" is returned for an unknown status, or when any link in the chain
        // (stage definition, app_ver_and_def or versionString) is null.
        var fw_ver_and:String = "0.0.0"

        try
        {
            if (status.equals(VER_EDIT, true))
            {
                fw_ver_and = this.edit_ver_def?.app_ver_and_def?.versionString ?: return fw_ver_and
            }
            else if (status.equals(VER_QA, true))
            {
                fw_ver_and = this.qa_ver_def?.app_ver_and_def?.versionString ?: return fw_ver_and
            }
            else if (status.equals(VER_PREV, true))
            {
                fw_ver_and = this.prev_ver_def?.app_ver_and_def?.versionString ?: return fw_ver_and
            }
            else if (status.equals(VER_PUB, true))
            {
                fw_ver_and = this.pub_ver_def?.app_ver_and_def?.versionString ?: return fw_ver_and
            }
            else
            {
                Log.e(TAG, "did not find fw_ver_and for status: ${status}, returning \"0.0.0\"")
            }
        }
        catch (e:Exception)
        {
            Log.e(TAG, "did not find fw_ver_and for status (null def): ${status}, returning \"0.0.0\"")
            e.printStackTrace()
        }

        return fw_ver_and
    }
}

/**
 * A blank string gives en-US. Otherwise the code is split on '-' and only the first and last parts
 * are used.
 */
fun localeFromString(localeString:String):Locale
{
    if (localeString.isBlank())
    {
        return Locale("en", "US")
    }

    try
    {
        // "en" gives Locale("en"), and "en-US" gives Locale("en", "US"). "zh-Hant-TW" gives
        // Locale("zh", "TW") and drops the middle part, while "en_US" is not split and becomes the
        // language alone.
        val list = localeString.split('-')

        return if (list.size == 1)
        {
            Locale(list.first(),)
        }
        else
        {
            Locale(list.first(), list.last())
        }
    }
    catch (e:Exception)
    {
        // Any exception during parsing falls back to the same en-US default as a blank input.
        return Locale("en", "US")
    }
}
