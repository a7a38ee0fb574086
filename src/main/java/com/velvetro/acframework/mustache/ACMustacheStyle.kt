/*
 * Carries the fonts, colors and image path that template rendering can read as style values. The
 * primary constructor keeps only the font family and size defaults and leaves every other field
 * null. The host constructor fills the three font paths from the host's typeface manager, fixes
 * the image path, and asks the host for an HTML color under each color field's own name.
 */
package com.velvetro.acframework.mustache

import android.util.Log
import com.velvetro.acframework.ACHostActivity

open class ACMustacheStyle() {

    /**
     * These defaults stay in place whichever constructor runs, since neither constructor assigns
     * them.
     */
    var fontFamilyWeb: String = "Helvetica Neue"

    var fontSize: String = "15pt"

    var assertiveColor: String? = null
    var backgroundColor: String? = null
    var primaryText: String? = null
    var dividerColor: String? = null
    var headerColor: String? = null
    var primaryColor: String? = null
    var primaryContrast: String? = null
    var darkPrimary: String? = null
    var lightPrimary: String? = null
    var accentColor: String? = null
    var secondaryText: String? = null
    var successiveColor: String? = null

    var fontAwesomeURL: String? = null
    var acMedicalFontURL: String? = null
    var ioniconsURL: String? = null

    var imgPath: String? = null

    /**
     * With a null host nothing is filled and only an error is logged, so the result matches the
     * no-argument constructor. If the typeface manager is null, the three font URLs stay null
     * while the colors and image path are still set.
     */
    constructor(host: ACHostActivity?) : this() {
        if (host != null) {
            this.fontAwesomeURL = host.typefaceManager?.getFontPath("fontawesome")
            this.acMedicalFontURL = host.typefaceManager?.getFontPath("ac-medical-font")
            this.ioniconsURL = host.typefaceManager?.getFontPath("ionicons")

            this.imgPath = "config/img/"

            this.assertiveColor = host.getHTMLColor("assertiveColor")
            this.backgroundColor = host.getHTMLColor("backgroundColor")
            this.primaryText = host.getHTMLColor("primaryText")
            this.dividerColor = host.getHTMLColor("dividerColor")
            this.headerColor = host.getHTMLColor("headerColor")
            this.primaryColor = host.getHTMLColor("primaryColor")
            this.primaryContrast = host.getHTMLColor("primaryContrast")
            this.darkPrimary = host.getHTMLColor("darkPrimary")
            this.lightPrimary = host.getHTMLColor("lightPrimary")
            this.accentColor = host.getHTMLColor("accentColor")
            this.secondaryText = host.getHTMLColor("secondaryText")
            this.successiveColor = host.getHTMLColor("successiveColor")
        } else {
            Log.e(TAG, "ctor - host was null")
        }
    }


    companion object {
        private var TAG = "ACMustacheStyle"

    }

}
