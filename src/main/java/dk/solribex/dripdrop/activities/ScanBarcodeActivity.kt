/*
 * Scans QR codes from the camera and returns the first one found to the caller. onCreate builds
 * the detector and a camera source fed by it. It ties camera start and stop to the preview
 * surface's lifetime and installs a processor that sets the result and finishes on the first frame
 * holding a code. onDestroy releases the camera and then the detector, both assigned only in
 * onCreate.
 */
package dk.solribex.dripdrop.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.SurfaceHolder
import android.view.SurfaceView

import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

import dk.solribex.dripdrop.R

/**
 * Camera preview with a QR detector. The first code found is returned to MainActivity as the
 * "barcode" extra with result code 0, which MainActivity.onActivityResult expects.
 */
class ScanBarcodeActivity : AppCompatActivity() {

    lateinit var barcodeDetector: BarcodeDetector
    private lateinit var cameraSource: CameraSource

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_barcode)

        // Only QR codes are decoded; frames showing other formats yield no detections, so scanning
        // continues.
        barcodeDetector = BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build()
        cameraSource = CameraSource.Builder(this, barcodeDetector).build()

        // MainActivity asks for the camera permission before it opens this screen.
        findViewById<SurfaceView>(R.id.sv_camera_preview).holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // The camera can only draw into a surface that exists, so it starts here and not
                // in onCreate.
                cameraSource.start(holder)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                cameraSource.stop()
            }
        })

        barcodeDetector.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {}

            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barcodes = detections.detectedItems
                // Frames can keep arriving until the activity is gone; the isFinishing check makes
                // the first code the only result set.
                if (barcodes.size() > 0 && !isFinishing) {
                    setResult(0, Intent().putExtra("barcode", barcodes.valueAt(0)))
                    finish()
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraSource.release()
        barcodeDetector.release()
    }
}
