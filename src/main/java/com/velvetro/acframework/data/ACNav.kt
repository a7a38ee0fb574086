/*
 * Navigation configuration that adds a logo, background color, footer logo and a separate list of
 * footer action cells to the cells of ACCellsBase. fromJSON and toJSON layer the shallow fields
 * and footer cells over what the base class reads and writes. load and save go through the
 * inherited file methods with a fixed config directory.
 */
package com.velvetro.acframework.data

import android.content.Context

import com.velvetro.acframework.ACHostActivity

import org.json.JSONArray
import org.json.JSONObject

class ACNav(host: ACHostActivity): ACCellsBase(host) {

    var logo: String? = null;
    var backgroundColor: String? = null;
    var footerLogo: String? = null;

    private val footerCells: MutableList<ACActionElement>  = ArrayList<ACActionElement>()

    /**
     * Only the cell at pos ends up selected; a pos outside the range clears all of them.
     */
    fun setSelectedPos(pos: Int){
        val size = cells.size;
        for (i in 0..size - 1) {
            cells.get(i).isSelected = i == pos;
        }
    }

    /**
     * Errors are caught and printed, so a bad entry can leave the object partly filled, with
     * fields read before the failure still set.
     */
    override fun fromJSON(jso: JSONObject){
        try {
            super.fromJSON(jso);
            fromJSONShallow(jso);
            if(jso.has(PROP_FOOTER_CELLS)){
                val jArray = jso.getJSONArray(PROP_FOOTER_CELLS);
                // Footer cells are replaced only when the key is present; JSON without it keeps
                // the current footer list.
                footerCells.clear();
                for (i in 0..jArray.length() - 1) {
                    val child = ACActionElement(host);
                    val childObj = jArray.getJSONObject(i);
                    child.fromJSON(childObj);
                    footerCells.add(child);
                }
            }
        }catch (e: Exception){
            e.printStackTrace();
        }
    }

    override fun toJSON(): JSONObject {
        val jso = super.toJSON();
        try {
            // The shallow fields and the footer cells are added to the super result with its cells.
            val shallow = toJSONShallow();
            for (key in shallow.keys()) jso.put(key, shallow.get(key));
            jso.put(PROP_FOOTER_CELLS, JSONArray(footerCells.map { it.toJSON() }));
        }catch (e: Exception){
            e.printStackTrace();
        }
        return jso;
    }




    fun load(ctx: Context, fileName: String){
        load(ctx, DIRECTORY, fileName);
    }

    fun save(ctx: Context, fileName: String){
        save(ctx, DIRECTORY, fileName);

    }

    companion object {
        /**
         * Subdirectory passed to the inherited load and save.
         */
        private val DIRECTORY = "config";

        protected val PROP_FOOTER_CELLS = "footerCells";
    }
}
