/*
 * Base fragment that caches its host as a CCHostActivity on attach and fills a blank title from
 * the show-view action. It forwards analytics calls to that host and puts font icons into
 * TextViews. Every host-dependent call goes through ccHost, so each one does nothing until attach
 * or when the host has another type.
 */
package com.velvetro.ccframework.fragment

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.ccframework.CCHostActivity

/** The name cfframework fragments use for this base class. */
typealias BaseFragment = CCBaseFragment

open class CCBaseFragment : ACBaseFragment() {

    companion object {
        private val TAG = "CCBaseFragment"
    }

    /**
     * Null before onAttach, and stays null when the host activity is not a CCHostActivity.
     */
    var ccHost:CCHostActivity? = null

    override fun onAttach(context: Activity) {
        super.onAttach(context)
        // The as? cast gives null for any other host type instead of throwing.
        ccHost = acHost as? CCHostActivity

        // A title that is already set is kept; otherwise the action's title is used, or empty text
        // if there is none.
        if (title.isBlank()){
            this.title = this.showViewAction?.title ?: ""
        }
    }


    /**
     * Repeats the Activity overload's steps, so ccHost and the title get filled whichever attach
     * callback runs.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        ccHost = acHost as? CCHostActivity

        if (title.isBlank()){
            this.title = this.showViewAction?.title ?: ""
        }
    }


    /**
     * An event with a null name is logged and dropped; the value pairs are spread through
     * unchanged.
     */
    fun firebaseEvent(name:String?, vararg values: Pair<String, String?>){
        if (name != null){
            ccHost?.firebaseEvent(name, *values)
        } else {
            Log.e(TAG, "NAME WAS NULL for firebaseEvent!")
        }
    }

    fun firebaseScreenView(title: String?){
        // A null title is sent as an empty screen name.
        ccHost?.firebaseScreen(title ?: "")
    }


    // span icon font
    fun applyIcon(tv: TextView?, characterName:String){
        // Picks the icon set from the name's prefix, and the full name including the prefix goes
        // to the host. For example, "fa-home" maps to fontawesome and "ion-star" to ionicons. Any
        // other prefix is only logged, and a null view is skipped.
        if (tv != null){
            if (characterName.startsWith("fa-")){
                applyIcon(tv, "fontawesome", characterName)
            } else if (characterName.startsWith("ion-")){
                applyIcon(tv, "ionicons", characterName)
            } else if (characterName.startsWith("ac-")){
                applyIcon(tv, "ac-medical-font", characterName)
            } else {
                Log.e("ACBAseFragment", "invalid characterName: $characterName")
            }
        }
    }


    /**
     * Sets the typeface first and then the icon text. If the typeface manager is null, the view's
     * typeface is set to null.
     */
    private fun applyIcon(tv: TextView, fontName:String, characterName:String) {
        if (ccHost != null) {
            when (fontName) {
                "fontawesome" -> {
                    tv.typeface = ccHost!!.typefaceManager?.getTypefaceSafe("fontawesome")
                    tv.text = ccHost!!.getIcon(ACHostActivity.ICONSET_FONTAWESOME, characterName)
                }
                "ionicons" -> {
                    tv.typeface = ccHost!!.typefaceManager?.getTypefaceSafe("ionicons")
                    tv.text = ccHost!!.getIcon(ACHostActivity.ICONSET_IONICONS, characterName)
                }
                "ac-medical-font" -> {
                    tv.typeface = ccHost!!.typefaceManager?.getTypefaceSafe("ac-medical-font")
                    tv.text = ccHost!!.getIcon(ACHostActivity.ICONSET_ACMEDICALFONT, characterName)
                }
                else -> {
                    Log.e("ACBAseFragment", "invalid fontName $fontName")

                }
            }
        }
    }
}
