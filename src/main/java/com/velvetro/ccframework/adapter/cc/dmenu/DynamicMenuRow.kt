package com.velvetro.ccframework.adapter.cc.dmenu

/**
 * One row of a flattened menu: a section header, an element or a section footer. The tag picks the
 * row layout ("HL", "HC", "F" or "R").
 */
interface DynamicMenuRow {
    val rowType: RowType
    val id: Long
    val rowTitle: String
    val rowTag: String

    enum class RowType { HEADER, ROW, FOOTER }
}
