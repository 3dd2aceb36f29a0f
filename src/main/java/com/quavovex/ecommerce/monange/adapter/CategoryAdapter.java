package com.quavovex.ecommerce.monange.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.activity.MainEcommerceActivity;
import com.quavovex.ecommerce.monange.activity.ProductsActivity;
import com.quavovex.ecommerce.monange.bean.Category;
import com.quavovex.ecommerce.monange.fonts.OmnesBoldTextView;
import com.quavovex.ecommerce.monange.service.common.ThumbnailTask;
import com.quavovex.ecommerce.monange.view.CategoryView;

import java.text.NumberFormat;

/**
 * Adapter pour charger la liste des categories
 */
public class CategoryAdapter extends BaseAdapter {

    /**
     * The category with this id gets the angeMenusColor background, all others white.
     */
    private static long CATEGORY_MENUS_ID = 22;

    // Contexte du service
    Context context;
    // Tableau des categories à afficher
    Category[] result;
    // Vue de l'élément du ViewGroup
    private static LayoutInflater inflater = null;

    /**
     * Constructeur de l'adapter
     *
     * @param activity
     * @param categories
     */
    public CategoryAdapter(Activity activity, Category[] categories) {
        this.result = categories;
        context = activity;
        // The inflater is static, so each new adapter replaces the one used by every instance.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null array gives an empty list instead of an exception.
        return result == null ? 0 : result.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the Category; getItemId does the same.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        CategoryView holder;
        // Holder pattern: views are looked up once per inflated row and kept in its tag.
        if (convertView == null) {

            // on inflate le view
            vi = inflater.inflate(R.layout.view_category, null);
            holder = new CategoryView();

            // On recupere les elements du layout
            holder.categoryPhoto = (ImageButton) vi
                    .findViewById(R.id.action_list_product);

            holder.categoryText = (OmnesBoldTextView) vi
                    .findViewById(R.id.action_list_product_text);

            holder.layout = (RelativeLayout) vi
                    .findViewById(R.id.category_layout);

            holder.background = (LinearLayout) vi
                    .findViewById(R.id.action_list_product_background);

            vi.setTag(holder);


        } else
            holder = (CategoryView) vi.getTag();

        // Le formateur pour le prix
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        // La position de l'element
        holder.position = position;

        // Nom de la categorie
        holder.categoryText.setText(result[position].getName());

        // On met l'image de la categorie
        // On cherche à savoir si l'image a déjà été téléchargée
        if (result[position].getThumbnail() == null) {
            // Clef pour les images en interne (Pas pour les bitmaps)
            String imageFilename = context.getString(R.string.p_prestashop_category_abbvr) + "_"
                    + context.getString(R.string.p_prestashop_imghome) + "_"
                    + result[position].getId() + "_v" + result[position].getNumVersionImage();

            // On recupere la photo de la categorie
            ThumbnailTask thumbnailTask = new ThumbnailTask((Activity) vi
                    .getContext(), position, holder,
                    result[position], context.getString(R.string.prestashop_apikey), imageFilename, true);
            // Without a cached bitmap the thumbnail is fetched on the thread pool, so several rows
            // load in parallel. The local file name joins abbreviation, image type, id and image
            // version, e.g. id 12 with version 3 ends in "_12_v3", so a new version uses a new
            // file.
            thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    String.format(context.getString(R.string.prestashop_image_url_format),
                            context.getString(R.string.prestashop_imgserver),
                            context.getString(R.string.p_prestashop_category_abbvr), result[position].getId() + "",
                            context.getString(R.string.p_prestashop_imghome)));

        } else
            holder.setImageBitmap(result[position].getThumbnail());

        // Evenement lorsqu'on clique sur une categorie
        holder.categoryPhoto.setOnClickListener(new View.OnClickListener() {
            // The listener is set on every bind so a recycled view opens the category at its
            // current position.
            public void onClick(final View v) {
                // On met en surimpression le bouton
                v.setPadding(25, 25, 25, 25);
                // On charge les principaux produits de la categorie
                if (context instanceof MainEcommerceActivity)
                    ((MainEcommerceActivity) context).listCategoryProducts(result[position]);

                // Two separate checks: only these two activities handle the click, and any other
                // context ignores it.
                if (context instanceof ProductsActivity)
                    ((ProductsActivity) context).listCategoryProducts(result[position]);
            }
        });

        // Both branches set the colour so a recycled row never keeps the menus colour.
        if (result[position].getId() == CATEGORY_MENUS_ID)
            holder.background.setBackgroundColor(vi.getContext().getResources().getColor(R.color.angeMenusColor));
        else
            holder.background.setBackgroundColor(vi.getContext().getResources().getColor(R.color.angeWhiteColor));

        return vi;

    }

}
