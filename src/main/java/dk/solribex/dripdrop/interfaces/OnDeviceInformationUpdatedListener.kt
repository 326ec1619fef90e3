/*
 * Callbacks for a device information update: start, Boolean result and error message.
 */
package dk.solribex.dripdrop.interfaces

interface OnDeviceInformationUpdatedListener {

    fun onStart()

    fun onSuccess(success: Boolean)

    fun onError(string: String)
}
