/*
 * Shows the SPLASH ad when it is ready and then closes itself at once, whatever the ad's state.
 */
package com

import com.ultra.base.BaseVpnActivity

import ul.v.AdPlace

import ultra.disco.unk.door.R

/** Opened when the app comes back to the foreground: shows the SPLASH ad if one is ready. */
class OpenActivity : BaseVpnActivity() {
    override fun getLayoutId() = R.layout.activity_splash

    override fun initView() {
        if (AdPlace.SPLASH.isReady()) {
            AdPlace.SPLASH.show()
        }
        finish()
    }
}
