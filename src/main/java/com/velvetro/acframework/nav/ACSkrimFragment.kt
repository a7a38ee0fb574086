/*
 * Inflates the scrim layout and makes a click on its root view hide the drawer through the host.
 * The host is set only by setACHostActivity, not on attach, so until that call a click does
 * nothing.
 */
package com.velvetro.acframework.nav

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

class ACSkrimFragment : Fragment() {

    private var host: ACHostActivity? = null


    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(R.layout.ac_frag_skrim, container, false)

        v.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: View?) {
                host?.hideDrawer()
            }
        })
        return v
    }

    fun setACHostActivity(host: ACHostActivity) {
        this.host = host
    }

}// Required empty public constructor
