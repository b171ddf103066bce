/*
 * Fills a title and a body from string resources, picking the terms or the privacy policy from the
 * PROTOCOL_TYPE extra.
 */
package com

import android.widget.TextView

import com.ultra.base.BaseVpnActivity

import ultra.disco.unk.door.R

/** The privacy policy, or the terms when PROTOCOL_TYPE is 1. */
class ProtocolActivity : BaseVpnActivity() {
    override fun getLayoutId() = R.layout.activity_protocol

    override fun initView() {
        // Only the value 1 picks the terms; a missing extra reads as 0, and any other number shows
        // the privacy policy.
        val terms = intent.getIntExtra("PROTOCOL_TYPE", 0) == 1
        findViewById<TextView>(R.id.tv_protocol_title).setText(if (terms) R.string.terms else R.string.privacy_policy)
        findViewById<TextView>(R.id.tv_protocol).setText(if (terms) R.string.terms_text else R.string.privacy_text)
    }
}
