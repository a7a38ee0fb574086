/*
 * Shows a full-screen splash, then starts HostActivity after a delay and closes itself. onCreate
 * sets the window flags and layout, logs each launch extra, and starts an IntentLauncher thread.
 * That thread sleeps, returns if the splash is going away, and otherwise forwards the extras to
 * the host.
 */
package com.melvomex.android.Childrenspgh

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager
import com.velvetro.acframework.ACLaunchActivity

class LaunchActivity : ACLaunchActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The title feature must be requested before setContentView below, otherwise the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.splash)
        // The launcher keeps the extras reference taken here and does not read the intent again
        // later.
        val intentLauncher = IntentLauncher(intent?.extras)
        // dump the launch extras before starting the launcher
        intent?.extras?.keySet()?.forEach { key ->
            val e = intent?.extras?.get(key)
            Log.e("LaunchActivity", "e: $e")
        }
        intentLauncher.start()
    }

//---------------------------------------------------------------------
// Inner Classes
//---------------------------------------------------------------------

    private inner class IntentLauncher(
        val extras: Bundle?
    ): Thread() {

        override fun run() {
            try {
                // The wait is SLEEP_TIME_LONGER, 1500 ms, so the host opens about 1.5 s after the
                // splash. If the sleep is interrupted, the exception is swallowed and the launch
                // goes ahead early.
                sleep(SLEEP_TIME_LONGER)
            } catch (e: Exception) {}
            // A splash the user backed out of launches nothing, nor does one destroyed meanwhile:
            // a recreated splash runs its own launcher.
            if (isFinishing || isDestroyed) return

            val intent = Intent(this@LaunchActivity, HostActivity::class.java)
            extras?.let {
                intent.putExtras(it)
            }
            startActivity(intent)
            // Finishing the splash removes it from the back stack, so Back from the host does not
            // return here.
            finish()
        }
    }

//---------------------------------------------------------------------
// Companion
//---------------------------------------------------------------------

    companion object {
        /**
         * In milliseconds, as passed to Thread.sleep.
         */
        const val SLEEP_TIME_LONGER: Long = 1500
        private const val TAG = "LaunchActivity"
    }
}
