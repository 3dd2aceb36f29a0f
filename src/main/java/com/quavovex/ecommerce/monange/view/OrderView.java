/*
 * Plain holder of one order row's layout, text views and view button, plus the row's list
 * position, filled directly by the caller.
 */
package com.quavovex.ecommerce.monange.view;

import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OrderView
{
	public RelativeLayout orderEntityLayout;
    public TextView orderNumber;
    public TextView orderTotal;
    public TextView orderLoyalty;
    public TextView orderProductCount;
    public TextView orderPickupDate;
    public Button orderViewButton;
    public int position;    
}
