/*
 * Keeps notifications sorted newest first by date and tells registered listeners about additions,
 * removals and viewed-state changes. add notifies listeners and caps the list at 200. fromJSON
 * loads entries without notifying listeners or applying the cap. size, get and the adapter read
 * the sorted order.
 */
package com.velvetro.acframework.data

import android.util.Log

import com.velvetro.acframework.json.Jsonable
import com.velvetro.acframework.json.fromJsonShallow
import com.velvetro.acframework.json.toJsonShallow

import org.json.JSONArray
import org.json.JSONObject

class ACNotificaitonList: Jsonable {

    interface ACNotificationListener{
        fun add(note: ACNotification);
        fun remove(note: ACNotification);
        fun viewedSizeChange();
    }

    public val size: Int
        get() = list.size;

    private val list = ArrayList<ACNotification>();
    private val listeners = mutableListOf<ACNotificationListener>();

    fun get(pos: Int) : ACNotification {
        return list[pos];
    }

    fun add(note: ACNotification){
        list.add(note);
        // Re-sorting after each add places the new note by its date rather than at the end.
        if(list.size > 1){
            list.sortWith(compareByDescending<ACNotification> { it.date });
        }
        // Each listener gets add and then viewedSizeChange, in registration order, before
        // trimming, so during these callbacks the list can hold 201 entries.
        for (l in listeners) {
            l.add(note)
            l.viewedSizeChange();
        }
        // keep at most 200 notifications, dropping the oldest (the last, as the list is newest first)
        while(list.size > 200){
            // Listeners are told before removeAt, so list.last() still refers to the note being
            // dropped.
            for (l in listeners) {
                l.remove(list.last())
            }
            list.removeAt(list.size - 1);
        }

    }

    fun setAllViewed(){
        for (n in list) {
            n.viewed = true;
        }
        for (l in listeners) {
            l.viewedSizeChange();
        }
    }

    fun getUnviewedSize(): Int{
        return  (list.filter { !it.viewed }).size;
    }


    fun addListener(listener: ACNotificationListener): Boolean{
        return listeners.add(listener);

    }
    fun removeListener(listener: ACNotificationListener): Boolean{
        return listeners.remove(listener);
    }


    override fun fromJSON(jso: JSONObject) {
        fromJsonShallow(this, jso);
        // Entries are appended to what the list already holds, without listener calls or the 200
        // cap. A missing list key makes getJSONArray throw.
        var array = jso.getJSONArray(LIST);
        for (i in 0..array.length() - 1) {
            var n= ACNotification();
            n.fromJSON(array.getJSONObject(i));
            list.add(n);
            Log.e(TAG, "Adding " + n);
        }
        if(list.size > 1){
            list.sortWith(compareByDescending<ACNotification> { it.date });
        }
    }

    override fun toJSON(): JSONObject {
        var jso = toJsonShallow(this);
        // When toJsonShallow yields null, the result is an empty object with no list.
        if(jso != null) {
            val jArray = JSONArray();
            for (notice in list) {
                jArray.put(notice.toJSON());
            }
            jso.put(LIST, jArray);
            return jso;
        }
        return JSONObject();
    }

    companion object {
        private const val TAG = "ACNotificationList";
        public const val NOTIFICATION_LIST_FILE_NAME = "notifications.json";
        public const val LIST = "list";
    }

}
