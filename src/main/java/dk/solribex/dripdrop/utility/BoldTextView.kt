/*
 * A ThemedTextView that always uses the bold font from assets and the primary font colour. It
 * offers the three standard View constructors, so it works both when built in code and when
 * inflated from an XML layout with attributes or a default style.
 */
package dk.solribex.dripdrop.utility

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import dk.solribex.dripdrop.R

class BoldTextView: ThemedTextView {

    /**
     * Every constructor builds a new Typeface from the asset file, so each instance loads the font
     * again.
     */
    constructor(context: Context): super(Typeface.createFromAsset(context.assets, "fonts/hurmegeometricsans3_bold.otf"), ContextCompat.getColor(context, R.color.primary_font_color), context)
    constructor(context: Context, attrs: AttributeSet): super(Typeface.createFromAsset(context.assets, "fonts/hurmegeometricsans3_bold.otf"), ContextCompat.getColor(context, R.color.primary_font_color), context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(Typeface.createFromAsset(context.assets, "fonts/hurmegeometricsans3_bold.otf"), ContextCompat.getColor(context, R.color.primary_font_color), context, attrs, defStyleAttr)
}
