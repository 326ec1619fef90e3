/*
 * Shows the terms of service as a PDF. onViewCreated points a PDFLoader at the layout's PDF view
 * and at the hosting activity, then starts it with Globals.TERMS_LINK. fromStream later loads the
 * given stream into that same view. fromStream must run while the view exists, because requireView
 * throws otherwise.
 */
package dk.solribex.dripdrop.fragments.profile.moremenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.github.barteksc.pdfviewer.PDFView

import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.fragments.BaseFragment
import dk.solribex.dripdrop.utility.Globals
import dk.solribex.dripdrop.utility.PDFLoader

import java.io.InputStream

/**
 * Downloads the terms PDF; MainActivity.fromStream hands the stream back to fromStream.
 */
class TermsOfServiceFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_terms_of_service, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val pdfLoader = PDFLoader()
        pdfLoader.pdfView = requireView().findViewById(R.id.pdf_view)
        // The host must be MainActivity; the cast throws ClassCastException otherwise.
        pdfLoader.context = context as MainActivity
        pdfLoader.execute(Globals.TERMS_LINK)
    }

    /**
     * Set file stream to be parsed
     */
    fun fromStream(result: InputStream?) {
        (requireView().findViewById(R.id.pdf_view) as PDFView)
            .fromStream(result)
            .load()
    }
}
