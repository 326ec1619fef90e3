/*
 * A set of UI helpers: time differences and a time-left label, image tinting, card.io credit-card
 * scanning, date formatting, font selection and screen-width percentages.
 */
package dk.solribex.dripdrop.utility

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.widget.ImageView
import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.activities.SplashScreenActivity
import io.card.payment.CardIOActivity
import java.text.SimpleDateFormat
import java.util.Date

class DropUtils {

    lateinit var context: Context

    /**
     * Returns 0 when either time is null; for example, 5000 and 2000 give 3000.
     */
    fun getDifference(currentTime: Long?, dateTime: Long?): Long {
        var retVal: Long = 0
        currentTime?.let { ct ->
            dateTime?.let { dt ->
                retVal = ct - dt
            }
        }
        return retVal
    }

    /**
     * Takes a difference in milliseconds and splits it into whole minutes, hours (mod 24) and
     * days, dropping any seconds. For example, 90,061,000 ms becomes 1501 minutes, giving min 1,
     * hour 1 and day 1. Returns an empty string when context is null.
     */
    fun returnDateString(timeDifference: Long, context: Context?): String
    {
        var retVal = ""
        var timeDifference = timeDifference
        timeDifference = timeDifference / 1000
        timeDifference /= 60
        val min = timeDifference % 60
        timeDifference /= 60
        val hour = timeDifference % 24
        timeDifference /= 24
        val day = timeDifference

        // TIME_LEFT_LABEL must take three Long arguments in the order days, hours, minutes.
        context?.let { ctx ->
            retVal = String.format(ctx.resources.getString(R.string.TIME_LEFT_LABEL), day, hour, min)
        }
        return retVal
    }

    fun changeColor(imageView: ImageView, color: Int?) {
        // A null colour leaves the current filter alone. SRC_IN recolours the visible pixels and
        // keeps their alpha.
        color?.let { c ->
            imageView.setColorFilter(c, PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * mContext must be a MainActivity, or the cast throws. When a fragment is given, the result
     * goes to that fragment instead of the activity.
     */
    fun scanCreditCard(mContext: Context, requestCode: Int, fragment: Fragment? = null) {

        (mContext as MainActivity).apply {
            val intent = Intent(this, CardIOActivity::class.java)
            intent.apply {
                this.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)
                this.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true)
                this.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false)
                this.putExtra(CardIOActivity.EXTRA_SCAN_INSTRUCTIONS, "")
                this.putExtra(CardIOActivity.EXTRA_SCAN_OVERLAY_LAYOUT_ID, R.layout.scan_credit_card)
                this.putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, ContextCompat.getColor(mContext, R.color.primary_yellow))
            }

            // startActivityForResult returns Unit, which is non-null, so the run block executes
            // only when fragment is null.
            fragment?.startActivityForResult(intent, requestCode) ?: run {
                this@apply.startActivityForResult(intent, requestCode)
            }
        }
    }

    fun dateToString(date: Date): String {
        // Day/month, then the full year and 24-hour time, in the default locale and time zone.
        return SimpleDateFormat("dd/MM yyy - HH:mm").format(date)
    }

    /**
     * The bold font is returned only for MainActivity or SplashScreenActivity; any other context
     * gets the regular font whatever bold is.
     */
    fun setTypeface(bold: Boolean, mContext: Context): Typeface {
        return if (mContext is MainActivity)
            if (bold)
                Typeface.createFromAsset(mContext.assets, "fonts/hurmegeometricsans3_bold.otf")
            else
                Typeface.createFromAsset(mContext.assets, "fonts/hurmegeometricsans3.otf")
        else if (mContext is SplashScreenActivity)
            if (bold)
                Typeface.createFromAsset(mContext.assets, "fonts/hurmegeometricsans3_bold.otf")
            else
                Typeface.createFromAsset(mContext.assets, "fonts/hurmegeometricsans3.otf")
        else
            Typeface.createFromAsset(mContext.assets, "fonts/hurmegeometricsans3.otf")
    }

    fun getScreenWidth(percent: Int): Int {
        val displayMetrics = Resources.getSystem().displayMetrics
        // Uses the system-wide display metrics. Integer division truncates, so 1080 px at 33
        // percent gives 356.
        return displayMetrics.widthPixels * percent / 100
    }

}
