/*
 * Array adapter that draws its items in a font from the app's assets, both in the closed spinner
 * and in its drop-down list. Both view methods let ArrayAdapter inflate or recycle the row first
 * and then set the typeface on it.
 */
package com.quavovex.ecommerce.monange.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class OmnesSpinnerArrayAdapter<T> extends ArrayAdapter<T>{


    /**
     * The field initializer runs after the superclass constructor, so getContext() already returns
     * the context that was passed in, and each adapter loads its own copy of the font.
     */
    Typeface font = Typeface.createFromAsset(getContext(). getAssets(), "fonts/Omnes-Bold.ttf");

    public OmnesSpinnerArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    public OmnesSpinnerArrayAdapter(Context context, int resource, List<T> objects){
        super(context, resource, objects);

    }

    /**
     * Wraps a text-array resource in an adapter whose row layout is textViewResourceId, like
     * ArrayAdapter's own factory but with the custom font.
     */
    public static OmnesSpinnerArrayAdapter createSpinnerFromResource(Context context, int resourceId, int textViewResourceId){
        CharSequence[] stringArray = context.getResources().getTextArray(resourceId);
        return new OmnesSpinnerArrayAdapter(context, textViewResourceId, stringArray);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getView(position, convertView, parent);
        v.setTypeface(font);
        return v;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getDropDownView(position, convertView, parent);
        v.setTypeface(font);
        return v;
    }
}
