/*
 * Pairs a title and body; the separate lateinit fields can be checked before reading, since
 * reading one unset throws.
 */
package dk.solribex.dripdrop.models

data class FAQItem(val title: String, val body: String) {
    constructor() : this("", "")
    lateinit var faqTitle: String
    lateinit var faqBody: String


    fun faqTitleIsInitialized(): Boolean {
        return ::faqTitle.isInitialized
    }

    fun faqBodyIsInitialized(): Boolean {
        return ::faqBody.isInitialized
    }
}
