/*
 * Callbacks for loading a PaymentModel, where onStart takes a message string and no method has a
 * default.
 */
package dk.solribex.dripdrop.interfaces

import dk.solribex.dripdrop.models.PaymentModel

interface OnPaymentModelFetchListener {
    fun onStart(startMessage: String)

    fun onSuccess(model: PaymentModel)

    fun onError(errorMessage: String)
}
