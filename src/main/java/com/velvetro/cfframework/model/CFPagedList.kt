package com.velvetro.cfframework.model

/**
 * One page of a list answer: the items, the total count, the 1-based page and the page size.
 */
class CFPagedList<T> {
    val list: MutableList<T> = mutableListOf()
    var count: Int = 0
    var page: Int = 0
    var limit: Int = 0
}
