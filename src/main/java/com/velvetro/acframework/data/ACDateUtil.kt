/*
 * Top-level date helpers that share three SimpleDateFormat instances. Because these formatters
 * hold mutable state, each use synchronizes on the formatter and sets its time zone just before
 * formatting or parsing. The GMT conversion functions shift the millisecond value by the zone's
 * offset at that instant, and the ISO helpers always work in GMT.
 */
package com.velvetro.acframework.data

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Convert dates to and from ISO format
 */

var ISODateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")

/**
 * Formats dates in a pretty way
 */
var HumanDateFormat: DateFormat = SimpleDateFormat("h:mm a z E, M/d/yy")

/**
 * Formats just date
 */
var DateOnlyFormat: DateFormat = SimpleDateFormat("E M/d/yy")


val nowGMT: Date
  get() = getNowGMT(0)


fun fromGMTDate(d: Date?, tzid: String): Date? {
  if (d != null) {
    //Convert GMT to tzid
    val cal = Calendar.getInstance()
    val tz = TimeZone.getTimeZone(tzid)

    cal.time = d
    // For "Asia/Tokyo" this adds nine hours, so formatting the result in GMT shows Tokyo
    // wall-clock time.
    cal.add(Calendar.MILLISECOND, tz.getOffset(d.time))

    return cal.time
  }
  return null
}

@JvmOverloads
fun toGMTDate(d: Date?, tzid: String = TimeZone.getDefault().id): Date? {
  if (d != null) {
    //Convert date to GMT
    val cal = Calendar.getInstance()
    val tz = TimeZone.getTimeZone(tzid)

    cal.time = d
    // This is the reverse of fromGMTDate; the default zone is the device's own zone.
    cal.add(Calendar.MILLISECOND, -tz.getOffset(d.time))

    return cal.time
  }
  return null
}

fun format(d: Date?, tzid: String): String? {
  // The time zone is set on each call because the same formatter is shared by format and
  // formatFromGMT.
  synchronized(HumanDateFormat) {
    HumanDateFormat.timeZone = TimeZone.getTimeZone(tzid)
    return if (d != null) HumanDateFormat.format(d) else null
  }
}

fun formatFromGMT(d: Date?, tzid: String): String? {
  synchronized(HumanDateFormat) {
    HumanDateFormat.timeZone = TimeZone.getTimeZone(tzid)
    return if (d != null) HumanDateFormat.format(d) else null
  }
}

fun formatDateOnly(d: Date?): String? {
  synchronized(DateOnlyFormat) {
    // The time zone of DateOnlyFormat is never set here, so it uses the zone the formatter was
    // created with.
    return if (d != null) DateOnlyFormat.format(d) else null
  }
}

/**
 * Parses iso dateStrings
 *
 * @param dateString
 * @return GMT date
 * @throws ParseException
 */
@Throws(ParseException::class)
fun parseISODate(dateString: String?): Date? {
  if (dateString != null) {
    // Turns the "T" separator and the trailing "Z" of ISO text into the space-separated form that
    // ISODateFormat expects.
    val parseString = dateString.replace("T", " ").replace("Z", "")
    synchronized(ISODateFormat) {
      ISODateFormat.timeZone = TimeZone.getTimeZone("GMT")
      return ISODateFormat.parse(parseString)
    }
  }
  return null
}

fun formatISODate(d: Date?): String? {
  synchronized(ISODateFormat) {
    ISODateFormat.timeZone = TimeZone.getTimeZone("GMT")
    return if (d != null) ISODateFormat.format(d) else null
  }
}

fun getNowGMT(offset: Int): Date {
  val gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT")).timeInMillis
  // The epoch milliseconds do not depend on the Calendar's zone; only the fixed 2000 ms and the
  // offset change the result.
  return Date(gmt + 2000 + offset)   //two seconds ahead, plus the given offset
}

fun addHours(d: Date?, hours: Int): Date? {
  // The 3600L makes the product a Long, so a large hour count cannot overflow Int.
  return if (d != null) Date(d.time + hours * 3600L * 1000) else null
}


fun timestampToTimeAgoGMT(ts: Long): String {
  val now = nowGMT
  val diff = now.time - ts
  // Below 90 s, including timestamps in the future, the result is "1 minute ago". From 90 s on,
  // the minutes are whole-number divided, so 100 s gives "1 minutes ago" and 45 minutes gives "45
  // minutes ago".
  if (diff < 90 * 1000) {
    return "1 minute ago"
  }
  if (diff < 60 * 60 * 1000) {
    return (diff / (60 * 1000)).toString() + " minutes ago"
  }

  if (diff < 120 * 60 * 1000) {
    return "1 hour ago"
  }
  if (diff < 24 * 60 * 60 * 1000) {
    return (diff / (60 * 60 * 1000)).toString() + " hours ago"
  }

  // A timestamp 24 hours old or older falls back to the date-only format.
  val d = Date(ts)
  val formatted = formatDateOnly(d)
  return formatted ?: ""
}
