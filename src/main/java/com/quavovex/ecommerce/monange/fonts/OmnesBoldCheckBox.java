/*
 * A CheckBox whose three constructors all end by replacing the typeface with a font loaded from
 * the app's assets, so its label draws in it whether the box was inflated or built in code.
 */
package com.quavovex.ecommerce.monange.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class OmnesBoldCheckBox extends CheckBox {

    public OmnesBoldCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOmnesFont(context);
    }

    public OmnesBoldCheckBox(Context context) {
        super(context);
        setOmnesFont(context);
    }

    public OmnesBoldCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOmnesFont(context);
    }

    /**
     * Because it follows the super call, this typeface wins over one set by a theme, a style or
     * the layout; the file is read again for each box.
     */
    private void setOmnesFont(Context context) {
        Typeface face = Typeface.createFromAsset(context.getAssets(),
                "fonts/BRANDONPRINTED-TWO.TTF");
        this.setTypeface(face);
    }
}
