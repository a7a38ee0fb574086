package com.velvetro.ccframework.ccapi.model.view

/**
 * A menu read with Gson from cc/<lang>/menu/<id>.json: its id, title and sections of elements.
 * The tile menu takes section 0 as the big tiles, section 1 as the small tiles and the first
 * element of section 2 as the contact selector.
 */
class CCAPIMenu {
    var iid: Int = 0
    var title: String? = null
    var sections: List<CCAPISection>? = null
}

/**
 * One section of a menu: an optional header (image id, title, alignment), its elements and an
 * optional footer title.
 */
class CCAPISection {
    var hdr_img: Int? = null
    var hdr_title: String? = null
    var hdr_align: String? = null
    var ftr_title: String? = null
    var elements: List<CCAPIElement>? = null
}
