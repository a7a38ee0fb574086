/*
 * Base dialog fragment that draws with no frame in the dialog_base style and keeps a reference to
 * its hosting activity when that activity is an ACHostActivity.
 */
package com.velvetro.acframework.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

open class ACActionSheet:DialogFragment()
{
    override fun onAttach(activity:Context)
    {
        super.onAttach(activity)

        // Any other kind of activity leaves host unchanged, which is null by default, so
        // subclasses must handle a missing host.
        if(activity is ACHostActivity)
        {
            host = activity
        }
    }
    override fun onAttach(activity:Activity)
    {
        super.onAttach(activity)

        if(activity is ACHostActivity)
        {
            host = activity
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialog_base)
    }

    // Renamed on the JVM so it does not clash with Fragment.getHost()
    @get:JvmName("getACHost")
    protected var host: ACHostActivity? = null

}
