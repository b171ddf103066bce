/*
 * Starts the app the way a launcher would, then prints and pictures its main screen once servers
 * have loaded. start resolves the launcher activity from the manifest and lets it run. It then
 * builds the activity that the first screen started last as the main screen, and tears the first
 * one down. Server loading gets about ten seconds, after which the visible texts are printed depth
 * first and the window is drawn into target/main-screen.png. Native graphics mode is what lets
 * draw put real pixels into the bitmap.
 */
package com

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

import com.Cloud.app

/** The app's start under Robolectric, its host here. Not a test: the README's start command runs it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Collects the text of every visible TextView, depth first and in child order. A hidden group
     * hides its whole subtree, and empty texts are skipped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }

    /**
     * The intent must name its component, or !! throws. The activity class is then loaded by name.
     */
    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()

    @Test
    fun start() {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // resolveActivity gives the activity that handles the launcher intent, and its name sets
        // the class to build.
        val splash = launch(home.setClassName(app, app.packageManager.resolveActivity(home, 0)!!.activityInfo.name))
        Cloud.idle(1)
        // The activity that the first screen started last is taken as the main screen.
        val main = launch(Cloud.startedIntents().last()).get()
        splash.pause().stop().destroy()
        // Runs up to 100 rounds. Each round sleeps 100 ms only while the server list is still
        // empty, so the wait is at most about ten seconds, and queued work runs every round either
        // way.
        repeat(100) {
            if (app.vpnCache.allVpnServerList.isEmpty()) Thread.sleep(100)
            Cloud.idle()
        }
        Cloud.idle(1)
        println("Main screen:\n  " + texts(main.window.decorView).joinToString("\n  "))

        val root = main.window.decorView
        // createBitmap throws if the window has zero width or height, so layout must already have
        // run.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // PNG is lossless, so the quality of 100 is ignored. The path is relative to the working
        // directory, and the target folder must already exist.
        File("target/main-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/main-screen.png")
    }
}
