/*
 * Pages the rows of a cart list. The constructor creates one MenuProductView holder per row. Each
 * page shows the product's thumbnail, or a default drawable when there is none, and the product
 * name. When the quantity is above 1, the name gets a red " xN" suffix, rendered through
 * Html.fromHtml. The page count follows the list size while the holder array keeps its size from
 * construction.
 */
package com.quavovex.ecommerce.monange.adapter.pager;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.bean.CartRow;
import com.quavovex.ecommerce.monange.view.MenuProductView;

import java.util.List;

public class MenuProductPagerAdapter extends PagerAdapter {

    private MenuProductView[] productsMenuViews;
    private List<CartRow> products;

    public MenuProductPagerAdapter(List<CartRow> products) {
        // Holders are sized to the list at construction; instantiateItem indexes them by page
        // position.
        productsMenuViews = new MenuProductView[products.size()];
        for(int i = 0 ; i< products.size() ; i++) {
            productsMenuViews[i] = new MenuProductView();
        }
        this.products = products;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v =  inflater.inflate(R.layout.view_menu_product, null);
        productsMenuViews[position].productPhoto =  ((ImageView) v.findViewById(R.id.product_menu_photo));
        productsMenuViews[position].productText =(TextView)v.findViewById(R.id.product_menu_text);
        productsMenuViews[position].productPhoto.setImageBitmap(products.get(position).getProduct().getThumbnail());
        // A null thumbnail falls back to the bundled default product drawable.
        if(products.get(position).getProduct().getThumbnail()!=null) {
            productsMenuViews[position].productPhoto.setImageBitmap(products.get(position).getProduct().getThumbnail());
        } else {
            productsMenuViews[position].productPhoto.setImageBitmap(BitmapFactory.decodeResource(container.getResources(), R.drawable.ic_default_product_photo_c8d32d));
        }
        String textTxt = products.get(position).getProduct().getName();
        // For example, a quantity of 3 appends a red " x3" to the name, while a quantity of 1
        // shows the name alone.
        if(products.get(position).getQuantity()>1) {
            textTxt+="<font color=\"red\"> x" + products.get(position).getQuantity() + "</font>";
        }

        // fromHtml parses the whole string, so markup characters inside a product name are
        // interpreted as well.
        productsMenuViews[position].productText.setText(Html.fromHtml(textTxt));
        container.addView(v, 0);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup view, int position, Object object) {
        // The page view returned by instantiateItem is removed here when the pager discards it.
        view.removeView((RelativeLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }
}
