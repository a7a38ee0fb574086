package com.velvetro.ccframework.util

import java.util.Random

object CCNumberUtil
{
  const val SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"

  // Returns 10 characters from SALTCHARS. nextFloat is below 1, so the index stays within 0..35.
  @Suppress("SpellCheckingInspection")
  fun generateId(): String
  {
    val salt = StringBuilder()
    val rnd = Random()
    while (salt.length < 10)
    { // length of the random string.
      val index = (rnd.nextFloat() * SALTCHARS.length).toInt()
      salt.append(SALTCHARS[index])
    }
    return salt.toString()
  }

  // Returns -1, 0 or 1 and compares dot-separated parts numerically, so "1.2.10" is greater than
  // "1.2.9". Trailing empty parts are dropped, so "1.2." equals "1.2".
  @Suppress("SpellCheckingInspection")
  fun versionCompare(str1: String, str2: String): Int
  {
    val vals1 = str1.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    val vals2 = str2.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    var i = 0
    // set index to first non-equal ordinal or length of shortest version string
    while (i < vals1.size && i < vals2.size && vals1[i] == vals2[i])
    {
      i++
    }
    // Found a non-equal value
    if (i < vals1.size && i < vals2.size)
    {
      // Only the first differing part is parsed. A non-numeric part here throws
      // NumberFormatException.
      val diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]))
      return Integer.signum(diff)
    }
    else
    {
      // If we got here vals1 and vals2 were equal up until an index.
      // The version with more parts is the greater one
      return Integer.signum(vals1.size - vals2.size)
    }
  }
}
