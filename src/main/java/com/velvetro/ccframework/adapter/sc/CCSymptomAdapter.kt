/*
 * Builds and draws a symptom list grouped by urgency. setSymptoms turns symptoms into row data,
 * optionally adds a header row before each run sharing a scary level, and passes the rows to
 * setRowValues. getView tells the two row kinds apart by the attached object: an SCESymptom draws
 * as a normal row with a check icon and colored strip, and a String draws as a bold, centered,
 * colored header. The header string itself decides its color, so setSymptoms and getView must use
 * the same resource strings.
 */
package com.velvetro.ccframework.adapter.sc

import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCRowDataBaseAdapter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCESymptom

class CCSymptomAdapter(
    inflater: LayoutInflater,
    val host: ACHostActivity
) : CCRowDataBaseAdapter(inflater) {

    /**
     * Keeps the given order without sorting, so a header appears at every change of scary level:
     * levels SOON, SOON, HOME, SOON with headers on give header, symptom, symptom, header,
     * symptom, header, symptom.
     */
    fun setSymptoms(symptoms: List<SCESymptom>, showHeaders: Boolean) {
        symptoms.let {
            val data = arrayListOf<CCRowData>()

            // Starts at -1 so the first symptom always gets a header, unless its own level is -1.
            var currentScaryLevel = -1
            for (symptom in it) {
                if (showHeaders && symptom.scaryLevel != currentScaryLevel) {
                    // Scary level 71: get help soon, 72: care at home, anything else: get help now
                    val headerText = when (symptom.scaryLevel) {
                        SCESymptom.SCARY_SOON -> host.getString(R.string.header_get_help_soon_if)
                        SCESymptom.SCARY_HOME -> host.getString(R.string.header_care_at_home_if)
                        else -> host.getString(R.string.header_get_help_now_if)
                    }
                    // The header text doubles as the row object, and getView treats a String
                    // object as a header.
                    val headerRow = CCRowData(headerText, headerText.hashCode(), true)
                    headerRow.setObject(headerText)
                    data.add(headerRow)
                    currentScaryLevel = symptom.scaryLevel
                }
                val rowText = symptom.text
                // Symptoms without an id all share reference 0.
                val rowRef = symptom.id?.hashCode() ?: 0
                val rowData = CCRowData(rowText, rowRef)
                rowData.setObject(symptom)
                data.add(rowData)
            }
            setRowValues(data)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        val rowData = rows[position]
        val obj = rowData.getObject()
        if (convertView == null) {
            // A recycled view may last have shown either kind of row, so both branches set text
            // color, background, alignment, typeface and icon visibility.
            convertView = inflater.inflate(R.layout.ac_row_symptom, null)
        }
        convertView?.let {
            val symptomName = it.findViewById<View>(R.id.text) as TextView
            val colorIndicator = it.findViewById<View>(R.id.color_indicator)
            val icon = it.findViewById<View>(R.id.icon) as TextView
            // A row whose object is neither type keeps whatever the view last showed.
            when (obj) {
                is SCESymptom -> {
                    // Symptom text is parsed as HTML, while header text is set as plain text.
                    symptomName.text = HtmlCompat.fromHtml(obj.text, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    symptomName.setTextColor(ContextCompat.getColor(host, R.color.contentText))
                    symptomName.background = null
                    symptomName.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                    symptomName.setTypeface(null, Typeface.NORMAL)
                    // If typefaceManager is null, the icon typeface is set to null.
                    icon.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
                    icon.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-check-circle-o")
                    icon.visibility = View.VISIBLE
                    // Same mapping as the headers: SOON is warning, HOME is success, and any other
                    // level is danger.
                    when (obj.scaryLevel) {
                        SCESymptom.SCARY_SOON -> colorIndicator.setBackgroundColor(ContextCompat.getColor(host, R.color.warning))
                        SCESymptom.SCARY_HOME -> colorIndicator.setBackgroundColor(ContextCompat.getColor(host, R.color.success))
                        else -> colorIndicator.setBackgroundColor(ContextCompat.getColor(host, R.color.danger))
                    }
                }
                is String -> {
                    symptomName.text = obj
                    symptomName.setTextColor(ContextCompat.getColor(host, R.color.contentBackground))
                    symptomName.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    symptomName.setTypeface(null, Typeface.BOLD)
                    icon.visibility = View.GONE

                    // Any String other than the soon or home header, including the get-help-now
                    // header, falls to danger.
                    when {
                        obj == host.getString(R.string.header_get_help_soon_if) -> {
                            symptomName.setBackgroundColor(ContextCompat.getColor(host, R.color.warning))
                            colorIndicator.setBackgroundColor(ContextCompat.getColor(host, R.color.warning))
                        }
                        obj == host.getString(R.string.header_care_at_home_if) -> {
                            symptomName.setBackgroundColor(ContextCompat.getColor(host, R.color.success))
                            colorIndicator.setBackgroundColor(ContextCompat.getColor(host, R.color.success))
                        }
                        else -> {
                            Log.e(TAG, "SETTING RED")
                            symptomName.setBackgroundColor(ContextCompat.getColor(host, R.color.danger))
                            colorIndicator.setBackgroundColor(ContextCompat.getColor(host, R.color.danger))
                            Log.e(TAG, "RED SET")
                        }
                    }
                }
            }
        }

        return convertView
    }


    companion object {

        const val TAG = "CCSymptomAdapter"
    }
}
