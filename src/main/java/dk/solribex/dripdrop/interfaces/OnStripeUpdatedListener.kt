/*
 * Callbacks for a Stripe update: start, Boolean success and error text, all of which implementers
 * must supply.
 */
package dk.solribex.dripdrop.interfaces

interface OnStripeUpdatedListener {

    fun onStart()

    fun onSuccess(success: Boolean)

    fun onError(string: String)

}
