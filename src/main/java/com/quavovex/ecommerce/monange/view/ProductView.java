/*
 * Holds direct references to the widgets of one product entry so callers can fill in name, prices,
 * promotions and cart state. It also routes a loaded picture to one of two image views. When
 * isMenu is set, the bitmap goes to menuImage, stretched to fit; otherwise it goes to thumbnail. A
 * null bitmap clears the menu image or shows the default product drawable in the thumbnail.
 */
package com.quavovex.ecommerce.monange.view;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.R;

public class ProductView extends ObjectView {

    /**
     * Must be set before setImageBitmap runs, because it decides which ImageView is written; only
     * that view needs to be non-null.
     */
    public boolean isMenu = false;
    public long id;

    public ViewGroup availabilityLayout;
    public ViewGroup cartActionLayout;
    public ViewGroup layout;
    public ViewGroup menuLayout;
    public ImageView thumbnail;
    public TextView name;
    public TextView price;
    public TextView menuPrice;
    public TextView menuPriceFirst;
    public TextView loyaltyPoint;
    public TextView availabilityText;
    public TextView description;
    public TextView instruction;
    public ViewGroup productBack;
    public ImageView menuImage;
    public ViewGroup productDescContent;
    public ViewGroup productDescDetail;

    public ImageView productImageAlt;
    public TextView productNameAlt;

    public TextView productQuantityInCart;
    public ViewGroup productCartButtonLayout;
    public ViewGroup productRightBgLayout;

    /**
     * Three parallel promotion slots numbered 1 to 3, each a container with its own bad-price,
     * price and description text views.
     */
    public ViewGroup promoBlock1;
    public TextView productActionBadPrice1;
    public TextView productActionPrice1;
    public TextView productActionDesc1;
    public ViewGroup promoBlock2;
    public TextView productActionBadPrice2;
    public TextView productActionPrice2;
    public TextView productActionDesc2;
    public ViewGroup promoBlock3;
    public TextView productActionBadPrice3;
    public TextView productActionPrice3;
    public TextView productActionDesc3;

    // Surcharge pour mettre l'image selon si c'est pour le layout des menus ou non
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if(isMenu) {
            if (bitmap != null) {
                menuImage.setImageBitmap(bitmap);
                // Menu pictures are stretched to fill the view, and the view's bounds may adapt to
                // the bitmap.
                menuImage.setScaleType(ImageView.ScaleType.FIT_XY);
                menuImage.setAdjustViewBounds(true);
            } else {
                // Resource id 0 leaves the menu image empty instead of showing a placeholder.
                menuImage.setImageResource(0);
            }
        } else {
            if (bitmap != null) {
                thumbnail.setImageBitmap(bitmap);
            } else {
                thumbnail.setImageResource(R.drawable.ic_default_product_photo_c8d32d);
            }
        }
    }
}
