/*
 * No-op default callbacks for an inventory fetch, whose success delivers an untyped HashMap.
 */
package dk.solribex.dripdrop.interfaces

import java.util.HashMap

interface OnInventoryFetchListener {

    fun onStart() {}

    fun onSuccess(event: HashMap<*, *>) {}

    fun onError(error: String) {}
}
