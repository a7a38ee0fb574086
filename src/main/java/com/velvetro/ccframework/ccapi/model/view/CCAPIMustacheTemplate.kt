package com.velvetro.ccframework.ccapi.model.view

/**
 * A web page of the content (cc/<lang>/mustache/<id>.json): its title and the "ccstyle" and
 * "body" partials rendered into config/mustache/master.mustache.
 */
class CCAPIMustacheTemplate {
    var title: String? = null
    var style: String? = null
    var body: String? = null
}
