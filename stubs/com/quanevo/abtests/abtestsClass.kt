package com.quanevo.abtests

import android.content.Context
import android.util.Log

/**
 * Stand-in for the studio's A/B-test library and its server (not served). There is no server to
 * ask, so every player stays in the default group; like the real fetch, the answer comes back on
 * another thread.
 */
class abtestsClass {
    companion object staticFields {
        fun initClass(context: Context, callback: () -> Unit) {
            Thread {
                Log.d("abtests", "default group for " + context.packageName)
                callback()
            }.start()
        }
    }
}
