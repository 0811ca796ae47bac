package com.example.stroymat

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import com.google.i18n.phonenumbers.AsYouTypeFormatter
import com.google.i18n.phonenumbers.PhoneNumberUtil

/**
 * Keeps an EditText in the "+7…" form by reformatting the whole text with the libphonenumber RU
 * as-you-type formatter after each change.
 */
class PhoneNumberFormattingTextWatcher(private val editText: EditText) : TextWatcher {

    private var lastFormattedValue = ""
    private val phoneNumberUtil = PhoneNumberUtil.getInstance()
    private val asYouTypeFormatter: AsYouTypeFormatter = phoneNumberUtil.getAsYouTypeFormatter("RU")

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Не нужно что-то изменять здесь, поэтому пустой метод
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Если пользователь удаляет текст (backspace), то позволяем это
        if (before > 0 && count == 0) {
            asYouTypeFormatter.clear() // Сбросим форматировщик
        }
    }

    override fun afterTextChanged(s: Editable?) {
        val inputText = s.toString()

        // Если текст не изменился с последнего форматирования, то выходим
        if (inputText == lastFormattedValue) {
            return
        }

        // Если текст начинается с "9" или "8", ставим перед номером "+7" вместо "8" и позиционируем курсор
        if (inputText.startsWith("9") || inputText.startsWith("8")) {
            editText.setText("+7" + inputText.removePrefix("8"))
            editText.setSelection(editText.text.length)
            return
        }

        // Если текст не начинается с "+7", заменяем его на "+7" и ставим курсор после "+7"
        if (!inputText.startsWith("+7")) {
            editText.setText("+7")
            editText.setSelection(editText.text.length)
            return
        }

        // Позволяем пользователю вводить остальную часть номера
        val formattedNumber = formatPhoneNumber(inputText)

        // Запоминаем последнее отформатированное значение
        lastFormattedValue = formattedNumber

        // Устанавливаем текст и курсор
        editText.setText(formattedNumber)
        // The cursor always goes to the end, even after an edit in the middle.
        editText.setSelection(formattedNumber.length)
    }

    private fun formatPhoneNumber(input: String): String {
        // Each call rebuilds the number from scratch. Only digits and '+' are fed in, so spaces
        // and dashes from the previous pass are dropped.
        asYouTypeFormatter.clear() // Сбрасываем форматировщик
        var formattedNumber = ""
        for (char in input) {
            if (char.isDigit() || char == '+') {
                // Передаем в форматировщик только цифры и знак "+"
                formattedNumber = asYouTypeFormatter.inputDigit(char)
            }
        }
        return formattedNumber
    }
}
