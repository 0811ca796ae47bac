/*
 * Hosts the registration flow in a fixed light theme and portrait orientation, and shows the
 * phone-number screen first inside register_container, the container that the later screens also
 * replace.
 */
package com.example.stroymat.activities

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.example.stroymat.R
import com.example.stroymat.ui.EnterPhoneNumberFragment

class RegisterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        setContentView(R.layout.activity_register)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT


        // After a recreation the fragment manager restores the current screen by itself, so adding
        // a fresh one here would drop the user's step.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.register_container, EnterPhoneNumberFragment())
                .commit()
        }
    }
}
