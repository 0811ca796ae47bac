package com.example.stroymat

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.example.stroymat.activities.RegisterActivity
import com.example.stroymat.ui.EnterCodeFragment
import com.example.stroymat.ui.EnterNameFragment
import com.example.stroymat.ui.EnterPhoneNumberFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.time.Duration
import java.util.Calendar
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
class RegistrationTest : AppTest() {
    /**
     * What the phone field shows for 9001234567, and the suffix of the per-number preference keys.
     */
    private val typed = "+7 900 123-45-67"
    /**
     * The day stored under the lastSendDay_ and lastAttemptDay_ keys; today - 1 stands for another
     * day.
     */
    private val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)

    /**
     * The fragment in the register container shows which of the three screens is up.
     */
    private fun RegisterActivity.screen() = supportFragmentManager.findFragmentById(R.id.register_container)

    /**
     * With zero seconds only tasks already due run; a longer span also fires delayed posts such as
     * the countdown's ticks.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun phoneScreen(): RegisterActivity =
        open(Intent(app, RegisterActivity::class.java)) as RegisterActivity

    private fun RegisterActivity.type(digits: String) {
        val number = findViewById<EditText>(R.id.editTextNumber)
        // Appends one character at a time, so the field's formatting reacts to each keystroke as
        // it would to a keyboard.
        digits.forEach { number.append(it.toString()) }
    }

    private fun RegisterActivity.fab() = findViewById<FloatingActionButton>(R.id.floatingActionButton)

    /** Phone typed, consent ticked, button pressed: the code screen, once the gateway has the code. */
    private fun codeScreen(digits: String = "9001234567"): RegisterActivity = phoneScreen().apply {
        type(digits)
        findViewById<CheckBox>(R.id.checkBox).performClick()
        // The button appears only after a one-second wait, as the phone test checks, so that wait
        // is let pass before the click.
        idle(1)
        fab().performClick()
        await { sms.messages.isNotEmpty() }
    }

    /**
     * The text starts with the four digits and " - "; it reads the latest message, so after a
     * resend the newer code is used.
     */
    private fun code() = Regex("^(\\d{4}) - ").find(sms.messages.last().text)!!.groupValues[1]

    /**
     * The code is checked as soon as the boxes are filled, so no button is pressed.
     */
    private fun RegisterActivity.enter(code: String) =
        listOf(R.id.etDigit1, R.id.etDigit2, R.id.etDigit3, R.id.etDigit4).zip(code.toList())
            .forEach { (id, digit) -> findViewById<EditText>(id).setText(digit.toString()) }

    /** Presses [button] while the server's answer is still on its way, then lets it arrive. */
    private fun RegisterActivity.pressBeforeTheAnswer(button: Int) {
        findViewById<TextView>(button).performClick()
        // Puts the new screen in place at once; the sleep lets the answer come back on another
        // thread, and idle then delivers it after the screen has already changed.
        supportFragmentManager.executePendingTransactions()
        Thread.sleep(500)
        idle()
    }

    @Test
    fun launchOpensRegistrationUntilLoggedIn() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no stored login, MainActivity finishes at once and starts registration, which opens
        // on the phone screen.
        assertTrue(main.isFinishing)
        val register = open(started(main)!!) as RegisterActivity
        assertTrue(register.screen() is EnterPhoneNumberFragment)

        login("Иванов Иван", "9001234567")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(home.isFinishing)
        assertNull(started(home))
    }

    @Test
    fun phoneIsFormattedAsTypedAndTheButtonWaitsForConsent() {
        val activity = phoneScreen()
        val number = activity.findViewById<EditText>(R.id.editTextNumber)
        activity.type("5")
        // A first digit 5 is dropped and only the country code +7 remains.
        assertEquals("+7", number.text.toString())
        number.setText("")
        activity.type("9001234567")
        assertEquals(typed, number.text.toString())
        idle(1)
        // The button stays hidden until the consent box is ticked.
        assertEquals(View.GONE, activity.fab().visibility)
        activity.findViewById<CheckBox>(R.id.checkBox).performClick()
        idle(1)
        assertEquals(View.VISIBLE, activity.fab().visibility)
        // Removes the last character, at index 15 of the 16-character text; the number is then
        // incomplete and the button hides again.
        number.text.delete(15, 16)
        idle(1)
        assertEquals("+7 900 123-45-6", number.text.toString())
        assertEquals(View.GONE, activity.fab().visibility)
    }

    @Test
    fun buttonOpensTheCodeScreenBelowTheDailySmsCap() {
        // Five sends already recorded today for this number: the button shows a toast and the
        // phone screen stays.
        prefs.edit().putInt("smsSendCount_$typed", 5).putInt("lastSendDay_$typed", today).commit()
        val activity = phoneScreen()
        activity.type("9001234567")
        activity.findViewById<CheckBox>(R.id.checkBox).performClick()
        activity.fab().performClick()
        idle()
        assertEquals("Превышен лимит отправок SMS за день", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.screen() is EnterPhoneNumberFragment)

        // The sends of another day don't count.
        prefs.edit().putInt("lastSendDay_$typed", today - 1).commit()
        activity.fab().performClick()
        idle()
        assertTrue(activity.screen() is EnterCodeFragment)
        await { sms.messages.isNotEmpty() }
    }

    @Test
    fun codeIsSentSignedAndCanBeAskedAgainAfterAMinute() {
        val activity = codeScreen()
        // The gateway gets the number in its displayed form.
        assertEquals(typed, sms.messages.single().to)
        // The gateway keeps a message only after its ts and secret headers pass the check, so a
        // kept message shows the request was signed.
        assertTrue(sms.messages.single().text.matches(Regex("\\d{4} - .*")))
        assertEquals("Код отправлен на $typed", activity.text(R.id.textView5))
        idle(30)
        // The resend countdown runs for a minute; after 30 s it shows 00:30, and after 60 s the
        // resend text.
        assertEquals("Получить новый код можно через 00:30", activity.text(R.id.tvTimer))
        idle(30)
        assertEquals(app.getString(R.string.resendCode), activity.text(R.id.tvTimer))
        activity.findViewById<TextView>(R.id.tvTimer).performClick()
        await { sms.messages.size == 2 }

        activity.findViewById<TextView>(R.id.backButton).performClick()
        idle()
        assertTrue(activity.screen() is EnterPhoneNumberFragment)
    }

    @Test
    fun wrongCodesAreCountedUpToTheDailyLimit() {
        val activity = codeScreen()
        // For a code from 1000 to 9999 this gives the code plus one, or 1000 for 9999, so it is
        // always a different four-digit code; for example, 1234 gives 235 % 9000 + 1000 = 1235.
        val wrong = ((code().toInt() - 999) % 9000 + 1000).toString()
        activity.enter(wrong)
        assertEquals(app.getString(R.string.codeIncorrect), activity.text(R.id.textView5))
        // A wrong code clears the boxes, and the attempt count for the number goes to 1.
        assertEquals("", activity.text(R.id.etDigit1) + activity.text(R.id.etDigit4))
        assertEquals(1, prefs.getInt("codeAttemptCount_$typed", 0))

        // At 15 attempts even the right code is refused with a toast, and the preloader stays
        // hidden, so no server check starts.
        prefs.edit().putInt("codeAttemptCount_$typed", 15).commit()
        activity.enter(code())
        assertEquals("Превышено количество попыток ввода кода за день", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.preloader_overlay).visibility)

        // A new day starts the count again, and the right code goes on to the card server.
        prefs.edit().putInt("lastAttemptDay_$typed", today - 1).commit()
        activity.enter(code())
        // With no card on the server, the right code leads to the name screen.
        await { activity.screen() is EnterNameFragment }
    }

    @Test
    fun knownCardLogsInAndOpensHome() {
        // After the country code, this number starts with 7 too.
        cards.cards["7771234567"] = Card("Иванов Иван Петрович", 10)
        // The field's leading 7 is the country code, so the number stored and sent is 7771234567,
        // the card's key.
        val activity = codeScreen("77771234567")
        activity.enter(code())
        // Back is pressed while the check is in flight; the late answer neither logs in nor moves
        // off the phone screen, as asserted below.
        activity.pressBeforeTheAnswer(R.id.backButton)
        assertTrue(activity.screen() is EnterPhoneNumberFragment)
        assertFalse(prefs.getBoolean("isLoggedIn", false))

        // Opened again within the minute, the code screen takes the code already sent.
        activity.fab().performClick()
        idle()
        // Within the minute no second SMS is sent, and the code already sent still works.
        assertEquals(1, sms.messages.size)
        activity.enter(code())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.preloader_overlay).visibility)
        var next: Intent? = null
        // The intent is kept when it first appears, because started() consumes it.
        await { started(activity)?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertTrue(activity.isFinishing)
        assertTrue(prefs.getBoolean("isLoggedIn", false))
        assertEquals("Иванов Иван Петрович", prefs.getString("ownerName", null))
        assertEquals("7771234567", prefs.getString("phoneNumber", null))
    }

    /**
     * The right code for a number with no card ends on the name screen.
     */
    private fun nameScreen(digits: String = "9001234567"): RegisterActivity = codeScreen(digits).apply {
        enter(code())
        await { screen() is EnterNameFragment }
    }

    @Test
    fun newCardIsCreatedFromTheNameScreenAndHomeShowsItsBonus() {
        val activity = nameScreen("77771234567")
        activity.findViewById<TextView>(R.id.regButton).performClick()
        // Empty name fields give a toast and create no card.
        assertEquals("Введите имя и фамилию", ShadowToast.getTextOfLatestToast())
        assertTrue(cards.cards.isEmpty())

        activity.findViewById<EditText>(R.id.editTextSurname).setText(" Петров ")
        activity.findViewById<EditText>(R.id.editTextName).setText("Пётр")
        activity.findViewById<TextView>(R.id.regButton).performClick()
        var next: Intent? = null
        await { started(activity)?.also { next = it } != null }
        // The surname is trimmed and joined before the first name, and a new card starts with 0
        // points.
        assertEquals(Card("Петров Пётр", 0), cards.cards["7771234567"])
        assertEquals("Петров Пётр", prefs.getString("ownerName", null))
        assertEquals("7771234567", prefs.getString("phoneNumber", null))

        // The started intent is built into MainActivity, which reads the stored login and asks the
        // server for the bonus.
        val home = open(next!!)
        await { home.findViewById<TextView>(R.id.bonusTextView).text.isNotEmpty() }
        assertEquals("Доступно бонусов: 0", home.findViewById<TextView>(R.id.bonusTextView).text.toString())
        assertEquals(app.getString(R.string.bonus_null_text), home.findViewById<TextView>(R.id.bonusFireTextView).text.toString())
    }

    @Test
    fun cancelOnTheNameScreenReturnsToThePhoneScreen() {
        val activity = nameScreen()
        activity.findViewById<TextView>(R.id.cancelButton).performClick()
        idle()
        assertTrue(activity.screen() is EnterPhoneNumberFragment)
        assertTrue(cards.cards.isEmpty())

        // A cancel while the new card is on its way leaves the phone screen as it is.
        nameScreen().apply {
            findViewById<EditText>(R.id.editTextSurname).setText("Петров")
            findViewById<EditText>(R.id.editTextName).setText("Пётр")
            findViewById<TextView>(R.id.regButton).performClick()
            pressBeforeTheAnswer(R.id.cancelButton)
            assertTrue(screen() is EnterPhoneNumberFragment)
            assertFalse(prefs.getBoolean("isLoggedIn", false))
        }
    }
}
