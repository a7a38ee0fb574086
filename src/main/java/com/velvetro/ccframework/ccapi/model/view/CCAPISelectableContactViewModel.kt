/*
 * Wraps a contact view model with a label: the second constructor copies the source model's fields
 * one by one and stores the given label, while the no-argument constructor leaves it unset.
 */
package com.velvetro.ccframework.ccapi.model.view

class CCAPISelectableContactViewModel : CCAPIContactViewModel {

    companion object {
        var DEFAULT_LABEL = "Office"
            private set
    }

    constructor () : super() {

    }

    constructor (model: CCAPIContactViewModel, label: String) {
        this.name = model.name
        this.title = model.title
        this.subtitle = model.subtitle
        this.description = model.description
        this.message = model.message

        this.filename_img_hero = model.filename_img_hero
        this.filename_img_thumbnail = model.filename_img_thumbnail

        this.buttons = model.buttons
        this.fields = model.fields
        this.contact = model.contact
        this.template = model.template

        this.rawLabel = label
    }


    private var rawLabel:String? = null
    /**
     * A null rawLabel, as the no-argument constructor leaves it, reads as DEFAULT_LABEL; an empty
     * string passed in is kept as is.
     */
    val label get() = rawLabel ?: DEFAULT_LABEL

}
