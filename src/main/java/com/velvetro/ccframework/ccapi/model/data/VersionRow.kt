/*
 * Pairs a version with a display label and a selection flag that starts false.
 */
package com.velvetro.ccframework.ccapi.model.data

class VersionRow(var displayName: String, var version: CCAPIDataVer) {

    var isSelected: Boolean = false
}
