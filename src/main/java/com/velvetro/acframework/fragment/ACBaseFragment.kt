/*
 * Base fragment that ties a screen to its ACHostActivity. On attach it stores the host, and later
 * calls route closing, toasts, analytics, the nav bar and the title through it. The title comes
 * from the assigned ACShowViewAction: it is copied when the action is set and again when the view
 * is created. It is pushed to the host on resume unless the screen is presented.
 */
package com.velvetro.acframework.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction

open class ACBaseFragment : Fragment()
{
    companion object
    {
        protected fun isAnyObjectNull(vararg objects:Any ?):Boolean
        {
            // Returns true as soon as one argument is null, and false when no arguments are
            // passed.
            return objects.any{ it == null }
        }

        const val TAG = "ACBAseFragment"
    }

    enum class NavMode { ROOT, PUSH, PRESENT, PRESENT_OVERLAY }

    open val backstackTag:String = "ACBaseFragment"

    var stackId = -1
    var navMode:NavMode = NavMode.PUSH

    var showViewAction:ACShowViewAction ?= null
        set(value)
        {
            field = value

            try
            {
                // Only a non-null title replaces the current one, so assigning a null action keeps
                // the previous title.
                if(field?.title != null)
                    title = value?.title ?: ""
            }
            catch(e:NullPointerException)
            {
                e.printStackTrace()
            }
        }

    var title = ""
    protected var acHost: ACHostActivity ?= null

    override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?, savedState:Bundle?):View?
    {
        // The base Fragment view is passed through unchanged; subclasses call this for the title
        // refresh and inflate their own layout.
        val view = super.onCreateView(inflater, container, savedState)

        if(showViewAction != null)
        {
            title = showViewAction?.title ?: ""
        }

        return view
    }

    override fun onAttach(context:Context)
    {
        super.onAttach(context)

        // acHost stays null unless the activity is an ACHostActivity, and then close and analytics
        // do nothing and toast only logs.
        if(getActivity() is ACHostActivity)
            acHost = getActivity() as ACHostActivity

        Log.d(backstackTag,"onAttach(Context)::")
    }

    override fun onAttach(context:Activity)
    {
        super.onAttach(context)

        if(getActivity() is ACHostActivity)
            acHost = getActivity() as ACHostActivity

        Log.d(backstackTag,"onAttach(Activity)::")
    }

    fun close()
    {
        acHost?.onBackPressed()
    }

    protected fun analyticsScreenView(title:String)
    {
        acHost?.firebaseScreen(title)
    }

    protected fun analyticsEvent(category:String, action:String, label:String)
    {
        acHost?.firebaseEvent(category, "action" to action, "label" to label)
    }

    open fun reload()
    {
        Log.e(backstackTag,"Must override ACBaseFragment.reload() in subclassed fragment!")
    }

    fun toast(text:String)
    {
        if(acHost == null || !isAdded)
            Log.e(backstackTag,"toast():: Cannot create toast null host:" + text)
        else
            Toast.makeText(acHost, text, Toast.LENGTH_LONG).show()
    }

    override fun onResume()
    {
        super.onResume()

        // A null action has a null mode, so it counts as not presented. A mode of "present" or a
        // navMode of PRESENT_OVERLAY skips both the nav bar and the title.
        if(showViewAction?.mode != "present" && navMode != NavMode.PRESENT_OVERLAY)
        {
            acHost?.showNavBar(true)

            if(title.isNotEmpty())
                acHost?.setTitle(title)
        }
    }

    fun onBackPressed():Boolean
    {
        return true
    }
}
