package k0

import com.velvetro.ccframework.R

/** View ids of the office hours screen (CFHoursFragment). */
object ViewIds {
    val hoursTextView: Int get() = R.id.hours_text
}
