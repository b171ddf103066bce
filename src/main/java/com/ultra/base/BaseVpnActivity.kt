/*
 * Gives every screen the same lifecycle. onCreate sets the layout from getLayoutId, registers with
 * the app's event bus when usesEventBus says so, then calls initView and onReady in that order. A
 * main-thread handler turns delayed message ids into onHandleMessage calls and is emptied on
 * destroy. Start and stop are reported to the app, which counts the visible screens.
 */
package com.ultra.base

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

import com.UltraApp

import org.greenrobot.eventbus.Subscribe

import ultra.core.AdEvent
import ultra.core.CorTaskSign
import ultra.core.MessageEvent

abstract class BaseVpnActivity : AppCompatActivity() {

    /**
     * Only the message's what field is passed on; returning true marks the message as handled.
     */
    private val handler = Handler(Looper.getMainLooper()) {
        onHandleMessage(it.what)
        true
    }

    val app: UltraApp
        get() = application as UltraApp

    abstract fun getLayoutId(): Int

    open fun initView() {}

    /** Runs after initView. */
    open fun onReady() {}

    open fun usesEventBus() = false

    open fun onHandleMessage(id: Int) {}

    @Subscribe
    open fun onMessageEvent(messageEvent: MessageEvent) {}

    @Subscribe
    open fun onTaskFinished(corTaskSign: CorTaskSign) {}

    /**
     * Bus entry point for ad events: it unpacks the event into the open overload that subclasses
     * override.
     */
    @Subscribe
    fun onAdEvent(adEvent: AdEvent) = onAdEvent(adEvent.what(), adEvent.sceneName)

    open fun onAdEvent(id: Int, sceneName: String) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        // Registering here and unregistering in onDestroy both ask usesEventBus, so it must return
        // the same value for the whole life of the screen.
        if (usesEventBus()) app.eventBus.register(this)
        initView()
        onReady()
    }

    override fun onStart() {
        super.onStart()
        app.onActivityStarted(true)
    }

    override fun onStop() {
        super.onStop()
        app.onActivityStarted(false)
    }

    override fun onDestroy() {
        if (usesEventBus()) app.eventBus.unregister(this)
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    fun sendMessageDelayed(delay: Long, id: Int) = handler.sendEmptyMessageDelayed(id, delay)

    fun removeMessage(id: Int) = handler.removeMessages(id)

    fun isVipUser() = app.isVipUser()

    fun getResString(id: Int): String = getString(id)
}
