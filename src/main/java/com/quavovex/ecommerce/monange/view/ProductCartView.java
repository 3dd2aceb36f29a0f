/*
 * A product holder extended with a cart row's controls: trash and quantity areas, quantity label,
 * plus and minus buttons, and price and availability texts. It has no logic; callers assign and
 * wire every field.
 */
package com.quavovex.ecommerce.monange.view;

import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.fonts.OmnesBoldButton;
import com.quavovex.ecommerce.monange.fonts.OmnesBoldTextView;

public class ProductCartView extends ProductView
{
	public LinearLayout cartProductTrashLayout;
	public LinearLayout cartProductQuantityLayout;
    public ImageButton productCartTrash;
    public ImageButton productCartTrash2;
    public OmnesBoldTextView quantity;
    public TextView productCartMenuPrice;
    public TextView notAvailable;
    public OmnesBoldButton plusButton;
    public OmnesBoldButton minusButton;
}
