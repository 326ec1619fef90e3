package dk.solribex.dripdrop.utility

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/**
 * Subclasses pass a fixed typeface and colour through the constructor, and every constructor
 * applies them once the base view exists, so XML text colour or typeface attributes are overridden
 * at construction.
 */
abstract class ThemedTextView : AppCompatTextView  {

    /**
     * Stays null only until a constructor assigns it; setup() runs after the assignment, so the
     * typeface it applies is always the one passed in.
     */
    private var mTypeface: Typeface? = null
    private var mTextColor: Int = 0

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     */
    protected constructor(typeface: Typeface, textColor: Int, context: Context) : super(context) {
        // The fields must be assigned before setup() reads them, otherwise the default null
        // typeface and colour 0 would be applied.
        mTypeface = typeface;
        mTextColor = textColor;
        setup();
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
    protected constructor(typeface: Typeface, textColor: Int, context: Context, attrs: AttributeSet) : super(context, attrs) {
        mTypeface = typeface;
        mTextColor = textColor;
        setup();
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
    protected constructor(typeface: Typeface, textColor: Int, context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        mTypeface = typeface
        mTextColor = textColor
        setup()
    }

    /**
     * Runs after super() has finished, so values set here replace whatever the inflated attributes
     * or style supplied for typeface and text colour.
     */
    private fun setup() {
        setTypeface(mTypeface)
        setTextColor(mTextColor)
    }
}
