/*
 * Holds a category's title and id, with an image name that only a constructor can set and a body
 * area id that stays "" unless one is given.
 */
package com.velvetro.ccframework.symptomchecker.data.content

/**
 * This class is a simple data structure for referencing Categories
 */
class SCCategory(val title:String, val id:String) {
    var imageName = ""
        private set
    var bodyAreaId: String = ""
    constructor(title:String, id:String, imageName: String) : this(title, id) {
        this.imageName = imageName
    }

    constructor(title:String, id:String, imageName: String, bodyAreaId: String) : this(title,id) {
        this.imageName = imageName
        this.bodyAreaId = bodyAreaId
    }
}
