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
  fun versionCompare(version1: String, version2: String): Int
  {
    val parts1 = version1.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    val parts2 = version2.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    var i = 0
    // set index to first non-equal ordinal or length of shortest version string
    while (i < parts1.size && i < parts2.size && parts1[i] == parts2[i])
    {
      i++
    }
    // Found a non-equal value
    if (i < parts1.size && i < parts2.size)
    {
      // Only the first differing part is parsed. A non-numeric part here throws
      // NumberFormatException.
      val diff = Integer.valueOf(parts1[i]).compareTo(Integer.valueOf(parts2[i]))
      return Integer.signum(diff)
    }
    else
    {
      // If we got here parts1 and parts2 were equal up until an index.
      // The version with more parts is the greater one
      return Integer.signum(parts1.size - parts2.size)
    }
  }
}
