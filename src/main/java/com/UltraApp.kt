/*
 * Sets up the ads module, billing and the VPN manager, then keeps the VPN session's expiry time in
 * shared preferences in step with app messages. onCreate initialises the VPN manager in every
 * process, while initApp finishes its setup only in the main process: it starts the server list
 * load, the ad configuration and a subscription query. The expiry is set on connect, extended by
 * reward ads and zeroed on stop, and an expiry message stops the VPN only if the stored time still
 * matches. floatWindowManager and rocketSharedPref both throw until createBeanManager has run.
 */
package com

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Base64

import androidx.multidex.MultiDex

import com.android.billingclient.api.BillingClient

import corall.ad.AdsModule
import corall.base.app.BaseApp

import com.gulman.shadowsocks.bg.VpnState

import ultra.core.AdEvent
import ultra.core.AppBeanManager
import ultra.core.AppMessage
import ultra.core.BaseBeanManager
import ultra.core.BillingHelper
import ultra.core.BillingListener
import ultra.core.CipherConfig
import ultra.core.CorTaskSign
import ultra.core.DataCallback
import ultra.core.DomainTask
import ultra.core.FlagStore
import ultra.core.FloatWindowManager
import ultra.core.LoadVpnTask
import ultra.core.ModuleEntry
import ultra.core.PrefsUtil
import ultra.core.ProcessUtil
import ultra.core.RocketSharedPrefManager
import ultra.core.Tracker
import ultra.core.VpnCache
import ultra.core.VpnManager

import ultra.disco.unk.door.R

class UltraApp : BaseApp(), DataCallback<Any> {

    companion object {
        private fun notifyAppReady(app: UltraApp) {
            app.onSubscriptionUpdated()
        }

        /**
         * Casts the current BaseApp, so reading this throws if the running application is not an
         * UltraApp.
         */
        @JvmStatic
        val instance: UltraApp
            get() = BaseApp.currentApp() as UltraApp
    }

    /**
     * Assigned only in initApp on the main process, so reading it in another process, or before
     * initApp, throws.
     */
    lateinit var vpnCache: VpnCache

    private var appBeanManager: AppBeanManager? = null
    var isRewardUnlocked = false
        private set
    private val items = ArrayList<Any>()
    val vpnManager = VpnManager()

    public override fun onFailure(message: String) {
    }

    override fun createBeanManager(): BaseBeanManager {
        appBeanManager=AppBeanManager(this)
        return appBeanManager!!
    }

    fun getBeanManager(): AppBeanManager = appBeanManager!!
    override fun createModules(): ArrayList<ModuleEntry> {
        val list: ArrayList<ModuleEntry> = ArrayList()
        val entry = ModuleEntry("ad_m", AdsModule(this, "ad_m"))
        // The ads module is registered disabled, yet initAds still fetches and configures it by
        // the same "ad_m" key.
        entry.setEnabled(false)
        list.add(entry)
        return list
    }

    public override fun initApp() {
        // The cipher shift is set before super.initApp, so it is in place during the base
        // initialisation, which runs in every process.
        CipherConfig.setShift(-getKeyShift())
        super.initApp()
        if (!ProcessUtil.isMainProcess()) {
            return
        }

        Tracker.getInstance().init(this, false)
        this.vpnCache = VpnCache()
        LoadVpnTask(this).start(null)
        initAds()
    }

    fun initAds() {
        val adsModule = getAdsModule()
        val builder = AdsModule.Builder()
        builder.setChannel("udvn")
            .setCloudUrl(decodeCloudUrl())
            .setAutoLoad(true)
            .setKeyShift(-getKeyShift())
            .setTestMode(false)
            .setMediationAppId("0000000")
            .setAdmobAppId("ca-app-pub-0000000000000000~0000000000")
        adsModule.configure(builder)

        // Only onSubscriptionChecked has a body. It stores the result, broadcasts
        // msg_app_subscription_on only when subscribed, and then calls the empty
        // onSubscriptionUpdated through notifyAppReady.
        BillingHelper.setListener(object : BillingListener {
            override fun onSubscriptionChecked(z: Boolean) {
                this@UltraApp.setSubscribed(z);
                if (z) {
                    sendEmptyMessage(R.id.msg_app_subscription_on);
                }

                UltraApp.notifyAppReady(this@UltraApp);
            }

            override fun onSetupFinished(billingClient: BillingClient) {

            }

            override fun onError(i: Int) {

            }

            override fun onPurchaseCanceled() {

            }

            override fun onDisconnected() {

            }

            override fun onPurchaseSuccess() {

            }
        });
        BillingHelper.queryPurchases("subs");

    }

    override fun onTaskFinished(corTaskSign: CorTaskSign) {
        // Only a task tagged loadvpn is handled, and it announces the loaded server list to the
        // rest of the app.
        if (corTaskSign.tag() == "loadvpn") {
            sendMessage(AppMessage(R.id.msg_app_vpn_list_loaded, null))
            return
        }

    }

    fun isVpnConnected(): Boolean = vpnManager.state == VpnState.Connected
    override fun setSubscribed(subscriptionOn: Boolean) {
        super.setSubscribed(subscriptionOn)
    }

    override fun onAdEvent(adEvent: AdEvent) {
        if (adEvent.what() == R.id.msg_ad_unlock_reward) {
            isRewardUnlocked = true
            // Zeroing the expiry means a pending expiry message carrying an earlier time no longer
            // matches the saved time, so that message will not stop the VPN.
            rocketSharedPref.setExpireTime(0L)
        } else if (adEvent.what() == R.id.msg_ad_in_reward_reward) {
            val vpn=this@UltraApp.vpnManager.currentServer
            val pref=rocketSharedPref
            // Extends the saved expiry by the server's reward minutes: 30 minutes adds 1,800,000
            // ms. This also makes any pending expiry message stale.
            pref.setExpireTime(pref.getExpireTime() + vpn.rewardMinutes * 60 * 1000)
        }
    }

