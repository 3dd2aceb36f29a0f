/*
 * Auto-complete text field that replaces its typeface with a font file loaded from the app's
 * assets. Each constructor calls the superclass first and then sets the typeface, so the font
 * applies whether the view is inflated from XML or built in code.
 */
package com.quavovex.ecommerce.monange.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class OmnesBoldAutoCompleteTextView extends AutoCompleteTextView {

    public OmnesBoldAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOmnesFont(context);
    }

    public OmnesBoldAutoCompleteTextView(Context context) {
        super(context);
        setOmnesFont(context);
    }

    public OmnesBoldAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOmnesFont(context);
    }

    private void setOmnesFont(Context context) {
        // The asset is loaded again for every new view, and a missing file makes createFromAsset
        // throw while the view is being built.
        Typeface face = Typeface.createFromAsset(context.getAssets(),
                "fonts/BRANDONPRINTED-TWO.TTF");
        this.setTypeface(face);
    }
}
