/*
 * Turns either a free-text query or a contact resource into a geo: URI and opens it in a maps
 * activity through an ACTION_VIEW intent. The query wins over the resource. For a contact, a
 * custom map URL is used only if it starts with "geo:", checking custom_map_url before
 * custom_map_url2; otherwise the URI is built from the contact's coordinates and address. Any path
 * that ends without a URI returns false and starts nothing.
 */
package com.velvetro.ccframework.action

import android.content.Intent
import android.net.Uri
import android.util.Log
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.ccapi.model.view.CCAPIContact

class CCShowMapAction(private val ccHost : CCHostActivity): CCAction(ccHost, ACTION_TYPE_CC_SHOW_MAP) {

    companion object {
        const val TAG = "CCShowMapAction"
        const val ACTION_TYPE_CC_SHOW_MAP = "ccShowMap"
    }

    var query : String? = null
    var resource : String? = null

    override fun execute(): Boolean {
        var uri : String? = null
        val qry = query
        if (qry != null ) {
            // Query is appended encoded but for spaces and commas, e.g. "cafe & bar" gives
            // "geo:0,0?q=cafe %26 bar".
            uri = buildUriPrefix("0","0") + Uri.encode(query, " ,")
        } else {
            // With neither query nor resource set there is nothing to map, so it fails before the
            // content provider is touched.
            val res = resource
            if (res == null ) {
                Log.e(TAG, "missing query and resource")
                return  false
            } else {
                // A missing content provider or an unknown contact leaves uri null, and the null
                // check below turns that into false.
                val apip = ccHost.apiContentProvider
                if ( apip != null ) {
                    val contact = apip.getApiContact(res)

                    if ( contact != null ){
                        if (contact.custom_map_url == null && contact.custom_map_url2 == null ) {
                            uri = buildUri(contact)
                        } else {
                            // prefer a geo: custom map url, otherwise build one from the contact
                            val mapURL1 = contact.custom_map_url
                            // A null URL gives null from the safe call, which ?: false treats as
                            // no match.
                            if ( mapURL1?.startsWith("geo:") ?: false ) {
                                uri = contact.custom_map_url ?: ""
                            } else {
                                val mapURL2 = contact.custom_map_url2
                                if ( mapURL2?.startsWith("geo:") ?: false) {
                                    uri = contact.custom_map_url2 ?: ""
                                } else {
                                    uri = buildUri(contact)
                                }
                            }
                        }
                    }
                }
            }
        }

        Log.e(TAG, "uri= $uri")

        if (uri == null) {
            return false
        }

        // The intent names the maps component explicitly, so no app chooser is involved.
        val intent =  Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri ) )
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        ccHost.startActivity(intent)

        return true
    }

    /**
     * Uses the contact's coordinates only when both are present; otherwise it centres on 0,0 and
     * relies on the address query. For example, latitude "12.5" and longitude "-3" give
     * "geo:12.5,-3?q=" followed by the encoded address.
     */
    private fun buildUri(contact : CCAPIContact) : String {
        var uri = ""

        if ( contact.latitude != null
                && contact.longitude != null ) {
            uri = buildUriPrefix(contact.latitude ?: "0",contact.longitude ?: "0") + Uri.encode(contact.buildMapAddress(), " ,")
        } else {
            uri = buildUriPrefix("0","0") + Uri.encode(contact.buildMapAddress(), " ,")
        }
        return uri
    }


    private fun buildUriPrefix(xAxis : String, yAxis : String)  : String{
        return "geo:" + xAxis + "," + yAxis + "?q="
    }
}
