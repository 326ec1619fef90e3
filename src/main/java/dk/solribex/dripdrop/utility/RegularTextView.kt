package dk.solribex.dripdrop.utility

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.util.AttributeSet

import dk.solribex.dripdrop.R

/**
 * Every constructor loads the same asset font and primary font colour, so this view looks
 * identical whether built in code or inflated from XML; only the base class applies them.
 */
class RegularTextView : ThemedTextView {
    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     */
    constructor(context: Context) : super(
            Typeface.createFromAsset(context.assets, "fonts/hurmegeometricsans3.otf"),
            ContextCompat.getColor(context, R.color.primary_font_color),
            context) {
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file.
     *
     *
     *
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @see .View
     */
    constructor(context: Context, attrs: AttributeSet) : super(
            Typeface.createFromAsset(context.assets, "fonts/hurmegeometricsans3.otf"),
            ContextCompat.getColor(context, R.color.primary_font_color),
            context, attrs) {
    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This
     * constructor of View allows subclasses to use their own base style when
     * they are inflating. For example, a Button class's constructor would call
     * this version of the super class constructor and supply
     * `R.attr.buttonStyle` for <var>defStyleAttr</var>; this allows
     * the theme's button style to modify all of the base view attributes (in
     * particular its background) as well as the Button class's attributes.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     * reference to a style resource that supplies default values for
     * the view. Can be 0 to not look for defaults.
     * @see .View
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
            Typeface.createFromAsset(context.assets, "fonts/hurmegeometricsans3.otf"),
            ContextCompat.getColor(context, R.color.primary_font_color),
            context, attrs, defStyleAttr) {
    }
}