    override fun onAppMessage(msg: AppMessage) {
        when (msg.what()) {
            R.id.msg_app_main_func_interval -> FlagStore.getInstance()
                .putBoolean((msg.payload() as String), false)
            R.id.msg_app_overlay_permission_delay -> if (Settings.canDrawOverlays(
                    this
                ) && rocketSharedPref.getFloatWindowFlag(true)
            ) {
                rocketSharedPref.setFloatWindowFlag(true)
                floatWindowManager.show(this)
            }
            R.id.msg_app_vpn_connect_expire -> {
                val savedTime =
                    rocketSharedPref.getExpireTime()
                val value = msg.payload()
                if (value is Long) {
                    // The payload is the expiry time the message was scheduled for. If the saved
                    // time has since been extended or zeroed, the two differ and the VPN keeps
                    // running.
                    if (savedTime == value && vpnManager.state.canStop) {
                        try {
                            vpnManager.stopVpn();
                        } catch (e: Exception) {
                            e.printStackTrace();
                        }
                    }
                }

            }
            R.id.msg_app_vpn_state_update -> {
                val savedTime =  vpnManager.state
                if (savedTime ==  VpnState.Stopped) {
                    rocketSharedPref.setExpireTime(0L)
                }
                if (savedTime ==  VpnState.Connected) {
                    // mills is an Int, so 60 minutes gives 3,600,000 ms, and the product stays in
                    // range only up to 35,791 minutes.
                    val mills: Int = this@UltraApp.vpnManager.currentServer.connectMinutes * 60 * 1000
                    val setTime: Long = System.currentTimeMillis() + mills
                    rocketSharedPref.setExpireTime(setTime)
                    PrefsUtil.putLong("CONNECTED_TIME", System.currentTimeMillis())
                    // A new connection clears the reward unlock set by msg_ad_unlock_reward.
                    isRewardUnlocked = false
                }
            }
            R.id.msg_base_app_on_start -> {
                // The activity is started from the application context, so FLAG_ACTIVITY_NEW_TASK
                // is required. Nothing happens while SplashActivity.isRunning is true.
                if(!SplashActivity.isRunning){
                    val intent = Intent(this, OpenActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    showOpenAdIfDue()
                }
            }
        }
    }

    fun decodeCloudUrl(): String {
        // Each character of the Base64-decoded UTF-8 text is moved down by getKeyShift() code
        // points to give the URL. decodeVpnDomain applies the same steps to its own string.
        val encoded = "PEhIREcOAwNJQEhGNQE3RAJHBwJJRwE5NUdIAQUCNUE1TkNCNUtHAjdDQQNJQEhGNQNJOEpC"

        val encodedBytes = Base64.decode(encoded, Base64.DEFAULT)
        val cipherText = String(encodedBytes, Charsets.UTF_8)
        val decodedBuilder = StringBuilder()
        for (ch in cipherText) {
            decodedBuilder.append((ch.code - getKeyShift()).toChar())
        }
        return decodedBuilder.toString()
    }

    fun decodeVpnDomain(): String {
        val encoded = "PEhIREcOAwNJQEhGNQE3RAJHBwJJRwE5NUdIAQUCNUE1TkNCNUtHAjdDQQNJQEhGNQNJOEpCM0A="

        val encodedBytes = Base64.decode(encoded, Base64.DEFAULT)
        val cipherText = String(encodedBytes, Charsets.UTF_8)
        val decodedBuilder = StringBuilder()
        for (ch in cipherText) {
            decodedBuilder.append((ch.code - getKeyShift()).toChar())
        }
        return decodedBuilder.toString()
    }


    /**
     * Despite its name, this starts a DomainTask with the decoded domain, on the first run (when
     * nothing is stored) or when more than four hours (14,400,000 ms) have passed since the last
     * run. The time is stored right after the task starts, not when it finishes.
     */
    fun showOpenAdIfDue() {
        val lastShowTime = PrefsUtil.getLong("f_s_l", 0L)
        val now =System.currentTimeMillis()
        val diffTime = now- lastShowTime

        if (lastShowTime ==0L
            || diffTime > 4*60*60*1000L) {
            DomainTask(this@UltraApp, decodeVpnDomain()).start(null)
            PrefsUtil.putLong("f_s_l", System.currentTimeMillis())
        }
    }


    override fun onPreInit() {
    }

    public override fun onConfigReady() {
    }

    public override fun onCreate() {
        super.onCreate()
        // The VPN manager is set up in every process, before the main-process check, with
        // MainActivity passed as a class reference.
        vpnManager.init(this, MainActivity::class)
        if (!ProcessUtil.isMainProcess()) {
            return
        }

        // Each main-process start clears any expiry time saved by a previous run.
        rocketSharedPref.setExpireTime(0)
    }

    fun getAdsModule(): AdsModule {
        val module = getModule("ad_m")
        return module as AdsModule
    }


    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    public override fun onPostInit() {
    }

    override fun onData(data: Any) {
    }


    private fun onSubscriptionUpdated() {

    }

    val floatWindowManager: FloatWindowManager
        get() = getBeanManager().getFloatWindowManager()

    val rocketSharedPref: RocketSharedPrefManager
        get() = appBeanManager!!.getRocketSharedPrefManager()



}
