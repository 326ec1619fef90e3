/*
 * Shows one FAQ answer: the HTML passed in the fragment arguments under "body" is wrapped in a
 * page with justified text and rendered in a WebView with a transparent background.
 */
package dk.solribex.dripdrop.fragments.map

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.fragments.BaseFragment

import java.util.Locale

class SingleFAQFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_single_faq, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments must be set before the fragment is shown, or the !! throws. Without a "body"
        // key the WebView stays empty but still gets the transparent background.
        var arguments = arguments!!

        if (arguments.containsKey("body")){

            val mimeType = "text/html"
            val encoding = "UTF-8"
            val text = String.format(Locale.US,"<html><body style='text-align:justify;'>%s</body></html>", arguments.getString("body"))
            requireView().findViewById<WebView>(R.id.wv_faq_body)
                .loadDataWithBaseURL("", text, mimeType, encoding, "")
        }
        requireView().findViewById<WebView>(R.id.wv_faq_body).setBackgroundColor(Color.TRANSPARENT)

    }

}
