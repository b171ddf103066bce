// Stand-in for the ad SDK's places and scenes: ad services are not rebuilt here. While the ads module is
// disabled every load fails; when enabled, a load succeeds and a show closes at once. Each event reaches
// BaseApp as an AdEvent posted to the main thread, never inside the call that caused it.
package ul.v

import android.view.View
import android.widget.TextView

import corall.ad.AdsModule
import corall.base.app.BaseApp

import ultra.core.AdEvent

import ultra.disco.unk.door.R

class HmAdUnionPlace(val extra: String)

/** A banner: a load makes its view. */
open class AdScene(val sceneName: String, extra: String = "") {
    val hmAdUnionPlace = HmAdUnionPlace(extra)
    var adView: View? = null
    private var loaded = false

    fun isLoaded() = loaded

    fun load(show: Boolean) {
        loaded = AdsModule.isEnabled()
        if (!loaded) {
            post(R.id.msg_ad_interstitial_all_failed)
            return
        }
        onLoaded()
        if (show) show()
    }

    protected open fun onLoaded() {
        adView = TextView(BaseApp.currentApp()).apply { text = "Ad: $sceneName" }
        post(R.id.msg_ad_common_scene_loaded)
    }

    open fun show() {}

    fun release() {
        loaded = false
        adView = null
    }

    protected fun post(what: Int) = BaseApp.currentApp().sendAdEvent(AdEvent(what, sceneName))
}

/** An interstitial: shown once per load. */
open class CachedAdScene(sceneName: String) : AdScene(sceneName) {
    override fun onLoaded() {
        post(R.id.msg_ad_interstitial_loaded)
    }

    override fun show() {
        if (!isLoaded()) return
        release()
        closed()
    }

    protected open fun closed() {
        post(R.id.msg_ad_interstitial_closed)
    }
}

/** A rewarded ad: watched to the end, it sends its reward, then msg_ad_unlock_close. */
class RewardAdScene(sceneName: String, private val reward: Int) : CachedAdScene(sceneName) {
    private var rewarded = false

    fun isRewarded() = rewarded

    override fun closed() {
        rewarded = true
        post(reward)
        post(R.id.msg_ad_unlock_close)
    }
}

enum class AdPlace(val scene: AdScene) {
    SPLASH(CachedAdScene("splash")),
    MAIN_BANNER(AdScene("main_banner")),
    MAIN_BANNER_ONLINE(AdScene("main_banner_online")),
    CONNECTED(CachedAdScene("connected")),
    DISCONNECTED(CachedAdScene("disconnected")),
    DISCONNECT_ASK(CachedAdScene("disconnect_ask")),
    EXIT_APP(CachedAdScene("exit_app")),
    ADD_TIME(RewardAdScene("add_time", R.id.msg_ad_in_reward_reward)),
    ADD_TIME_2(CachedAdScene("add_time_2")),
    UNLOCK_SERVER(RewardAdScene("unlock_server", R.id.msg_ad_unlock_reward)),

    /** No ad: its extra is the add-time button's count-down in seconds. */
    FUNCTION_ADD_TIME_INTERVAL(AdScene("function_add_time_interval", "60"));

    val sceneName: String
        get() = scene.sceneName

    fun loadAd() = scene.load(true)

    /** Loads unless an ad is held; false when no load can begin, as while the module is disabled. */
    fun preload(show: Boolean): Boolean {
        if (!AdsModule.isEnabled()) return false
        if (!scene.isLoaded()) scene.load(show)
        return true
    }

    fun isReady() = scene.isLoaded()

    fun show() = scene.show()

    fun release() = scene.release()
}
