package com.velvetro.cfframework.model

import org.json.JSONObject

/**
 * A location: wait_time is display text such as "About 15 min", other_phone a second number.
 */
class CFFacility : CFContactBase {
    var wait_time: String? = null
    var other_phone: String? = null

    constructor() {}
    constructor(jso: JSONObject) {
        fromJSON(jso)
    }
}
