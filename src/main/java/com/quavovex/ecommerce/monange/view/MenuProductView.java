/*
 * Holds the layout, label, photo and id of one menu product; setImageBitmap shows the given bitmap
 * or, for null, the default product photo.
 */
package com.quavovex.ecommerce.monange.view;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.R;

public class MenuProductView extends ObjectView
{
	public RelativeLayout layout;
    public TextView productText;
    public ImageView productPhoto;
    public long id;
    
	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		if (bitmap != null)
		{
			productPhoto.setImageBitmap(bitmap);
		}
		else
		{
	    	productPhoto.setImageResource(R.drawable.ic_default_product_photo_c8d32d);
		}
	}
	
}
