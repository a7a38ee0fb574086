/*
 * Adds one switch row for important notices on top of the rows that ACSectionSwitchAdapter
 * manages. Its checked state is taken from host.notificaitonsEnabled when the adapter is built.
 * Clicking that row calls host.gotoNotificationSettings().
 */
package com.velvetro.acframework.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

class ACNotificationSettingsAdapter(inflater: LayoutInflater, val host: ACHostActivity): ACSectionSwitchAdapter(inflater, host) {
    init {
        list.add(ACSwitchData(IMPORTANT_KEY, host.getString(R.string.important_notices), host.notificaitonsEnabled));
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val v =  super.getView(position, convertView, parent);

        // The base may return null, and such a result is passed through untouched. Only
        // ACSwitchData rows get their text and checked state set.
        if (v != null) {
            val switchWidget = v.findViewById<Switch>(R.id.switch_widget);
            val o = list[position];
            if (o is ACSwitchData) {
                switchWidget.text = o.title;
                switchWidget.isChecked = o.enable;
                if(o.key == IMPORTANT_KEY) {
                    switchWidget.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            host.gotoNotificationSettings();
                        }

                    });
                }
            }
        }
        return v;
    }
    companion object {
        private val TAG = "ACNotifSettingsAdapter";
        protected const val IMPORTANT_KEY = "important";
    }
}
