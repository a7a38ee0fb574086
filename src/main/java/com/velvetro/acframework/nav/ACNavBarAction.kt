package com.velvetro.acframework.nav

/**
 * What a tap on a nav bar button (left or right) does; set through the host's setLeftNavAction and
 * setRightNavAction.
 */
abstract class ACNavBarAction {
    abstract fun onAction()
}
