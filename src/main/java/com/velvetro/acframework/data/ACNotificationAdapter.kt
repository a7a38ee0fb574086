/*
 * Feeds host.notificationList to an Android list view, one row per notification in the list's
 * newest-first order. It subscribes to the list at construction, so any add or remove invalidates
 * the data set, while viewed-state changes are ignored.
 */
package com.velvetro.acframework.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

class ACNotificationAdapter(val inflater: LayoutInflater, val host: ACHostActivity): BaseAdapter() {


    val list: ACNotificaitonList = host.notificationList
    init{
        list.addListener(object : ACNotificaitonList.ACNotificationListener {
            override fun add(note: ACNotification) {
                notifyDataSetInvalidated();
            }
            override fun remove(note: ACNotification) {
                notifyDataSetInvalidated();
            }
            override fun viewedSizeChange() {
                //Not important to the view;
            }
        })
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused as it is, and the icon, title, text and time below are all
        // overwritten.
        var v = convertView ?: inflater.inflate(R.layout.ac_row_notification, null);
        val notification = getNotificaiton(position);
        val icon = v.findViewById<TextView>(R.id.icon);
        // data_icon wins over icon, and only a null data_icon falls back. Example: data_icon=null
        // with icon="fa-bell" shows fa-bell, while data_icon="" skips icon and shows fa-envelope.
        var icon_name = notification.data_icon;
        if(icon_name == null){
            icon_name = notification.icon;
        }
        if(icon_name == null || icon_name.isBlank()){
            icon.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME,"fa-envelope")
        }else {
            icon.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME,icon_name);
        }
        // With no typefaceManager, the safe call assigns a null typeface.
        icon.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome");


        val title = v.findViewById<TextView>(R.id.title);
        title.text = notification.title;

        val text = v.findViewById<TextView>(R.id.text);
        text.text = notification.message;

        val time = v.findViewById<TextView>(R.id.time);
        time.text = timestampToTimeAgoGMT(notification.date);

        return v;
    }


    fun getNotificaiton(position: Int): ACNotification{
        return list.get(position);
    }

    override fun getItem(position: Int): Any {
        return list.get(position);
    }

    override fun getItemId(position: Int): Long {
        // Ids come from the title's hash, so notifications with the same title share an id.
        return list.get(position).title.hashCode().toLong();
    }

    override fun getCount(): Int {
        return list.size;
    }

    companion object {
        private val TAG = "ACNotificationAdapter";
    }
}
