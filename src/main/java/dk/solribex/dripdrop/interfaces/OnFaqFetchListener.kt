/*
 * No-op default callbacks for an FAQ fetch, whose success delivers an untyped HashMap.
 */
package dk.solribex.dripdrop.interfaces

import java.util.HashMap

interface OnFaqFetchListener {

    fun onStart() {}

    fun onSuccess(list: HashMap<*, *>) {}

    fun onError(error: String) {}
}
