/*
 * Shows a share sheet with one button per share method of an ACShareApplicationAction, up to
 * seven. setShareAction must be called before the view is created, since onCreateView reads the
 * methods list to label and show the buttons. Each button's click handler maps its view id back to
 * a method through getElementById, runs that method's action and closes the sheet. The cancel
 * button only closes it.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velvetro.acframework.R
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.data.action.ACShareApplicationAction

class ACShareSheet : ACActionSheet() {
    private var v: View? = null
    private var methods: MutableList<ACActionElement> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.ac_sheet_share_application, container, false)

        // The method at position i goes in button i+1, so 0 maps to button_1 and 6 maps to
        // button_7. getElementById maps a button back the same way. The sheet has seven buttons,
        // so methods past the seventh are not shown.
        var i = 0
        val n = minOf(methods.size, 7)
        while( i < n ) {
            val method = methods[i]

            val view = v?.findViewById<View>( getResourceId( i ) ) as TextView

            view.text = method.layout?.title
            view.visibility = View.VISIBLE

            // The sheet closes on every tap, even when no element matches the id or there is no
            // host.
            val listener = View.OnClickListener {
                val element = getElementById( it.id )
                if( element != null && host != null ) {
                    val action:ACAction? = element.action
                    action?.subclassAction?.execute()
                }

                dismiss()
            }

            view.setOnClickListener( listener )

            i += 1
        }

        val cancel = v?.findViewById<View>( R.id.cancel )
        if( cancel != null ) {
            cancel.setOnClickListener {
                dismiss()
            }
        }
        return v
    }

    /**
     * Copies the methods into a new list, or uses an empty one when there are none, and returns
     * the sheet so the call can be chained.
     */
    fun setShareAction( action: ACShareApplicationAction ): ACShareSheet {
        methods = action.getMethods()?.toMutableList() ?: ArrayList()
        return this
    }

    /**
     * Returns null for an id that is not one of the seven buttons, and also when the button's
     * index is past the end of the list. With three methods, button_5 reads methods[4], which
     * throws, and the exception is caught.
     */
    fun getElementById( resourceRef: Int ): ACActionElement? {
        try {
            var ret: ACActionElement? = null
            if (resourceRef == R.id.button_1) {
                ret = methods[0]
            } else if (resourceRef == R.id.button_2) {
                ret = methods[1]
            } else if (resourceRef == R.id.button_3) {
                ret = methods[2]
            } else if (resourceRef == R.id.button_4) {
                ret = methods[3]
            } else if (resourceRef == R.id.button_5) {
                ret = methods[4]
            } else if (resourceRef == R.id.button_6) {
                ret = methods[5]
            } else if (resourceRef == R.id.button_7) {
                ret = methods[6]
            }
            return ret
        } catch ( e: Exception ) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Any position outside 1 to 6, including negatives, falls back to button_1.
     */
    fun getResourceId(pos: Int): Int {
        when (pos) {
            1 -> return R.id.button_2
            2 -> return R.id.button_3
            3 -> return R.id.button_4
            4 -> return R.id.button_5
            5 -> return R.id.button_6
            6 -> return R.id.button_7
            else -> return R.id.button_1
        }
    }

}
