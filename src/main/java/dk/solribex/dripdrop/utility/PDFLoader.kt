/*
 * Downloads the file at the first URL parameter on a background thread and passes the buffered
 * stream, or null, to MainActivity.fromStream on the UI thread.
 */
package dk.solribex.dripdrop.utility

import android.content.Context
import android.os.AsyncTask

import com.github.barteksc.pdfviewer.PDFView

import dk.solribex.dripdrop.activities.MainActivity

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class PDFLoader : AsyncTask<String, Void, InputStream>() {
    lateinit var context : Context
    lateinit var pdfView : PDFView

    override fun doInBackground(vararg params: String?): InputStream? {
        var inputStream: InputStream? = null
        try {
            val urlConnection: HttpURLConnection = URL(params[0]).openConnection() as HttpURLConnection
            // Only HTTP 200 yields a stream; any other status disconnects and returns null, as
            // does an IOException.
            if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = BufferedInputStream(urlConnection.inputStream)
            } else urlConnection.disconnect()
        } catch (ex: IOException) {
            return null
        }

        return inputStream
    }

    /**
     * Requires context to be set to a MainActivity before execute, or the cast throws.
     */
    protected override fun onPostExecute(result: InputStream?) {
        super.onPostExecute(result)
        (context as MainActivity).fromStream(result)
    }

}
