/*
 * Maps a stand document to an object and keeps it current. Firestore fills the annotated
 * properties by their stored names, while id and marker are plain properties left for the caller.
 * updateSelf copies every stored property from a freshly read instance and leaves id and marker
 * untouched, so the same marker object stays attached.
 */
package dk.solribex.dripdrop.models

import com.google.android.gms.maps.model.Marker
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.PropertyName

/**
 * A stand document of the stands collection. The id comes from the document id and the marker is
 * the one MainActivity draws for it; neither is stored.
 */
class PickUpLocation {

    /**
     * Reading id or marker before they are assigned throws UninitializedPropertyAccessException.
     */
    lateinit var id: String

    @set:PropertyName("name") @get:PropertyName("name")
    var name: String? = null

    @set:PropertyName("address") @get:PropertyName("address")
    var address: String? = null

    @set:PropertyName("city") @get:PropertyName("city")
    var city: String? = null

    @set:PropertyName("location") @get:PropertyName("location")
    var location: GeoPoint? = null

    @set:PropertyName("isActive") @get:PropertyName("isActive")
    var isActive: Boolean = false

    @set:PropertyName("isOnline") @get:PropertyName("isOnline")
    var isOnline: Boolean = false

    @set:PropertyName("availableUmbrellas") @get:PropertyName("availableUmbrellas")
    var availableUmbrellas: Int = 0

    @set:PropertyName("emptyBays") @get:PropertyName("emptyBays")
    var emptyBays: Int = 0

    lateinit var marker: Marker

    fun updateSelf(pickUpLocation: PickUpLocation) {
        name = pickUpLocation.name
        address = pickUpLocation.address
        city = pickUpLocation.city
        location = pickUpLocation.location
        isActive = pickUpLocation.isActive
        isOnline = pickUpLocation.isOnline
        availableUmbrellas = pickUpLocation.availableUmbrellas
        emptyBays = pickUpLocation.emptyBays
    }
}
