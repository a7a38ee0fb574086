package com.velvetro.ccframework.ccapi.model.view

/**
 * An image of the content: cc/<lang>/img/<iid>.<ext>.
 */
class CCAPIImageDef {
    var iid: Int = 0
    var ext: String? = null
}
