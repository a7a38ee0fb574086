package com.velvetro.ccframework.action

import com.velvetro.ccframework.CCHostActivity

class CCSubscribetToTopic(protected var ccHost: CCHostActivity) : CCAction(
    ccHost, ACTION_TYPE_SUBSCRIBE_TO_TOPIC) {

    companion object {
        private const val TAG = "CCSubscribeToTopic"
        const val ACTION_TYPE_SUBSCRIBE_TO_TOPIC = "ccSubscribeToTopic"

    }

    var style = ""
    var resource : String? = null


    /**
     * Subscribes to the topic named by resource; returns true only when resource is set.
     */
    override fun execute(): Boolean {
        resource?.let { ccHost.subscribeToTopic(it) }
        return resource != null
    }

}
