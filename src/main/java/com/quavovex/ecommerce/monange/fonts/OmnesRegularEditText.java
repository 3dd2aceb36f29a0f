/*
 * An EditText whose three constructors all apply the regular font file from the app's assets as
 * their last step, so the input and its hint draw in that face from the start.
 */
package com.quavovex.ecommerce.monange.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class OmnesRegularEditText extends EditText {

    public OmnesRegularEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOmnesFont(context);
    }

    public OmnesRegularEditText(Context context) {
        super(context);
        setOmnesFont(context);
    }

    public OmnesRegularEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOmnesFont(context);
    }

    /**
     * Comes after super, so this face overrides any typeface given by the XML attributes; it takes
     * the regular file, not the one the bold-named classes load.
     */
    private void setOmnesFont(Context context) {
        Typeface face = Typeface.createFromAsset(context.getAssets(),
                "fonts/BRANDONGROTESQUE-REGULAR.OTF");
        this.setTypeface(face);
    }
}
