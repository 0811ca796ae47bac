package com.example.stroymat.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.example.stroymat.DiscountCard.DiscountCardResponse
import com.example.stroymat.DiscountCard.DiscountCardService
import com.example.stroymat.MainActivity
import com.example.stroymat.R
import com.example.stroymat.SmsAuth.sendVerificationCode
import java.security.SecureRandom
import java.util.Calendar
import kotlin.random.asKotlinRandom
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EnterCodeFragment : Fragment(R.layout.fragment_enter_code) {

    private lateinit var etDigit1: EditText
    private lateinit var etDigit2: EditText
    private lateinit var etDigit3: EditText
    private lateinit var etDigit4: EditText
    private lateinit var tvMessage: TextView
    private lateinit var preloaderOverlay: View
    private lateinit var tvTimer: TextView
    private var timerEndTime: Long = 0
    private var phoneNumber: String? = null
    private val timerHandler = Handler(Looper.getMainLooper())
    private lateinit var timerRunnable: Runnable


    private val MAX_SMS_SENDS_PER_DAY = 5 // Максимально допустимое количество отправок SMS за день
    private val MAX_CODE_ATTEMPTS_PER_DAY = 15 // Максимально допустимое количество попыток ввода кода за день


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Используем layout XML файла с представлением для фрагмента
        val view = inflater.inflate(R.layout.fragment_enter_code, container, false)

        // Находим кнопку
        val backButton: TextView = view.findViewById(R.id.backButton)

        // Устанавливаем обработчик нажатия на кнопку
        backButton.setOnClickListener {
            // Вернуться на предыдущий фрагмент
            activity?.supportFragmentManager?.popBackStack()
        }

        return view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Инициализируем поля для ввода цифр и TextView для уведомления о том, что код отправлен
        etDigit1 = view.findViewById(R.id.etDigit1)
        etDigit2 = view.findViewById(R.id.etDigit2)
        etDigit3 = view.findViewById(R.id.etDigit3)
        etDigit4 = view.findViewById(R.id.etDigit4)
        tvMessage = view.findViewById(R.id.textView5)
        preloaderOverlay = view.findViewById(R.id.preloader_overlay)
        tvTimer = view.findViewById(R.id.tvTimer)

        tvTimer.setOnClickListener {
            // Запрашиваем новый код, только если таймер не активен
            if (tvTimer.isEnabled) {
                requestNewCode()
            }
        }

        // Устанавливаем обработчики событий для полей ввода
        setupEditTexts()

        // Получаем номер телефона пользователя из аргументов фрагмента
        phoneNumber = arguments?.getString("phoneNumber")

        // Получаем сохраненное значение времени окончания таймера из SharedPreferences
        val sharedPreferences = requireActivity().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val savedEndTime = sharedPreferences.getLong("timerEndTime_$phoneNumber", 0)

        // Если сохраненное значение больше текущего времени, то продолжаем отсчет с уже отправленным кодом
        // Иначе сразу запрашиваем новый код
        if (savedEndTime > System.currentTimeMillis()) {
            arguments?.putString("verificationCode", sharedPreferences.getString("verificationCode_$phoneNumber", null))
            startTimer(savedEndTime - System.currentTimeMillis())
        } else {
            requestNewCode()
        }

        tvMessage.text = "Код отправлен на $phoneNumber"
    }

    private fun requestNewCode() {
        // Повторная отправка кода верификации
        val phoneNumber = arguments?.getString("phoneNumber")
        if (phoneNumber != null) {
            // Получаем текущий счетчик отправок сообщений из SharedPreferences
            val sharedPreferences = requireActivity().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            var smsSendCount = sharedPreferences.getInt("smsSendCount_$phoneNumber", 0)
            val lastSendDay = sharedPreferences.getInt("lastSendDay_$phoneNumber", -1)
            val currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)

            // Если текущий день отличается от сохраненного, сбрасываем счетчик отправок
            if (currentDay != lastSendDay) {
                smsSendCount = 0
                sharedPreferences.edit().putInt("smsSendCount_$phoneNumber", smsSendCount).putInt("lastSendDay_$phoneNumber", currentDay).apply()
            } else if (smsSendCount >= MAX_SMS_SENDS_PER_DAY) {
                // Если количество отправок за день превышает лимит, блокируем возможность отправки
                Toast.makeText(requireContext(), "Превышен лимит отправок SMS за день", Toast.LENGTH_LONG).show()
                return
            }

            // Если счетчик сброшен или не превышен лимит, генерируем новый код верификации
            val verificationCode = generateVerificationCode()

            // Сохраняем новый код верификации
            arguments?.putString("verificationCode", verificationCode)
            // Отправляем новый код верификации
            sendVerificationCode("sms_user", "YOUR_API_KEY", "YOUR_SENDER", phoneNumber, verificationCode)

            // Увеличиваем счетчик отправок на единицу и сохраняем код для повторного открытия экрана
            sharedPreferences.edit().putInt("smsSendCount_$phoneNumber", smsSendCount + 1).putString("verificationCode_$phoneNumber", verificationCode).apply()

            // Запускаем таймер на 1 минуту (60 000 мс)
            startTimer(60 * 1000L)

            // Показываем уведомление о повторной отправке кода
            Toast.makeText(requireContext(), "Новый код отправлен", Toast.LENGTH_SHORT).show()
        }
    }

    private fun generateVerificationCode(): String {
        // Генерация случайного четырехзначного кода проверки
        return (1000..9999).random(SecureRandom().asKotlinRandom()).toString()
    }

    private fun startTimer(durationInMillis: Long) {
        if (durationInMillis <= 0) {
            Log.e("Timer", "Invalid duration: $durationInMillis")
            return
        }

        // Сохраняем время окончания таймера
        timerEndTime = System.currentTimeMillis() + durationInMillis

        // Сохраняем время окончания таймера в SharedPreferences
        requireActivity().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit()
            .putLong("timerEndTime_$phoneNumber", timerEndTime).apply()

        // Отключаем кнопку.
        tvTimer.isEnabled = false

        // Задаем работу таймера
        timerRunnable = object : Runnable {
            override fun run() {
                val currentTime = System.currentTimeMillis()
                val timeRemaining = (timerEndTime - currentTime) / 1000
                if (timeRemaining > 0) {
                    // Обновляем интерфейс таймера
                    updateTimerUI(timeRemaining)
                    // Перезапускаем таймер через 1 секунду
                    timerHandler.postDelayed(this, 1000)
                } else {
                    // Время истекло, разрешаем отправку нового кода
                    tvTimer.text = getString(R.string.resendCode)
                    tvTimer.setTextColor(resources.getColor(R.color.colorPrimary, null))
                    tvTimer.isEnabled = true
                }
            }
        }
        // Запускаем таймер
        timerHandler.post(timerRunnable)
    }

    private fun updateTimerUI(secondsRemaining: Long) {
        // Обновляем интерфейс таймера
        Log.d("Timer", "Обновление UI: осталось секунд: $secondsRemaining")
        val minutes = (secondsRemaining / 60).toInt()
        val seconds = (secondsRemaining % 60).toInt()
        val timeFormatted = String.format("%02d:%02d", minutes, seconds)
        tvTimer.text = "Получить новый код можно через $timeFormatted"
        tvTimer.setTextColor(resources.getColor(R.color.default_color_secondary_text, null))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Останавливаем таймер при уничтожении представления, если он был запущен
        if (::timerRunnable.isInitialized) {
            timerHandler.removeCallbacks(timerRunnable)
        }
    }

    private fun setupEditTexts() {
        // Устанавливаем TextWatcher для автоматического перехода к следующему полю ввода при вводе цифры
        etDigit1.addTextChangedListener(GenericTextWatcher(etDigit1, etDigit2, null))
        etDigit2.addTextChangedListener(GenericTextWatcher(etDigit2, etDigit3, null))
        etDigit3.addTextChangedListener(GenericTextWatcher(etDigit3, etDigit4, null))
        etDigit4.addTextChangedListener(GenericTextWatcher(etDigit4, null, null))

        etDigit1.setOnKeyListener(OnKeyListener(etDigit1, null))
        etDigit2.setOnKeyListener(OnKeyListener(etDigit2, etDigit1))
        etDigit3.setOnKeyListener(OnKeyListener(etDigit3, etDigit2))
        etDigit4.setOnKeyListener(OnKeyListener(etDigit4, etDigit3))

        // Переводим фокус на первое поле ввода
        etDigit1.requestFocus()
    }

    private fun checkVerificationCode() {
        // Получаем введенный код
        val enteredCode = StringBuilder().apply {
            append(etDigit1.text)
            append(etDigit2.text)
            append(etDigit3.text)
            append(etDigit4.text)
        }.toString()

        // Получаем корректный код верификации
        val correctVerificationCode = arguments?.getString("verificationCode")

        // Получаем текущее количество попыток ввода
        val sharedPreferences = requireActivity().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        var codeAttemptCount = sharedPreferences.getInt("codeAttemptCount_$phoneNumber", 0)

        // Проверяем наступление нового дня
        val lastAttemptDay = sharedPreferences.getInt("lastAttemptDay_$phoneNumber", -1)
        val currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)

        if (currentDay != lastAttemptDay) {
            // Сбрасываем счетчик попыток ввода на 0 и обновляем день сброса счетчика
            codeAttemptCount = 0
            sharedPreferences.edit().putInt("codeAttemptCount_$phoneNumber", codeAttemptCount).putInt("lastAttemptDay_$phoneNumber", currentDay).apply()
        } else if (codeAttemptCount >= MAX_CODE_ATTEMPTS_PER_DAY) {
            // Блокируем возможность ввода кода, если количество попыток за день превышает лимит
            Toast.makeText(requireContext(), "Превышено количество попыток ввода кода за день", Toast.LENGTH_LONG).show()
            clearEditTexts()
            return
        }

        // Проверяем соответствие введенного кода корректному коду
        if (enteredCode == correctVerificationCode) {
            // Код введен верно, обрабатываем успешный вход
            arguments?.getString("phoneNumber")?.let { checkCard(formatPhoneNumber(it)) }
        } else {
            // Код введен неверно, показываем сообщение об ошибке
            tvMessage.text = getString(R.string.codeIncorrect)
            // Не сбрасываем количество попыток ввода, если код неправильный
            clearEditTexts() // Очищаем поля ввода для повторного ввода кода

            // Увеличиваем счетчик попыток ввода на единицу
            sharedPreferences.edit().putInt("codeAttemptCount_$phoneNumber", codeAttemptCount + 1).apply()
        }
    }

    fun formatPhoneNumber(phoneNumber: String): String {
        // Убираем из строки все символы, кроме цифр
        val cleanNumber = phoneNumber.replace("[^0-9]".toRegex(), "")
        // Убираем код страны 7 в начале строки
        var strippedNumber = ""
        for (i in cleanNumber.indices) {
            if (i > 0 || cleanNumber[i] != '7') {
                strippedNumber = cleanNumber.substring(i)
                break
            }
        }
        return strippedNumber
    }

    private fun checkCard(phoneNumber: String) {
        showPreloader(true)
        DiscountCardService.getInstance().checkCard(phoneNumber).enqueue(object : Callback<DiscountCardResponse> {
            override fun onResponse(call: Call<DiscountCardResponse>, response: Response<DiscountCardResponse>) {
                if (!isAdded) return // Экран уже закрыт
                showPreloader(false)
                if (response.isSuccessful) {
                    val discountCardResponse = response.body()
                    if (discountCardResponse != null) {
                        if (discountCardResponse.exists) {
                            // Карта существует, сохраняем имя владельца и переходим на MainActivity
                            val ownerName = discountCardResponse.owner ?: "Unknown"
                            // Сохраняем имя владельца
                            saveOwnerNameAndProceed(ownerName)
                        } else {
                            // Карта не существует, открываем фрагмент ввода имени владельца
                            showEnterOwnerNameFragment()
                        }
                    }
                } else {
                    Log.e("EnterCodeFragment", "Error: ${response.code()} ${response.message()}")
                    Toast.makeText(requireContext(), "Ошибка сети. Попробуйте еще раз.", Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<DiscountCardResponse>, t: Throwable) {
                if (!isAdded) return
                showPreloader(false)
                Log.e("EnterCodeFragment", "Network Error: ${t.message}", t)
                Toast.makeText(requireContext(), "Ошибка сети. Попробуйте еще раз.", Toast.LENGTH_LONG).show()
                tvMessage.text = "Ошибка сети. Попробуйте еще раз."
            }
        })
    }

    private fun showEnterOwnerNameFragment() {
        // Создаем экземпляр фрагмента ввода имени владельца
        val enterNameFragment = EnterNameFragment()

        // Передаем номер телефона в новый фрагмент
        val bundle = Bundle()
        bundle.putString("phoneNumber", arguments?.getString("phoneNumber"))
        enterNameFragment.arguments = bundle

        // Заменяем текущий фрагмент на новый
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.register_container, enterNameFragment)
            ?.addToBackStack(null)
            ?.commit()
    }

    private fun saveOwnerNameAndProceed(ownerName: String) {
        val phoneNumber = arguments?.getString("phoneNumber") ?: ""
        // Сохранение имени владельца и номера телефона
        saveOwnerNameAndPhoneNumber(ownerName, formatPhoneNumber(phoneNumber))
        // Переход на MainActivity
        val intent = Intent(activity, MainActivity::class.java)
        startActivity(intent)
        activity?.finish()
    }


    private fun saveOwnerNameAndPhoneNumber(ownerName: String, phoneNumber: String) {
        val sharedPreferences = requireActivity().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean("isLoggedIn", true)
        editor.putString("ownerName", ownerName)
        editor.putString("phoneNumber", phoneNumber)
        editor.apply()
    }

    private fun clearEditTexts() {
        // Очищаем поля ввода и переводим фокус на первое поле
        etDigit1.text.clear()
        etDigit2.text.clear()
        etDigit3.text.clear()
        etDigit4.text.clear()
        etDigit1.requestFocus()
    }

    inner class GenericTextWatcher(private val currentView: EditText, private val nextView: EditText?, private val prevView: EditText? = null) : TextWatcher {
        private var isDeleting = false

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // Определяем, происходит ли удаление символа
            isDeleting = count > after
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Переходим к следующему полю ввода только если текст содержит только одну цифру и происходит вставка нового символа
            if (s != null && s.isNotEmpty() && s.length == 1 && !isDeleting) {
                focusNext()
            }
        }

        override fun afterTextChanged(s: Editable?) {
            if (currentView.text.length == 1) {
                if (etDigit1.text.isNotEmpty() && etDigit2.text.isNotEmpty() && etDigit3.text.isNotEmpty() && etDigit4.text.isNotEmpty()) {
                    // Если все четыре поля заполнены, проверяем код
                    checkVerificationCode()
                }
            }
        }

        private fun focusNext() {
            // Переводим фокус на следующее поле ввода, если оно существует
            nextView?.requestFocus()
        }
    }

    inner class OnKeyListener(private val currentView: EditText, private val prevView: EditText?) : View.OnKeyListener {
        private var isDeleting = false

        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            // Проверяем, была ли нажата клавиша "Delete" (backspace)
            if (keyCode == KeyEvent.KEYCODE_DEL && event != null && event.action == KeyEvent.ACTION_DOWN) {
                // Проверяем, есть ли текст в текущем поле ввода
                if (currentView.text.isEmpty()) {
                    // Если текущее поле ввода пустое, переводим фокус на предыдущее поле ввода и очищаем его
                    prevView?.requestFocus()
                    prevView?.setText("")
                    // Возвращаем true, чтобы сообщить системе, что событие было обработано
                    return true
                } else {
                    // Устанавливаем флаг удаления
                    isDeleting = true
                }
            }
            return false
        }
    }

    private fun showPreloader(show: Boolean) {
        preloaderOverlay.visibility = if (show) View.VISIBLE else View.GONE
    }

}
