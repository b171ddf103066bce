/*
 * Shows the about screen with the app name, the version and links, and sends every tap through one
 * click handler except feedback, which has its own lambda. Privacy and terms both open
 * ProtocolActivity, and only the terms link adds a PROTOCOL_TYPE extra of 1. Tapping the hidden
 * view ten times sets the "dev" flag in FlagStore. Tapping the version opens InnerTestActivity
 * only once that flag is set.
 */
package com

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.ultra.base.BaseVpnActivity

import ultra.core.AppVersion
import ultra.core.CorTaskSign
import ultra.core.FlagStore
import ultra.core.MessageEvent

import ultra.disco.unk.door.R

class AboutActivity : BaseVpnActivity(), View.OnClickListener {
    /**
     * Kept in the companion, so every instance shares one tap count. The count survives leaving
     * and reopening the screen for as long as the process lives, and nothing here resets it.
     */
    companion object {
        @JvmField
        var clickCount = 0
    }

    override fun getLayoutId(): Int = R.layout.activity_about

    override fun initView() {
        findViewById<TextView>(R.id.about_us_name).setText(R.string.app_name)
        findViewById<TextView>(R.id.about_us_version).text =
            "Version:" + AppVersion.versionName()
        findViewById<TextView>(R.id.common_title_txt).text = "About"
        findViewById<TextView>(R.id.tv_privacy).text = "Privacy Policy"
        findViewById<TextView>(R.id.tv_terms).text = "Terms & Conditions"
        findViewById<View>(R.id.common_back).setOnClickListener(this)
        findViewById<View>(R.id.hide).setOnClickListener(this)
        findViewById<View>(R.id.about_us_version).setOnClickListener(this)
        findViewById<View>(R.id.tv_privacy).setOnClickListener(this)
        findViewById<View>(R.id.tv_terms).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tv_feedback).setOnClickListener { sendFeedbackEmail() }
    }

    fun sendFeedbackEmail() {
        // 创建Intent，指定ACTION_SENDTO（用于发送电子邮件）
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            // 设置数据URI为mailto:协议
            data = Uri.parse("mailto:feedback@mail.example")

            // 设置邮件主题
            putExtra(Intent.EXTRA_SUBJECT, getResString(R.string.nav_feed_back))

        }

        // If no app can handle the mailto intent, startActivity throws and the exception is only
        // printed, so the tap shows nothing to the user.
        try {
            // 启动邮件应用
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Ten taps on the hidden view unlock the developer flag
    fun countHideClick() {
        // Every tap from the tenth on writes the flag again, and the flag is never cleared here.
        clickCount++
        if (clickCount >= 10) {
            FlagStore.getInstance().putBoolean("dev", true)
        }
    }

    override fun onReady() {
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.about_us_version -> if (FlagStore.getInstance().getBoolean("dev", false)) {
                startActivity(Intent(this, InnerTestActivity::class.java))
            }
            R.id.common_back -> finish()
            R.id.hide -> {
                countHideClick()
            }
            R.id.tv_privacy -> {
                startActivity(Intent(this, ProtocolActivity::class.java))
            }
            R.id.tv_terms -> {
                val intent = Intent(this, ProtocolActivity::class.java)
                intent.putExtra("PROTOCOL_TYPE", 1)
                startActivity(intent)
            }
            else -> { /* do nothing */
            }
        }
    }

    override fun onTaskFinished(corTaskSign: CorTaskSign) {
    }
    fun onErrorEvent(i: Int, s: String) {

    }

    override fun onMessageEvent(messageEvent: MessageEvent) {
    }

}
