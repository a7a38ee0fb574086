/*
 * Picks localized strings from string-array resources according to whom an encounter or health
 * profile concerns, or formats an age in days in its largest exact unit. Each array-based overload
 * indexes the array with the companion constants. The resource arrays must therefore keep that
 * element order: self, child and user for person strings, and singular/plural pairs for years,
 * months, weeks and days. The user entry is a format string that receives the name.
 */
package com.velvetro.ccframework.util

import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile

class CCLocalizationHelper(val acHost: ACHostActivity) {

  /**
   * With no name, a child encounter uses the child entry and any other age group uses the self
   * entry; a named encounter uses self for the user's own profile, otherwise the user entry filled
   * with the name.
   */
  fun getFlexibleString(resourceId: Int, encounter: SCEEncounter): String {
    var message = ""
    val messages = acHost.resources.getStringArray(resourceId)

    if (encounter.name == null) {
      if (encounter.ageGroup == SCEEncounter.AgeGroup.CHILD) {
        message = messages[ARRAY_POSITION_CHILD]
      } else {
        message = messages[ARRAY_POSITION_SELF]
      }
    } else if (encounter.isHealthProfileSelf) {
      message = messages[ARRAY_POSITION_SELF]
    } else {
      message = String.format(messages[ARRAY_POSITION_USER], encounter.name)
    }
    return message
  }

  fun getFlexibleString(resourceId: Int, healthProfile: SCEHealthProfile): String {
    var message = ""
    val messages = acHost.resources.getStringArray(resourceId)

    if (healthProfile.isSelf) {
      message = messages[ARRAY_POSITION_SELF]
    } else {
      message = String.format(messages[ARRAY_POSITION_USER], healthProfile.name)
    }
    return message
  }

  fun getFlexibleString(resourceId: Int, ageInDays: Int): String {
    var ageSuffix = ""
    var ageValue = ""
    var message = ""
    val ages = acHost.resources.getStringArray(resourceId)

    // Units are tried from largest to smallest and the first exact divisor wins: 730 gives 2
    // years, 60 gives 2 months, 14 gives 2 weeks and 45 gives 45 days. Zero is divisible by 365,
    // so it yields the years-plural entry with value 0.
    if (ageInDays % 365 == 0) {
      val years = ageInDays / 365
      if (years == 1) {
        ageSuffix = ages[ARRAY_POSITION_AGE_YEARS_SINGULAR]
      } else {
        ageSuffix = ages[ARRAY_POSITION_AGE_YEARS_PLURAL]
      }
      ageValue = "" + years.toString()
    } else if (ageInDays % 30 == 0) {
      val months = ageInDays / 30
      if (months == 1) {
        ageSuffix = ages[ARRAY_POSITION_AGE_MONTHS_SINGULAR]
      } else {
        ageSuffix = ages[ARRAY_POSITION_AGE_MONTHS_PLURAL]
      }
      ageValue = "" + months.toString()
    } else if (ageInDays % 7 == 0) {
      val weeks = ageInDays / 7
      if (weeks == 1) {
        ageSuffix = ages[ARRAY_POSITION_AGE_WEEKS_SINGULAR]
      } else {
        ageSuffix = ages[ARRAY_POSITION_AGE_WEEKS_PLURAL]
      }
      ageValue = "" + weeks.toString()
    } else {
      if (ageInDays == 1) {
        ageSuffix = ages[ARRAY_POSITION_AGE_DAYS_SINGULAR]
      } else {
        ageSuffix = ages[ARRAY_POSITION_AGE_DAYS_PLURAL]
      }
      ageValue = "" + ageInDays.toString()
    }

    // The chosen array entry is itself the format string and takes the number as a string
    // argument.
    message = String.format(ageSuffix, ageValue)
    return message
  }

  fun getFlexibleString(resourceId: Int, name: String): String {
    var message = acHost.getString(resourceId, name)

    if (message == null) message = ""

    return message
  }

  companion object {
    const val ARRAY_POSITION_SELF = 0
    const val ARRAY_POSITION_CHILD = 1
    const val ARRAY_POSITION_USER = 2

    const val ARRAY_POSITION_AGE_YEARS_SINGULAR = 0
    const val ARRAY_POSITION_AGE_YEARS_PLURAL = 1
    const val ARRAY_POSITION_AGE_MONTHS_SINGULAR = 2
    const val ARRAY_POSITION_AGE_MONTHS_PLURAL = 3
    const val ARRAY_POSITION_AGE_WEEKS_SINGULAR = 4
    const val ARRAY_POSITION_AGE_WEEKS_PLURAL = 5
    const val ARRAY_POSITION_AGE_DAYS_SINGULAR = 6
    const val ARRAY_POSITION_AGE_DAYS_PLURAL = 7
  }
}
