package k0

import com.velvetro.ccframework.R

/** The id holders CFHoursFragment reads its layout, title and text view from. */
object LayoutIds {
    val fragmentHours = R.layout.fragment_hours
}

object StringIds {
    val hoursTitle = R.string.hours_title
}

object ViewIds {
    val hoursTextView = R.id.hoursTextView
}
