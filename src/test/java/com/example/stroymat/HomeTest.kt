package com.example.stroymat

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.stroymat.activities.RegisterActivity
import com.google.android.material.navigation.NavigationView
import java.time.Duration
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.CardServer.Card

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    /**
     * JUnit builds a fresh instance for each test, so this holds the zone as it was when that test
     * started.
     */
    private val zone = TimeZone.getDefault()

    /**
     * Runs after each test so the offset that at() sets does not leak into later tests that read
     * the default zone.
     */
    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Puts the device's clock at half past [hour] through its time zone. */
    private fun at(hour: Int) {
        // Minutes since midnight UTC; for example, 14:05 UTC gives 845.
        val now = LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60
        // Offset in minutes that makes local time hour:30, folded into -720..719; for hour 9 and
        // now 845: 570-845+720 = 445, floorMod keeps 445, minus 720 gives -275, and 14:05 minus
        // 4:35 is 9:30. Aiming at half past leaves half an hour either side before the hour
        // changes.
        val offset = Math.floorMod(hour * 60 + 30 - now + 720, 1440) - 720
        // SimpleTimeZone takes its offset in milliseconds; the id is only a label.
        TimeZone.setDefault(SimpleTimeZone(offset * 60_000, "test"))
    }

    /** Lets the drawer slide: a device steps it on each frame it draws. */
    private fun DrawerLayout.settle() = repeat(50) {
        // Each step moves the clock 20 ms and calls computeScroll, where the drawer continues its
        // slide; 50 steps give one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        computeScroll()
    }

    /**
     * login has to come before the build, because without a stored login MainActivity finishes and
     * opens registration, as RegistrationTest shows.
     */
    private fun home(owner: String = "Иванов Иван Петрович", phone: String = "9001234567"): MainActivity {
        login(owner, phone)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Reads a text view from the drawer's first header view.
     */
    private fun MainActivity.header(id: Int) =
        findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<TextView>(id).text.toString()

    @Test
    fun greetingBarcodeAndHeaderFollowTheStoredCard() {
        at(9)
        // Morning greeting takes the second word of the full name, and the ten-digit number is
        // shown as +7 (900) 123-45-67.
        val morning = home()
        assertEquals("Доброе утро, \nИван", morning.text(R.id.greetingTextView))
        val barcode = (morning.findViewById<ImageView>(R.id.imageViewBarcode).drawable as BitmapDrawable).bitmap
        // Samples the barcode's middle row; seeing both black and white there shows bars were
        // drawn, without fixing the exact pattern.
        val row = (0 until barcode.width).map { barcode.getPixel(it, barcode.height / 2) }
        assertTrue(Color.BLACK in row && Color.WHITE in row)
        assertEquals("Иванов Иван Петрович", morning.header(R.id.nav_header_name))
        assertEquals("+7 (900) 123-45-67", morning.header(R.id.nav_header_phone))

        at(13)
        // A one-word name falls back to Пользователь, and a number already stored as +79001234567
        // is shown as stored rather than reformatted.
        val day = home("Иванов", "+79001234567")
        assertEquals("Добрый день, \nПользователь", day.text(R.id.greetingTextView))
        assertEquals("+79001234567", day.header(R.id.nav_header_phone))
        at(20)
        assertEquals("Добрый вечер, \nПользователь", home("Иванов").text(R.id.greetingTextView))
    }

    /** The spinner calls its listener once its animation ends on a device's frames; here it is called directly. */
    private fun MainActivity.pullToRefresh() {
        val swipe = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // Reads SwipeRefreshLayout's private mListener field by reflection, so this helper depends
        // on that field's name.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
        // Set first so the test can see the activity turn the spinner off once the answer has
        // arrived.
        swipe.isRefreshing = true
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun bonusLineFollowsTheCardServerAndRefreshesOnPull() {
        // Keyed by the ten-digit number that home() stores.
        cards.cards["9001234567"] = Card("Иванов Иван", 150)
        val activity = home()
        await { activity.text(R.id.bonusTextView).isNotEmpty() }
        assertEquals("Доступно бонусов: 150", activity.text(R.id.bonusTextView))
        // With points above zero the second line shows bonus_text; at zero points it shows
        // bonus_null_text.
        assertEquals(activity.getString(R.string.bonus_text), activity.text(R.id.bonusFireTextView))

        cards.cards["9001234567"]!!.points = 0
        activity.pullToRefresh()
        await { activity.text(R.id.bonusTextView) == "Доступно бонусов: 0" }
        assertEquals(activity.getString(R.string.bonus_null_text), activity.text(R.id.bonusFireTextView))
        assertFalse(activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)

        cards.cards.clear()
        activity.pullToRefresh()
        // With no card the stub answers 404 and the activity shows an error toast.
        await { ShadowToast.getTextOfLatestToast() == "Error fetching bonus" }
    }

    @Test
    fun homeCardsOpenTheShopTheMapAndACall() {
        val activity = home()
        fun click(id: Int): Intent {
            activity.findViewById<android.view.View>(id).performClick()
            // nextStartedActivity removes the intent it returns, so each click reads only what it
            // started itself.
            return started(activity)!!
        }
        assertEquals("https://shop.example/catalog", click(R.id.shopCard).dataString)
        assertEquals("https://shop.example/shares/", click(R.id.promoCard).dataString)
        val browser = click(R.id.mapCard)
        assertEquals("https://yandex.ru/maps/org/1135241251", browser.dataString)
        // With nothing registered for the maps package, the link has no package set, so any
        // browser can take it.
        assertNull(browser.`package`)
        val dial = click(R.id.callCard)
        assertEquals(Intent.ACTION_DIAL to "tel:+70000000000", dial.action to dial.dataString)

        // Once the package manager resolves the same link for the maps package, the card targets
        // that package instead.
        val maps = Intent(Intent.ACTION_VIEW, Uri.parse(browser.dataString)).setPackage("ru.yandex.yandexmaps")
        shadowOf(activity.packageManager).addResolveInfoForIntent(maps, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "ru.yandex.yandexmaps"; name = "Maps" }
        })
        assertEquals("ru.yandex.yandexmaps", click(R.id.mapCard).`package`)
    }

    @Test
    fun drawerItemsStartTheirIntentsAndBackClosesTheDrawerFirst() {
        val activity = home()
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
        fun choose(id: Int): Intent {
            // Runs the item's action as a tap would, which goes through the navigation listener.
            menu.performIdentifierAction(id, 0)
            return started(activity)!!
        }
        mapOf(
            R.id.nav_shop to "https://shop.example/catalog/",
            R.id.nav_promo to "https://shop.example/shares/",
            R.id.nav_map to "https://yandex.ru/maps/org/1135241251",
            R.id.nav_call to "tel:+70000000000",
            R.id.nav_home to "https://shop.example/shares/492/",
            R.id.nav_policy to "https://shop.example/company/consent/",
            R.id.nav_terms to "https://shop.example/company/polzovatelskoe-soglashenie/"
        ).forEach { (id, link) -> assertEquals(link, choose(id).dataString) }
        val share = choose(R.id.nav_share)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser wraps the ACTION_SEND intent whose text ends with the app's download link.
        val sent = share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://shop.example/download/shop-app.apk"))

        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START)
        // openDrawer animates, so the drawer only counts as open after it settles.
        drawer.settle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // The first back press closes the open drawer and leaves the activity running; the second,
        // with the drawer closed, finishes it.
        activity.onBackPressedDispatcher.onBackPressed()
        drawer.settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun logoutForgetsTheCardAndReturnsToRegistration() {
        val activity = home()
        activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.nav_logout, 0)
        // Logout clears every stored preference, not only the login flag.
        assertTrue(prefs.all.isEmpty())
        assertEquals(RegisterActivity::class.java.name, started(activity)!!.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
