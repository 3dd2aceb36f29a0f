/*
 * A product holder that adds a text view for the ordered quantity.
 */
package com.quavovex.ecommerce.monange.view;

import android.widget.TextView;

public class OrderProductItemView extends ProductView
{
	public TextView quantity;
}
