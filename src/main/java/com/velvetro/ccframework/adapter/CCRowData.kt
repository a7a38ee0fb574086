/*
 * Holds the data for one list row: its text, a numeric id, display hints such as glyph, image,
 * icon, level and a red-label flag, nested subrows, lookup keys and an attached object. The
 * constructors that take more than text and id chain through the (text, id) one and then set one
 * extra field. Most setters return the same instance, so calls can be chained after construction.
 */
package com.velvetro.ccframework.adapter

import com.velvetro.ccframework.symptomchecker.data.content.SCCategory

class CCRowData {
    var rank: Int = 0
    /**
     * Callers can read the text but not set it; it can be null only through the single-argument
     * constructor.
     */
    var text: String? = ""
        protected set
    protected var disclosure: String? = null
    protected var subrows: MutableList<CCRowData> = ArrayList()
    protected var keys: MutableList<String> = ArrayList()
    var id: Int = 0
    protected var glyphId: Int = 0
    protected var imageName: String? = null
    protected var subText: String = ""
    var icon: String? = null
    protected var obj: Any? = null
    protected var section: Boolean = false
    protected var level: Int = 0
    protected var redLabel: Boolean = false
    protected var command: Boolean = false
    var relatedObj: Any? = null

    /**
     * With text alone, the id is the text's hashCode, so rows with equal text share an id. A null
     * text leaves the id at 0.
     */
    constructor(text: String?) {
        this.text = text
        if (text != null) {
            this.id = text.hashCode()
        }
    }

    constructor(text: String, id: Int) {
        this.text = text
        this.id = id
    }

    constructor(text: String, id: Int, sect: Boolean) : this(text, id) {
        this.section = sect
    }

    constructor(text: String, id: Int, imageName: String) : this(text, id) {
        this.imageName = imageName
    }

    /**
     * The category is stored as the row's attached object, the same field that setObject writes
     * and getObject reads.
     */
    constructor(text: String, id: Int, c: SCCategory) : this(text, id) {
        obj = c
    }

    constructor(text: String, id: Int, glyphId: Int) : this(text, id) {
        this.glyphId = glyphId
    }

    /**
     * Sets the glyph through the (text, id, glyphId) constructor, then sets the nesting level.
     */
    constructor(text: String, id: Int, glyphId: Int, level: Int) : this(text, id, glyphId) {
        this.level = level
    }

    // == setters
    fun setSection(sect: Boolean): CCRowData {
        this.section = sect
        return this
    }

    fun isSection(): Boolean {
        return this.section
    }

    fun isCommand(): Boolean {
        return this.command
    }

    fun setCommand(command: Boolean): CCRowData {
        this.command = command
        return this
    }

    fun setGlyphId(value: Int): CCRowData {
        this.glyphId = value
        return this
    }

    fun setImageName(value: String): CCRowData {
        this.imageName = value
        return this
    }

    fun setLevel(value: Int): CCRowData {
        this.level = value
        return this
    }

    // == subrows
    fun addSubRow(row: CCRowData) {
        subrows.add(row)
    }

    fun addKey(key: String) {
        keys.add(key)
    }

    fun hasKey(key: String): Boolean {
        return keys.contains(key)
    }

    /**
     * Looks for an exact key in the list, the same check hasKey makes, so a fragment of a key
     * returns false.
     */
    fun matchKey(keyPart: String): Boolean {
        return keys.contains(keyPart)
    }

    fun setRedLabel(value: Boolean): CCRowData {
        redLabel = value
        return this
    }

    fun setSubText(value: String): CCRowData {
        this.subText = value
        return this
    }

    fun setDisclosure(value: String): CCRowData {
        this.disclosure = value
        return this
    }

    fun setObject(o: Any): CCRowData {
        this.obj = o
        return this
    }

    fun getObject(): Any? {
        return this.obj
    }

    /**
     * Returns the internal list itself, typed as read-only, so rows added later through addSubRow
     * show up in it.
     */
    fun getSubRows(): List<CCRowData> {
        return subrows
    }
}
