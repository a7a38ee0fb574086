/*
 * Holds an optional ACMustacheStyle: the host constructor builds one from the activity, while the
 * no-argument constructor leaves it null until setMustacheStyle is called.
 */
package com.velvetro.acframework.mustache

import com.velvetro.acframework.ACHostActivity

open class ACMustacheObj {
    var style: ACMustacheStyle? = null

    constructor() {

    }

    constructor(host: ACHostActivity) {
        this.style = ACMustacheStyle(host)
    }

    fun setMustacheStyle(style: ACMustacheStyle) {
        this.style = style
    }

}
