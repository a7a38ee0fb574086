/*
 * Holds one person's health profile: identity, birthdate, gender, allergies, and lists of
 * medications and providers. It converts to and from JSON through JsonableBase, with fromJSON and
 * toJSON adding the self and complete flags, the two lists and gender on top of the base class's
 * shallow pass. Both catch any exception and print it. addProvider keeps one provider per type,
 * while medications are matched by id, ignoring case for removal and update but case-sensitively
 * for lookup. The age getters read year, month and day, which formatAndSetBirthdate sets alongside
 * the birthdate string.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

import android.util.Log

import com.velvetro.acframework.json.JsonableBase

import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.Years
import org.json.JSONArray
import org.json.JSONObject

class SCEHealthProfile : JsonableBase
{
    var id: String? = null
    var name: String? = null
    var birthdate: String? = null
    var isSelf: Boolean = false
    var isComplete: Boolean = false
    val medications = mutableListOf<SCEMedication>()
    val providers = mutableListOf<SCEProvider>()
    var gender: GenderType? = null
    var allergies: String? = null


    // Numeric birthdate parts read by the age getters, which add one to month, so month is
    // zero-based there. They must form a valid date before either getter is read, otherwise
    // LocalDate's constructor throws; the defaults, with day 0, do not.
    var year: Int = 0
    var month: Int = 0
    var day: Int = 0

    constructor(): super()
    {

    }

    constructor(jso: JSONObject): super()
    {
        fromJSON(jso)
    }

    // Counts full calendar years between the birthdate and today with Years.yearsBetween, so the
    // value rises only on the birthday itself; a stored month of 4 is taken as May.
    val ageInYears: Int
        get() {
            val birthdate = LocalDate(year, month+1, day)
            val now = LocalDate()
            return Years.yearsBetween(birthdate, now).years
        }

    // Rounds the age down to whole years, months or weeks; never less than one day
    val ageInDays: Int
        get() {
            val birthdate = LocalDate(year, month+1, day)
            val now = LocalDate()
            // Negative when the birthdate lies after today; that case falls through every branch
            // to the final return of 1.
            val days = Days.daysBetween(birthdate, now).days
            val fDays = days.toDouble()
            // Each branch needs strictly more than one unit, so an exact unit drops to the next
            // smaller one. For example, 400 days gives 365, exactly 365 gives 360 (12 × 30), 45
            // gives 30, 30 gives 28, and 10 gives 7.
            if (fDays/365.0 > 1.0) {
                return (Math.floor(fDays / 365.0) * 365.0).toInt()
            }
            else if (fDays/30.0 > 1.0){
                return (Math.floor(fDays/30.0) * 30.0).toInt()
            }
            else if (fDays/7.0 > 1.0){
                return (Math.floor(fDays/7.0) * 7.0).toInt()
            }
            else if (fDays/1.0 > 0){
                return (fDays).toInt()
            }
            return 1;
        }

    // The toString text is what toJSON writes and what fromJSON compares against,
    // case-sensitively.
    enum class GenderType(private val stringValue: String, private val intValue: Int) {
        MALE("Male", 0),
        FEMALE("Female", 1),
        ANY("Any", 2);

        override fun toString(): String {
            return this.stringValue
        }
    }

    // Zero-pads day and month to two digits and joins them with double hyphens, e.g. (2000, 4, 7)
    // gives "2000--04--07". The numeric fields take the arguments unchanged, so month should be
    // the zero-based value the age getters expect.
    fun formatAndSetBirthdate(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        var strDayOfMonth = Integer.toString(dayOfMonth)
        if (strDayOfMonth.length == 1) {
            strDayOfMonth = "0$strDayOfMonth"
        }

        var strMonthOfYear = Integer.toString(monthOfYear)
        if (strMonthOfYear.length == 1) {
            strMonthOfYear = "0$strMonthOfYear"
        }
        birthdate = "$year--$strMonthOfYear--$strDayOfMonth"
        this.year = year
        this.month = (monthOfYear)
        this.day = dayOfMonth
    }

    // Replaces, in place, the first provider whose type is the same object (===) as the new one's,
    // and appends otherwise. Providers added only through here therefore hold at most one per
    // type.
    fun addProvider(provider: SCEProvider) {
        if (providers.count() > 0) {
            for (i in 0 until this.providers.count()) {
                if (this.providers[i].type === provider.type) {
                    this.providers[i] = provider
                    return
                }
            }
        }
        this.providers.add(provider)
    }

    // Removes only the first provider of that type; the argument's other fields play no part.
    fun removeProvider(provider: SCEProvider) {
        for (i in 0 until this.providers.count()) {
            if (this.providers[i].type === provider.type) {
                this.providers.removeAt(i)
                break
            }
        }
    }

    // Returns the first provider of the given type, or logs at error level and returns null.
    fun getProvider(providerType: SCEProvider.ProviderType): SCEProvider? {
        for (i in 0 until this.providers.count()) {
            if (this.providers[i].type === providerType) {
                return this.providers[i]
            }
        }
        Log.e(TAG, "getProvider:: returning null for providerType $providerType")
        return null
    }

    // Appends without checking ids, so duplicates can occur; remove and update then act on the
    // first match only.
    fun addMedication(m: SCEMedication) {
        medications.add(m)
    }

    // Ids are compared ignoring case, and Kotlin's String?.equals treats two null ids as equal.
    fun removeMedication(m: SCEMedication) {
        for (i in 0 until medications.count()) {
            if (medications[i].id.equals(m.id, true)) {
                medications.removeAt(i)
                break
            }
        }
    }

    // Puts the argument at the first case-insensitive id match; with no match, nothing is added.
    fun updateMedication(m: SCEMedication) {
        for (i in 0 until medications.count()) {
            if (medications[i].id.equals(m.id, true)) {
                medications[i] = m
                break
            }
        }
    }

    // Unlike remove and update, this comparison is case-sensitive, so "A1" does not find "a1".
    fun getMedication(medId: String): SCEMedication? {
        for (i in 0 until this.medications.count()) {
            if (this.medications[i].id == medId) {
                return this.medications[i]
            }
        }
        Log.e(TAG, "getMedication:: returning null for medication $medId")
        return null
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            // The base class's shallow pass runs first; the keys handled below are the ones this
            // class adds.
            fromJSONShallow(jso)

            // Each key is applied only when present, so missing keys leave current values,
            // including both lists, as they were.
            if (jso.has(PROP_SELF))
                isSelf = jso.getBoolean(PROP_SELF)

            if (jso.has(PROP_COMPLETE))
                isComplete = jso.getBoolean(PROP_COMPLETE)

            //medications:
            if (jso.has(PROP_MEDICATIONS)) {
                val jsa = jso.getJSONArray(PROP_MEDICATIONS)
                // Cleared only after the array is found, so the JSON replaces the list rather than
                // appending to it.
                medications.clear()
                for (i in 0 until jsa.length()) {
                    medications.add(SCEMedication(jsa.getJSONObject(i)))
                }
            }
            //providers:
            if (jso.has(PROP_PROVIDERS)) {
                val jsa = jso.getJSONArray(PROP_PROVIDERS)
                providers.clear()
                for (i in 0 until jsa.length()) {
                    providers.add(SCEProvider(jsa.getJSONObject(i)))
                }
            }

            //handle gender
            if (jso.has(PROP_GENDER)){
                var storedGender = jso.getString(PROP_GENDER)
                if (storedGender == GenderType.MALE.toString()) {
                    gender = GenderType.MALE
                }
                else if (storedGender == GenderType.FEMALE.toString()) {
                    gender = GenderType.FEMALE
                }
                else if (storedGender == GenderType.ANY.toString()) {
                    gender = GenderType.ANY
                }
                else {
                    // An unknown gender text is logged and the previous value kept; "male" fails
                    // because matching is case-sensitive.
                    Log.e(TAG, "Error setting gender fromJSON(): " + jso.getString(PROP_GENDER))
                }
            }

        } catch (e: Exception) {
            // An exception stops parsing at that point, leaving fields already read set and the
            // rest unchanged.
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        try {
            // Both lists are always written, as empty arrays when empty, so a round trip through
            // fromJSON clears them; gender is written only when set.
            val jso = toJSONShallow()
            jso.put(PROP_SELF, isSelf)
            jso.put(PROP_COMPLETE, isComplete)

            //medications:
            var jsa = JSONArray()
            for (i in 0 until medications.count()) {
                jsa.put(medications[i].toJSON())
            }
            jso.put(PROP_MEDICATIONS, jsa)

            //providers:
            jsa = JSONArray()
            for (i in 0 until providers.count()) {
                jsa.put(providers[i].toJSON())
            }
            jso.put(PROP_PROVIDERS, jsa)

            //handle gender
            if (gender != null)
                jso.put(PROP_GENDER, gender?.toString())

            return jso
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure, callers get an empty object rather than a partial one.
            return JSONObject()
        }
    }

    // Compares name and birthdate ignoring case, gender by its text, and isSelf; id, allergies,
    // isComplete and the lists are not checked. A null name or birthdate on h always fails, even
    // when this one is null too, while two null genders match. Every mismatch, and a match, is
    // logged at error level.
    fun isExactMatch(h: SCEHealthProfile): Boolean {
        if (!(h.name != null && h.name!!.equals(this.name, ignoreCase = true))) {
            Log.e(TAG, "h.getName:" + h.name + ", this.getName:" + this.name)
            return false
        }
        if (!(h.birthdate != null && h.birthdate!!.equals(this.birthdate, ignoreCase = true))) {
            Log.e(TAG, "h.brithdate:" + h.birthdate + ", this.birthdate:" + this.birthdate)
            return false
        }
        if (!(h.gender?.toString().equals(this.gender?.toString(), ignoreCase = true))) {
            Log.e(TAG, "h.getGender().toString():" + h.gender?.toString() +
                    ", this.getGender().toString():" + this.gender?.toString())
            return false
        }
        if (!(h.isSelf == this.isSelf)) {
            Log.e(TAG, "h.isSelf:" + h.isSelf + ", this.isSelf:" + this.isSelf)
            return false
        }
        Log.e(TAG, "isExactMatch():: returning true")
        return true
    }

    companion object {

        const val TAG = "SCEHealthProfile"

        /**
         * JSON keys for the fields this class serializes itself.
         */
        const val PROP_MEDICATIONS = "medications"
        const val PROP_SELF = "self"
        const val PROP_PROVIDERS = "providers"
        const val PROP_GENDER = "gender"
        const val PROP_COMPLETE = "complete"
    }
}
