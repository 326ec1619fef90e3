/*
 * Groups a list of FAQ items under a localization string; the no-argument constructor leaves both
 * null.
 */
package dk.solribex.dripdrop.models

import java.util.ArrayList

class FAQParent {
    var localizaton: String? = null
    var faqArray: ArrayList<FAQItem>? = null

    constructor(localizaton: String?, faqArray: ArrayList<FAQItem>?) {
        this.localizaton = localizaton
        this.faqArray = faqArray
    }

    constructor() : this(null, null)
}
