/*
 * Open base launch activity exposing a 1200 ms delay that only this class may change.
 */
package com.velvetro.acframework

import androidx.appcompat.app.AppCompatActivity

open class ACLaunchActivity : AppCompatActivity() {

    companion object {
        private val TAG = "Launch Activity"

        var SLEEP_TIME : Long = 1200 //ms
            private set
    }
}
