/*
 * Holds a name paired with a drawable image; both are fixed once constructed.
 */
package dk.solribex.dripdrop.models

import android.graphics.drawable.Drawable

class Bullet {

    val name: String
    val image: Drawable

    constructor(name: String, image: Drawable) {
        this.name = name
        this.image = image
    }
}
