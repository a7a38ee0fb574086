package k0

import com.velvetro.ccframework.R

/** String ids of the office hours screen (CFHoursFragment). */
object StringIds {
    val hoursTitle: Int get() = R.string.cf_office_hours
}
