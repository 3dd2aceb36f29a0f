/*
 * Abstract base of the item holders: each keeps its list position and implements setImageBitmap to
 * show a picture for the item.
 */
package com.quavovex.ecommerce.monange.view;

import android.graphics.Bitmap;
import android.widget.RelativeLayout;

public abstract class ObjectView 
{
    /**
     * Full width, height wrapping content. These params are static, so every view given one shares
     * the same instance.
     */
    public final static RelativeLayout.LayoutParams rParamsVisible = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    /**
     * A width of 0 collapses a view horizontally. rParamsCollapsed collapses both dimensions.
     */
    public final static RelativeLayout.LayoutParams rParamsInvisible = new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.MATCH_PARENT);
    public final static RelativeLayout.LayoutParams rParamsCollapsed = new RelativeLayout.LayoutParams(0, 0);
    
	public int position;
	
	abstract public void setImageBitmap(Bitmap bitmap);
	
}
