/*
 * Main screen of a loyalty app for a building-materials store. It greets the signed-in customer,
 * draws their phone number as a CODE_128 barcode, and loads their bonus balance from
 * DiscountCardService. It also routes card taps and drawer menu items to links, the dialer, maps,
 * sharing and logout. All customer data is read from the "AppPreferences" SharedPreferences file
 * through the keys isLoggedIn, phoneNumber and ownerName; logout clears that file. onCreate must
 * bind the views before any other setup step, because every helper uses the lateinit view fields.
 */
package com.example.stroymat

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.stroymat.DiscountCard.BonusResponse
import com.example.stroymat.DiscountCard.DiscountCardService
import com.example.stroymat.activities.RegisterActivity
import com.google.android.material.navigation.NavigationView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix

import java.util.Calendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    /**
     * All view fields are assigned only in initViews; touching one before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var greetingTextView: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var bonusTextView: TextView
    private lateinit var bonusFireTextView: TextView
    private lateinit var imageViewBarcode: ImageView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Устанавливаем дефолтный режим ночи как MODE_NIGHT_NO
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // The night mode is set before super.onCreate, so the delegate already builds this
        // activity in light mode.
        super.onCreate(savedInstanceState)
        // The layout must be inflated before initViews, or findViewById finds nothing to bind.
        setContentView(R.layout.activity_main)

        // Устанавливаем ориентацию экрана
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Инициализация элементов UI
        initViews()

        // Инициализация Toolbar, drawerLayout и navigationView
        setupDrawer()

        // Обработчики кликов для карточек
        handleCardClicks()

        // Проверка на вход в аккаунт
        checkLoginStatus()

        // Получение имени владельца и настройка приветствия
        setGreeting()

        // Получение и отображение бонусов
        fetchBonus()

        // Обновление данных по свайпу
        setupSwipeRefresh()

        // Обновление данных в шапке меню
        updateNavigationHeader()

        // Обработчик нажатия кнопки "Назад"
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The first Back press closes an open drawer; Back finishes the activity only when the
            // drawer is already closed.
            override fun handleOnBackPressed() {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START)
                } else {
                    finish() // Закрываем приложение
                }
            }
        })
    }

    private fun initViews() {
        greetingTextView = findViewById(R.id.greetingTextView)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        bonusTextView = findViewById(R.id.bonusTextView)
        bonusFireTextView = findViewById(R.id.bonusFireTextView)
        imageViewBarcode = findViewById(R.id.imageViewBarcode)
        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.navigationView)
    }

    /**
     * Installs the toolbar as the action bar with its title blanked, so only the hamburger toggle
     * shows. Menu selections are sent to handleNavigation.
     */
    private fun setupDrawer() {
        val toolbar: Toolbar = findViewById(R.id.mainToolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""

        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawerLayout.addDrawerListener(toggle)
        // syncState aligns the hamburger or arrow icon with the drawer's current open state, for
        // example after recreation.
        toggle.syncState()
        toggle.drawerArrowDrawable.color = ContextCompat.getColor(this, android.R.color.black)

        navigationView.setNavigationItemSelectedListener { menuItem ->
            menuItem.isChecked = true
            drawerLayout.closeDrawers()
            handleNavigation(menuItem.itemId)
            // Returning true marks the tapped item as the selected one in the drawer.
            true
        }
    }

    private fun handleCardClicks() {
        findViewById<CardView>(R.id.shopCard).setOnClickListener {
            openUrl("https://shop.example/catalog")
        }

        findViewById<CardView>(R.id.promoCard).setOnClickListener {
            openUrl("https://shop.example/shares/")
        }

        findViewById<CardView>(R.id.mapCard).setOnClickListener {
            openYandexMaps()
        }

        findViewById<CardView>(R.id.callCard).setOnClickListener {
            makePhoneCall()
        }
    }

    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    private fun makePhoneCall() {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+70000000000"))
        startActivity(intent)
    }

    private fun shareAppLink() {
        val shareText = "Ссылка на приложение бонусной системы ТЦ Стройматериалы п.Новый: https://shop.example/download/shop-app.apk"
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Скачайте приложение Стройматериалы")
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        startActivity(Intent.createChooser(intent, "Поделиться через"))
    }

    /**
     * Tries the maps app first by pinning the intent to its package. If nothing resolves, it opens
     * the same link without a package, so any browser can handle it.
     */
    private fun openYandexMaps() {
        val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://yandex.ru/maps/org/1135241251"))
        mapIntent.setPackage("ru.yandex.yandexmaps") // Пытаемся открыть через приложение Яндекс.Карты

        // Проверяем, установлено ли приложение Яндекс.Карты
        if (mapIntent.resolveActivity(packageManager) != null) {
            startActivity(mapIntent)
        } else {
            // Если Яндекс.Карты не установлены, открываем в браузере
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://yandex.ru/maps/org/1135241251"))
            startActivity(browserIntent)
        }
    }

    /**
     * On a missing or false isLoggedIn flag it starts registration and finishes this activity.
     * finish() does not end onCreate, so the later setup steps still run afterwards.
     */
    private fun checkLoginStatus() {
        val sharedPreferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val isLoggedIn = sharedPreferences.getBoolean("isLoggedIn", false)

        if (!isLoggedIn) {
            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
            finish() // Закрыть MainActivity, чтобы пользователь не мог вернуться
        } else {
            // A missing phone number becomes the literal "No Number", which is still encoded into
            // a barcode.
            val phoneNumber = sharedPreferences.getString("phoneNumber", "No Number") ?: "No Number"
            val barcodeBitmap = generateBarcode(phoneNumber)
            imageViewBarcode.setImageBitmap(barcodeBitmap)
        }
    }


    /**
     * Builds the greeting from the device clock's hour and the second space-separated word of
     * ownerName. For "A B C" at 14:00, the hour falls in 12..17 and the name part is "B", so the
     * text is "Добрый день" plus a newline plus "B". With a one-word name, getOrElse falls back to
     * "Пользователь".
     */
    private fun setGreeting() {
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val sharedPreferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val ownerName = sharedPreferences.getString("ownerName", "Unknown") ?: "Unknown"
        val firstName = ownerName.split(" ").getOrElse(1) { "Пользователь" }

        val greeting = when (currentHour) {
            in 0..11 -> "Доброе утро, \n$firstName"
            in 12..17 -> "Добрый день, \n$firstName"
            in 18..23 -> "Добрый вечер, \n$firstName"
            else -> "Здравствуйте, \n$firstName"
        }

        greetingTextView.text = greeting
    }

    /**
     * Returns null when ZXing cannot encode the data as CODE_128, for example non-ASCII
     * characters; the exception is only printed.
     */
    private fun generateBarcode(barcodeData: String): Bitmap? {
        val writer = MultiFormatWriter()
        try {
            // The 600×300 size is a hint. The loop reads the real size back from the matrix and
            // paints each set module black and every other pixel white.
            val bitMatrix: BitMatrix = writer.encode(barcodeData, BarcodeFormat.CODE_128, 600, 300)
            val width = bitMatrix.width
            val height = bitMatrix.height
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            return bitmap
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Sends an asynchronous bonus request for the stored phone number; it is also the
     * swipe-refresh action.
     */
    private fun fetchBonus() {
        val sharedPreferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val phoneNumber = sharedPreferences.getString("phoneNumber", "No Number") ?: "No Number"

        val call = DiscountCardService.getInstance().getBonus(phoneNumber)
        call.enqueue(object : Callback<BonusResponse> {
            override fun onResponse(call: Call<BonusResponse>, response: Response<BonusResponse>) {
                // Retrofit on Android runs these callbacks on the main thread, so views can be
                // updated here. Both this callback and onFailure stop the refresh spinner.
                swipeRefreshLayout.isRefreshing = false
                if (response.isSuccessful) {
                    // points is handled as text. A blank value displays 0. For the flame line,
                    // "15" parses to 15 and shows bonus_text, while an unparsable or non-positive
                    // value shows bonus_null_text.
                    val bonus = response.body()?.points ?: ""
                    bonusTextView.text = if (bonus.isNotBlank()) "Доступно бонусов: $bonus" else "Доступно бонусов: 0"
                    bonusFireTextView.text = if (bonus.toIntOrNull() ?: 0 > 0) {
                        getString(R.string.bonus_text) // Бонусы доступны
                    } else {
                        getString(R.string.bonus_null_text) // Нет доступных бонусов
                    }
                } else {
                    // A non-2xx reply only shows a toast and leaves the previous bonus text on
                    // screen.
                    Toast.makeText(this@MainActivity, "Error fetching bonus", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<BonusResponse>, t: Throwable) {
                swipeRefreshLayout.isRefreshing = false
                Toast.makeText(this@MainActivity, "Network error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }


    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener {
            fetchBonus()
        }
    }

    /**
     * Fills the drawer header from the same preferences; header view 0 is the one declared in the
     * NavigationView layout.
     */
    private fun updateNavigationHeader() {
        val headerView = navigationView.getHeaderView(0)
        val ownerNameTextView = headerView.findViewById<TextView>(R.id.nav_header_name)
        val phoneNumberTextView = headerView.findViewById<TextView>(R.id.nav_header_phone)

        val sharedPreferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val ownerName = sharedPreferences.getString("ownerName", "Unknown") ?: "Unknown"
        val phoneNumber = sharedPreferences.getString("phoneNumber", "No Number") ?: "No Number"

        // Форматируем номер телефона
        val formattedPhoneNumber = formatPhoneNumber(phoneNumber)

        ownerNameTextView.text = ownerName
        phoneNumberTextView.text = formattedPhoneNumber
    }

    // Функция форматирования номера телефона
    private fun formatPhoneNumber(phoneNumber: String): String {
        // Only exactly ten digits are reformatted: "9123456789" becomes "+7 (912) 345-67-89".
        // "+79123456789" has eleven digits, so it is returned unchanged.
        val digitsOnly = phoneNumber.replace(Regex("\\D"), "") // Убираем все, кроме цифр

        return if (digitsOnly.length == 10) {
            "+7 (${digitsOnly.substring(0, 3)}) ${digitsOnly.substring(3, 6)}-${digitsOnly.substring(6, 8)}-${digitsOnly.substring(8, 10)}"
        } else {
            phoneNumber // Если номер не подходит под шаблон, возвращаем как есть
        }
    }

    /**
     * Menu IDs not listed here are ignored after the drawer closes.
     */
    private fun handleNavigation(menuItemId: Int) {
        when (menuItemId) {
            R.id.nav_shop -> openUrl("https://shop.example/catalog/")
            R.id.nav_promo -> openUrl("https://shop.example/shares/")
            R.id.nav_map -> openYandexMaps()
            R.id.nav_call -> makePhoneCall()
            R.id.nav_share -> shareAppLink()
            R.id.nav_home -> openUrl("https://shop.example/shares/492/")
            R.id.nav_policy -> openUrl("https://shop.example/company/consent/")
            R.id.nav_terms -> openUrl("https://shop.example/company/polzovatelskoe-soglashenie/")
            R.id.nav_logout -> logout()
        }
    }

    /**
     * Clears every key in AppPreferences, including isLoggedIn, so the next launch of MainActivity
     * redirects to registration again.
     */
    private fun logout() {
        val sharedPreferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.clear() // Очищаем все данные
        // apply() writes to disk in the background, and the in-memory preferences are already
        // cleared when RegisterActivity starts.
        editor.apply()

        val intent = Intent(this, RegisterActivity::class.java)
        startActivity(intent)
        finish() // Закрываем MainActivity
    }
}
