package k0

import com.velvetro.ccframework.R

/** Layout ids of the office hours screen (CFHoursFragment). */
object LayoutIds {
    val fragmentHours: Int get() = R.layout.cf_frag_hours
}
