package com.example.stroymat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CardServer
import stubs.SmsGateway

/** The app under Robolectric, with the stand-ins from stubs/ as its servers. */
abstract class AppTest {
    companion object {
        // The app keeps one card service, so the stand-ins live as long as the sandbox.
        val cards by lazy { CardServer().also { System.setProperty("discount.card.base.url", it.url) } }
        val sms by lazy { SmsGateway("YOUR_API_KEY").also { System.setProperty("sms.base.url", it.url) } }
    }

    val app: Context get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

    @Before
    fun emptyServers() {
        cards.cards.clear()
        sms.messages.clear()
    }

    /** Runs the main looper until [done], while the stand-ins' answers arrive. */
    fun await(done: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** Builds the activity that [intent] names, as Android would. */
    fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun login(owner: String, phone: String) {
        prefs.edit().putBoolean("isLoggedIn", true).putString("ownerName", owner).putString("phoneNumber", phone).commit()
    }
}
