package com.quanevo.bfg.placeholder

/**
 * The store this build is made for: the GOOGLE_PLAY flavour.
 */
object StorePlatform {
    val googlePlay: Boolean = true
}
