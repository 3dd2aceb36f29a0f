/*
 * A Button whose three constructors each end by swapping its typeface for a font file read from
 * the app's assets, so every instance looks the same whether built from XML or from code.
 */
package com.quavovex.ecommerce.monange.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class OmnesBoldButton extends Button {

    public OmnesBoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOmnesFont(context);
    }

    public OmnesBoldButton(Context context) {
        super(context);
        setOmnesFont(context);
    }

    public OmnesBoldButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOmnesFont(context);
    }

    /**
     * Runs after super, so this typeface replaces any that a style or an XML attribute set; each
     * new view reads the asset again.
     */
    private void setOmnesFont(Context context) {
        Typeface face = Typeface.createFromAsset(context.getAssets(),
                "fonts/BRANDONPRINTED-TWO.TTF");
        this.setTypeface(face);
    }
}
