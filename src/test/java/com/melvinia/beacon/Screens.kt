package com.melvinia.beacon

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test helper: drives the SDK's screens as Android would, and reads what they show. */
class Screens(private val app: Application) {
    var last: ActivityController<Activity>? = null
        private set

    /** Starts the activity that was last asked for. */
    @Suppress("UNCHECKED_CAST")
    fun next(): Activity {
        val intent = shadowOf(app).nextStartedActivity
        last = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        started += last!!
        return last!!.get()
    }

    /** Runs the main looper until the screen shows what [condition] asks for. */
    fun waitUntil(activity: Activity, condition: (List<String>) -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition(texts(activity.window.decorView))) return
            Thread.sleep(25)
        }
        throw AssertionError("not shown: " + texts(activity.window.decorView))
    }

    companion object {
        private val started = mutableListOf<ActivityController<Activity>>()

        /** Destroys every screen the tests started, so that none outlives its test and renders into the next. */
        fun closeAll() {
            started.forEach { runCatching { it.close() } }
            started.clear()
        }

        /** The texts a view shows, in order. */
        fun texts(view: View): List<String> = when (view) {
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            is TextView -> if (view.isShown && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
            else -> emptyList()
        }
    }
}
