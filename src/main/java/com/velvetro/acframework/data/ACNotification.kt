/*
 * A single notification with title, message, icon names, an optional action and url, a date in
 * milliseconds used for sorting, and a viewed flag, serialized through JsonableBase.
 */
package com.velvetro.acframework.data

import com.velvetro.acframework.json.JsonableBase

class ACNotification : JsonableBase {

    var title: String = "";
    var message: String = "";
    var icon : String? = null;
    var data_icon: String? = null;
    var action: String? = null;
    var url: String? = null;
    var date: Long = 0;
    var viewed = false;

    constructor(title: String, message: String, icon: String?){
        this.title = title;
        this.message = message;
        this.icon = icon;
        this.date = getNowGMT(0).time;
    }

    /**
     * Gives an empty title and message, so isEmpty() is true, and an icon of "" rather than null.
     */
    constructor(): this("", "", "");

    fun isEmpty(): Boolean{
        return title.isBlank() && message.isBlank();
    }

    override fun toString(): String {
        return "t=" + title + "  m=" + message + "  i=" + icon + "  di=" + data_icon + "  a=" + action + "  u=" + url
    }

    companion object {
        private val TAG = "ACNotification";
    }
}
