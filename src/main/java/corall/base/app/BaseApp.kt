/*
 * Base application that orders start-up and carries the plumbing shared by the whole app. onCreate
 * stores the instance for currentApp and builds the bean manager and the modules. It then calls
 * onPreInit, initApp, onConfigReady and onPostInit in that order. Messages, finished tasks and ad
 * events reach the app's own hook first and are then posted to the screens on the event bus. A
 * counter of started screens turns each return to the foreground into msg_base_app_on_start.
 */
package corall.base.app

import android.app.Application
import android.os.Handler
import android.os.Looper

import org.greenrobot.eventbus.EventBus

import ultra.core.AdEvent
import ultra.core.AppMessage
import ultra.core.BaseBeanManager
import ultra.core.CorTaskSign
import ultra.core.MessageEvent
import ultra.core.ModuleEntry

import ultra.disco.unk.door.R

abstract class BaseApp : Application() {

    companion object {
        /**
         * Set in onCreate; calling currentApp before that throws, because the lateinit property is
         * still unset.
         */
        private lateinit var app: BaseApp

        @JvmStatic
        fun currentApp(): BaseApp = app
    }

    /** The screens' bus: a BaseVpnActivity that uses it is registered while it lives. */
    val eventBus: EventBus = EventBus.builder().throwSubscriberException(true).build()
    val modules = ArrayList<ModuleEntry>()
    private val handler = Handler(Looper.getMainLooper())
    private var vip = false
    private var startedActivities = 0

    protected abstract fun createBeanManager(): BaseBeanManager
    protected abstract fun createModules(): ArrayList<ModuleEntry>
    protected open fun onPreInit() {}
    protected open fun initApp() {}
    protected open fun onConfigReady() {}
    protected open fun onPostInit() {}
    open fun onTaskFinished(corTaskSign: CorTaskSign) {}
    open fun onAdEvent(adEvent: AdEvent) {}
    open fun onAppMessage(msg: AppMessage) {}

    override fun onCreate() {
        super.onCreate()
        app = this
        createBeanManager()
        modules.addAll(createModules())
        onPreInit()
        initApp()
        onConfigReady()
        onPostInit()
    }

    /** The key shift of the hidden strings is not part of this source; 0 leaves them unreadable. */
    fun getKeyShift(): Int = 0

    /**
     * Returns the first module with that name. An unknown name throws NoSuchElementException, and
     * a duplicate name is hidden behind the earlier entry.
     */
    fun getModule(name: String): Any = modules.first { it.name == name }.module

    fun isVipUser() = vip

    open fun setSubscribed(subscriptionOn: Boolean) {
        vip = subscriptionOn
    }

    fun runOnMain(block: () -> Unit) {
        handler.post(block)
    }

    fun sendEmptyMessage(what: Int) = sendMessage(AppMessage(what, null))

    fun sendMessage(msg: AppMessage) = sendMessageDelayed(msg, 0)

    /** On the main thread: onAppMessage first, then the screens get it as a MessageEvent. */
    fun sendMessageDelayed(msg: AppMessage, delayMillis: Long) {
        // Even with a delay of 0 the work is posted, so a caller on the main thread sees it only
        // after its own code returns to the looper.
        handler.postDelayed({
            onAppMessage(msg)
            eventBus.post(MessageEvent(msg.what(), msg.payload()))
        }, delayMillis)
    }

    /** Called on the main thread when a task is done. */
    fun finishTask(corTaskSign: CorTaskSign) {
        // Runs on the calling thread; LoadVpnTask calls it from inside runOnMain.
        onTaskFinished(corTaskSign)
        eventBus.post(corTaskSign)
    }

    /**
     * Unlike finishTask, this may be called from any thread, because the work is posted to the
     * main looper.
     */
    fun sendAdEvent(adEvent: AdEvent) = runOnMain {
        onAdEvent(adEvent)
        eventBus.post(adEvent)
    }

    /** Counts the started screens; going from none to one is the app coming to the foreground. */
    fun onActivityStarted(started: Boolean) {
        // Example: A starts (1, message sent), B starts (2), A stops (1), B stops (0), A starts
        // again (1, message sent again).
        startedActivities += if (started) 1 else -1
        if (started && startedActivities == 1) {
            sendEmptyMessage(R.id.msg_base_app_on_start)
        }
    }
}
