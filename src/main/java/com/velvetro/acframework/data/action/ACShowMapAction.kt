package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri

import com.velvetro.acframework.ACHostActivity

class ACShowMapAction(host: ACHostActivity) : ACAction(host, ACTION_TYPE_SHOW_MAP)
{
    var streetAddress = ""
    var lat = "0"
    var lon = "0"
    var title = ""
    var city = ""
    var state = ""
    var zip = ""
    var address:String? = null

    companion object
    {
        private const val TAG = "ACShowMapAction"
        val ACTION_TYPE_SHOW_MAP = "showMap"
    }

    override fun execute(): Boolean
    {
        // A full address string takes precedence, with 0,0 as a neutral centre. Otherwise the
        // query joins title, street, city, state and zip, centred on lat/lon. The query is encoded
        // but for spaces and commas.
        val uri = if (address != null) {
            "geo:0,0?q=" + Uri.encode(address, " ,")
        } else {
            "geo:$lat,$lon?q=" + Uri.encode("$title $streetAddress, $city, $state $zip", " ,")
        }

        val gmmIntentUri = Uri.parse(uri)
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        // Targets the Maps activity directly, so startActivity throws if that component is not
        // installed.
        mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        host.startActivity(mapIntent)

        return true
    }

}
