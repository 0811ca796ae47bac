/*
 * Collects a phone number and a consent tick, then opens the code-entry screen unless the number
 * has reached its daily SMS limit. A formatting watcher reshapes the typed text. A second watcher
 * and the checkbox listener re-check after every change whether the send button may show. On
 * click, the fragment reads per-number counters from "AppPreferences", stores the number and a
 * 60000 countdown value, and passes both to EnterCodeFragment as arguments. The keyboard is
 * requested shortly after the view is created.
 */
package com.example.stroymat.ui

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.example.stroymat.PhoneNumberFormattingTextWatcher
import com.example.stroymat.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Calendar

class EnterPhoneNumberFragment : Fragment() {
    private lateinit var editText: EditText
    private lateinit var checkBox: CheckBox
    private lateinit var fab: FloatingActionButton
    /**
     * Compared with the raw text length, so any characters the formatting watcher inserts count
     * toward the 16.
     */
    private val phoneNumberLength = 16
    private val MAX_SMS_SENDS_PER_DAY = 5

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_enter_phone_number, container, false)

        editText = view.findViewById(R.id.editTextNumber)
        checkBox = view.findViewById(R.id.checkBox)
        fab = view.findViewById(R.id.floatingActionButton)

        // Hidden until the number has exactly phoneNumberLength characters and the checkbox is
        // ticked.
        fab.hide()

        fab.setOnClickListener {
            val phoneNumber = editText.text.toString()
            val sharedPreferences = requireActivity().getSharedPreferences(
                "AppPreferences",
                Context.MODE_PRIVATE
            )
            // At MAX_SMS_SENDS_PER_DAY or more sends to this number today, no code screen opens and
            // only a toast shows.
            // On another day than the last send to this number, EnterCodeFragment starts the
            // count again, so it is not held against the number here.
            val sentToday = sharedPreferences.getInt("lastSendDay_$phoneNumber", -1) ==
                Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
            // Both counters are keyed by the number exactly as shown in the field, formatting
            // included, so the same digits written another way are counted apart.
            val smsSendCount = if (sentToday) sharedPreferences.getInt("smsSendCount_$phoneNumber", 0) else 0

            // Example: with 4 sends recorded today the check passes and the code screen opens;
            // with 5 it fails and the toast shows.
            if (smsSendCount < MAX_SMS_SENDS_PER_DAY) {
                // The same 60000 is saved here and also passed as an argument; the send counters
                // are not changed by this fragment.
                sharedPreferences.edit()
                    .putString("savedPhoneNumber", phoneNumber)
                    .putLong("remainingTime", 60000)
                    .apply()

                navigateToEnterCodeFragment(phoneNumber, 60000)
            } else {
                Toast.makeText(
                    requireContext(),
                    "Превышен лимит отправок SMS за день",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateFabVisibility()
            }
        })

        checkBox.setOnCheckedChangeListener { _, _ ->
            updateFabVisibility()
        }

        val policyTextView = view.findViewById<TextView>(R.id.textView4)
        policyTextView.movementMethod = LinkMovementMethod.getInstance()

        // Registered after the visibility watcher, and both receive every change to the field.
        editText.addTextChangedListener(PhoneNumberFormattingTextWatcher(editText))

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        editText.requestFocus()
        // Deferred by 100 ms rather than called at once. If the fragment is detached by then,
        // activity is null and no keyboard is requested.
        editText.postDelayed({
            val inputMethodManager = activity?.getSystemService(Context
                .INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }, 100)
    }

    /**
     * Called from both the text watcher and the checkbox listener, so the button always reflects
     * the current pair of inputs; show and hide animate the button in or out.
     */
    private fun updateFabVisibility() {
        val isNumberComplete = editText.text.toString().length == phoneNumberLength
        val isCheckboxChecked = checkBox.isChecked

        if (isNumberComplete && isCheckboxChecked) {
            fab.show()
        } else {
            fab.hide()
        }
    }

    private fun navigateToEnterCodeFragment(phoneNumber: String, remainingTime: Long) {
        val bundle = Bundle().apply {
            putString("phoneNumber", phoneNumber)
            putLong("remainingTime", remainingTime)
        }
        // Added to the back stack, so Back from the code screen returns here; the nullable chain
        // does nothing once the fragment is detached.
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.register_container, EnterCodeFragment().apply {
                arguments = bundle
            })
            ?.addToBackStack(null)
            ?.commit()
    }
}
