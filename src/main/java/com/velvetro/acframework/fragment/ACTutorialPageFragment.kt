/*
 * Renders one tutorial page from the arguments set by ACTutorialPageAdapter.getItem: an image from
 * the tutorial asset folder, a message and an upper-cased title. Each value falls back to a
 * default when its argument is missing.
 */
package com.velvetro.acframework.fragment

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.velvetro.acframework.R

open class ACTutorialPageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val args = arguments
        // Each key falls back to 0 or empty text when arguments are absent or lack it, so the
        // views always get a non-null value.
        val index = args?.getInt(ARG_INDEX, 0) ?: 0
        val count = args?.getInt(ARG_COUNT, 0) ?: 0
        var message = args?.getString(ARG_MESSAGE, "") ?: ""
        var imageAndroid = args?.getString(ARG_IMAGE, null) ?: ""
        var title = args?.getString(ARG_TITLE, "") ?: ""
        val root = inflater.inflate(R.layout.ac_frag_tutorial_page, container, false)

        val screenshot = root.findViewById<View>(R.id.screen_shot) as ImageView
        setDrawable(inflater.context, imageAndroid, screenshot)

        val messageText = root.findViewById<View>(R.id.msg_text) as TextView
        messageText.text = message

        val titleText: TextView = root.findViewById(R.id.title_text)
        titleText.text = title
        titleText.isAllCaps = true
        // letterSpacing exists only from API 21, so older devices keep the default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            titleText.letterSpacing = 0.07f
        }

        return root
    }

    /**
     * Prefixes the name with config/tutorial/ before calling the asset helper; for example,
     * intro.png loads config/tutorial/intro.png. Override to load images from elsewhere.
     */
    protected open fun setDrawable(ctx: Context, imgFilename: String, iv: ImageView) {
        val imgPath = "config/tutorial/$imgFilename"
        com.velvetro.acframework.asset.setDrawable(ctx, imgPath, iv)
    }

    companion object {
        /**
         * These keys are shared with ACTutorialPageAdapter. Because they are var, changing one
         * changes it for both the writer and the reader.
         */
        var ARG_INDEX = "idx"
        var ARG_TITLE = "ttl"
        var ARG_MESSAGE = "msg"
        var ARG_IMAGE = "img"
        var ARG_COUNT = "cnt"
    }
}
