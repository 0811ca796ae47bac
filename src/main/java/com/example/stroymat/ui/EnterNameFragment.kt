/*
 * Collects a surname and a name, sends them with the phone number to the card service, and on
 * success records the login in shared preferences and opens the main screen. The phone number
 * comes from the "phoneNumber" argument and is cut down to digits without a leading 7 before it is
 * used. Each request shows the preloader overlay until its callback runs. The callback checks
 * isAdded first, so a request that finishes after the screen was left changes nothing.
 */
package com.example.stroymat.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.example.stroymat.DiscountCard.CreateCardRequest
import com.example.stroymat.DiscountCard.DiscountCardService
import com.example.stroymat.MainActivity
import com.example.stroymat.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EnterNameFragment : Fragment(R.layout.fragment_enter_name) {

    private lateinit var etSurname: EditText
    private lateinit var etName: EditText
    private lateinit var preloaderOverlay: View

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        etSurname = view.findViewById(R.id.editTextSurname)
        etName = view.findViewById(R.id.editTextName)
        preloaderOverlay = view.findViewById(R.id.preloader_overlay)

        val regButton = view.findViewById<TextView>(R.id.regButton)
        val cancelButton = view.findViewById<TextView>(R.id.cancelButton)

        // A missing argument becomes an empty string, which formatPhoneNumber returns unchanged.
        val phoneNumber = arguments?.getString("phoneNumber") ?: ""
        val cleanedPhoneNumber = formatPhoneNumber(phoneNumber)

        regButton.setOnClickListener {
            val surname = etSurname.text.toString().trim()
            val name = etName.text.toString().trim()
            // Built before the check and always surname first: "A" and "B" give "A B".
            val ownerName = "$surname $name"

            if (surname.isEmpty() || name.isEmpty()) {
                Toast.makeText(requireContext(), "Введите имя и фамилию", Toast.LENGTH_SHORT).show()
            } else {
                createCard(cleanedPhoneNumber, ownerName)
            }
        }

        cancelButton.setOnClickListener {
            navigateToEnterPhoneNumberFragment()
        }
    }

    /**
     * A new fragment instance is created here, so the number typed earlier is not carried back.
     */
    private fun navigateToEnterPhoneNumberFragment() {
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.register_container, EnterPhoneNumberFragment())
            ?.commit()
    }

    /**
     * Only the HTTP status decides the outcome, because the body type is Void. On an error status
     * or a network failure the overlay is hidden and the form stays filled, ready for another try.
     */
    private fun createCard(phoneNumber: String, ownerName: String) { // phoneNumber already cleaned
        showPreloader(true)

        val cardRequest = CreateCardRequest(phoneNumber, ownerName)

        DiscountCardService.getInstance().createCard(cardRequest)
            .enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    if (!isAdded) return // The screen was left while the request was on its way.
                    showPreloader(false)
                    if (response.isSuccessful) {
                        Toast.makeText(requireContext(), "Карта успешно создана", Toast.LENGTH_SHORT).show()
                        // Written to the same "AppPreferences" file the phone screen uses, but
                        // here the number is stored in its cleaned digit form.
                        saveOwnerNameAndPhoneNumber(ownerName, phoneNumber)
                        navigateToMainActivity()
                    } else {
                        Toast.makeText(requireContext(), "Ошибка при создании карты", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    if (!isAdded) return
                    showPreloader(false)
                    Toast.makeText(requireContext(), "Ошибка сети: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun saveOwnerNameAndPhoneNumber(ownerName: String, phoneNumber: String) {
        requireActivity().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("isLoggedIn", true)
            .putString("ownerName", ownerName)
            .putString("phoneNumber", phoneNumber)
            .apply()
    }

    private fun navigateToMainActivity() {
        val intent = Intent(activity, MainActivity::class.java)
        startActivity(intent)
        // Finishing the host activity closes the registration screens, so Back from the main
        // screen does not come back here.
        activity?.finish()
    }

    private fun showPreloader(show: Boolean) {
        preloaderOverlay.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Example: "+7 (912) 345-67-89" gives the digits "79123456789"; the loop skips index 0 and
     * returns "9123456789". "89123456789" has no leading 7 and is returned whole.
     */
    fun formatPhoneNumber(phoneNumber: String): String {
        //Remove all non-digits
        val digits = phoneNumber.replace("[^0-9]".toRegex(), "")
        var cleanedNumber = ""

        //Remove the leading country code '7'; empty if there is no other digit
        for (i in digits.indices) {
            if (i > 0 || digits[i] != '7') {
                cleanedNumber = digits.substring(i)
                break
            }
        }

        return cleanedNumber
    }
}
