/*
 * Callbacks for a card update: start, Boolean success and error text.
 */
package dk.solribex.dripdrop.interfaces

interface OnCardUpdatedListener {

    fun onStart()

    fun onSuccess(success: Boolean)

    fun onError(string: String)
}
