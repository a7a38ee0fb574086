package com.velvetro.acframework.data

import java.net.URLDecoder

/**
 * Parses a custom URI into protocol, action and query parameters
 */

class ACCustomURI {

  val VELVETRO_URI_PROTOCOL = "velvetro"

  val params: MutableMap<String, String> = mutableMapOf()
  var err = ""
    private set
  var originalUri: String? = null

  var protocol: String? = null
    private set
  var action: String? = null
    private set
  var query: String? = null
    private set

  /**
   * Protocol comparison ignores case, so "VelveTro:..." also matches.
   */
  val isVelveTroURI: Boolean
    get() = protocol != null && protocol!!.equals(VELVETRO_URI_PROTOCOL, ignoreCase = true)


  val paramCount: Int
    get() = this.params.size

  constructor(uri : String)
  {
    this.originalUri = uri

    try {
      val iFirstColon = uri.indexOf(":")
      val iQuestion = uri.indexOf("?")

      var bias = 1  //xx:
      if (uri.startsWith("//", iFirstColon + 1)) {
        bias = 3         //xx:// bias to remove  :// gracefully
      }

      // A colon at index 0 counts as malformed as well as a missing colon.
      if (iFirstColon > 0) {
        this.protocol = uri.substring(0, iFirstColon)
        // This also covers a "?" that comes before the colon, in which case the action keeps the
        // "?" and everything after it.
        if (iQuestion < iFirstColon) {
          this.action = uri.substring(iFirstColon + bias)              //action with no params
        } else {
          this.action = uri.substring(iFirstColon + bias, iQuestion)   //action
          this.query = uri.substring(iQuestion + 1)                    //params

          query?.let {
              for (param in it.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                // A pair with no "=" or an empty value is skipped, "a=b=c" stores only "b", and a
                // repeated key keeps its last value.
                val pair = param.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (pair.size > 1) {
                  val key = URLDecoder.decode(pair[0], "UTF-8")
                  val value = URLDecoder.decode(pair[1], "UTF-8")
                  this.params[key] = value
                }
              }
          }
        }
      } else {
        this.err = "malformed uri, missing ://"
      }
    } catch (e: Exception) {
      // A failed decode, such as a bad "%" escape, lands here, and params already parsed stay in
      // place.
      this.err = "" + e.message
    }
  }

  fun isAction(actionName : String ?) : Boolean
  {
    // Exact comparison that respects case; null matches only when there is no action.
    return actionName == action
  }

  fun getParam(name: String): String? {
    return this.params[name]
  }

  fun getParamSafe(name: String): String {
    return if (this.params.containsKey(name)) {
      this.params[name] ?: ""
    } else ""
  }

  fun hasParam(name: String): Boolean {
    return this.params.containsKey(name)
  }

  override fun toString(): String {
    return "protocol:" + this.protocol + "  action:" + this.action + "  err:" + this.err + " orig:" + this.originalUri + " Parms:" + this.params
  }
}
