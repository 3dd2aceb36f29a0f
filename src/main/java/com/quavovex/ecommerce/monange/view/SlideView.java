/*
 * Holds the single ImageView of a slide and fills it with a loaded bitmap, or with the default
 * product drawable when the bitmap is null.
 */
package com.quavovex.ecommerce.monange.view;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.quavovex.ecommerce.monange.R;

public class SlideView extends ObjectView {

    public ImageView slideImage;

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            slideImage.setImageBitmap(bitmap);
        } else {
            slideImage.setImageResource(R.drawable.ic_default_product_photo_c8d32d);
        }
    }

}
