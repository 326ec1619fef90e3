/*
 * Shows the splash layout with its title typeface from DropUtils, starts MainActivity at once and
 * finishes, so going back from MainActivity never returns here.
 */
package dk.solribex.dripdrop.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.utility.DropUtils

/**
 * The launcher: shows the app name, opens MainActivity and finishes.
 */
class SplashScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        findViewById<TextView>(R.id.tv_splash_title).typeface = DropUtils().setTypeface(true, this)

        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
