/*
 * Holds the widgets and id of one category item for callers to fill. setImageBitmap puts the given
 * bitmap on the photo button, or the default product photo when the bitmap is null.
 */
package com.quavovex.ecommerce.monange.view;

import android.graphics.Bitmap;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.fonts.OmnesBoldTextView;

public class CategoryView extends ObjectView
{
	public LinearLayout background;
	public RelativeLayout layout;
    public OmnesBoldTextView categoryText;
    public ImageButton categoryPhoto;
    public long id;
    
	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		if (bitmap != null)
		{
			categoryPhoto.setImageBitmap(bitmap);
		}
		else
		{
	    	categoryPhoto.setImageResource(R.drawable.ic_default_product_photo_c8d32d);
		}
	}
	
}
