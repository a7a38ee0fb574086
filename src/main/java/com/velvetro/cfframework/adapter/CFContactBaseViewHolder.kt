/*
 * Holds the title, subtitle, distance and disclosure text views, found once per contact row, and
 * is open so adapters can add more views, such as specialty.
 */
package com.velvetro.cfframework.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.ccframework.R

open class CFContactBaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById(R.id.txtName)
    val subtitle: TextView = view.findViewById(R.id.txtSubtitle)
    val distance: TextView = view.findViewById(R.id.txtDistance)
    val disclosure: TextView = view.findViewById(R.id.disclosure)
}
