/*
 * Shows one button row per health profile, labelled with a check-symptoms string built from the
 * profile's name. Assigning list redraws the rows at once. The inflater's context must be a
 * CCHostActivity, because that is where both the label string and the icon glyph come from.
 */
package com.velvetro.ccframework.adapter.sc

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile

class CCProfileBtnAdapter(val inflater: LayoutInflater) : BaseAdapter() {
    var list: List<SCEHealthProfile> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var selected = -1

    protected var host: CCHostActivity? = null

    init {
        // The cast throws if the context is some other activity type; host is null only when the
        // context is null.
        host = inflater.context as CCHostActivity?
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list.get(position)
    }

    override fun getItemId(position: Int): Long {
        // Ids come from the name's hash, so two profiles with equal names share an id, and a null
        // name gives 0.
        val name = list.get(position).name
        return (if (name != null) name.hashCode() else 0).toLong()
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var view = view
        if (view == null) {
            view = inflater.inflate(R.layout.ac_row_button_profile, null)!!
        }
        val buttonView = view.findViewById<View>(R.id.row_btn_text) as TextView?

        val profile = getProfile(position)
        if (profile != null && buttonView != null) {
            var text: String? = null
            if (host != null) {
                // A missing name is passed as an empty string. If host is null, the button text is
                // set to null.
                text = host!!.getFlexibleString(R.string.with_context_check_symptoms, profile.name ?: "")
            }
            buttonView.text = text
        }

        val iconView = view.findViewById<View>(R.id.row_btn_icon) as TextView

        // The typeface is loaded from the asset file again on every bind, not cached.
        iconView.typeface = Typeface.createFromAsset(inflater.context.assets, "config/font/FontAwesome.otf")
        iconView.text = (inflater.context as ACHostActivity).getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-chevron-circle-right")

        return view
    }

    fun getProfile(position: Int): SCEHealthProfile {
        return list.get(position)
    }
}
