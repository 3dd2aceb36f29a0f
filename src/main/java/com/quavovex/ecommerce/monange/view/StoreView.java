/*
 * Holds direct references to the widgets of one store entry so callers can bind data and listeners
 * to them. These cover the photo, name, distance, address lines, opening state, delivery icon,
 * online layout and the mail, order, call and go buttons. The image override puts a loaded bitmap
 * into bakeryPhoto and falls back to the shop window drawable when the bitmap is null.
 */
package com.quavovex.ecommerce.monange.view;

import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.R;

public class StoreView  extends ObjectView {

    public ImageView bakeryPhoto;
    public TextView bakeryNameAlt;
    public TextView bakeryDistance;
    public TextView bakeryName;
    public TextView bakeryStreet;
    public TextView bakeryCityAndZipCode;
    public TextView bakeryOpened;
    public ImageView bakeryDelivery;
    public RelativeLayout bakeryOnlineLayout;
    public Button bakerySelect;
    public RelativeLayout actionLayout;
    public ImageButton actionMail;
    public ImageButton actionOrder;
    public LinearLayout orderLayout;
    public ImageButton actionCall;
    public RelativeLayout detailLayout;
    public ImageButton actionGo;

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bakeryPhoto.setImageBitmap(bitmap);
        } else {
            bakeryPhoto.setImageResource(R.drawable.shop_window);
        }
    }

}
