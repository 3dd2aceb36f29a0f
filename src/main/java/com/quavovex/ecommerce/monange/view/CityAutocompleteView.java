package com.quavovex.ecommerce.monange.view;

import android.content.Context;
import android.util.AttributeSet;

import com.quavovex.ecommerce.monange.fonts.OmnesBoldAutoCompleteTextView;

/**
 * These three constructors match the superclass, so the view can be inflated from layout XML with
 * or without a default style.
 */
public class CityAutocompleteView extends OmnesBoldAutoCompleteTextView
{
	public CityAutocompleteView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	public CityAutocompleteView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public CityAutocompleteView(Context context) 
	{
		super(context);
	}

	// Always filters on an empty string so the typed text never narrows the suggestions
	@Override
	protected void performFiltering(CharSequence text, int keyCode) 
	{
		super.performFiltering("", keyCode);
	}
}
