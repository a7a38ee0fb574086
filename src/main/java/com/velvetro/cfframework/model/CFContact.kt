package com.velvetro.cfframework.model

import org.json.JSONObject

/**
 * A provider: title is the name, subtitle the specialty.
 */
class CFContact : CFContactBase {
    constructor() {}
    constructor(jso: JSONObject) {
        fromJSON(jso)
    }
}
