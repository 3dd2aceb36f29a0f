package com.quavovex.ecommerce.monange.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.bean.Store;

/**
 * Array Adapter pour le choix d'une boulangerie
 * 
 */
public class AutocompleteStoreArrayAdapter extends ArrayAdapter<Store> {

	// Le contexte
	private Context mContext;
	// Le layout a associe
	private int layoutResourceId;
	// Les donnees a associees
	private Store data[] = null;
    // Token
    private long token;

	/**
	 * Constructeur de l'array adapter
	 * 
	 * @param mContextP
	 *            le contexte
	 * @param layoutResourceIdP
	 *            le layout
	 * @param dataP
	 *            la liste d'objet qui est traitee
     * @param tokenP
     *              Sert a dire que c'est le resultat d'une autocompletion qui correspond bien a un token d'autocompletion
	 */
	public AutocompleteStoreArrayAdapter(Context mContextP,
			int layoutResourceIdP, Store[] dataP, long tokenP) {

		// Initialisation
		super(mContextP, layoutResourceIdP, dataP);
		layoutResourceId = layoutResourceIdP;
		mContext = mContextP;
		data = dataP;
        // Only read back through getToken(), so a caller can match this list to its autocompletion
        // request.
        token = tokenP;

	}

	/**
	 * Fonction qui est appele pour afficher le data Grid
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

        // Any failure while binding is only logged; the row is returned as far as it got, possibly
        // null when inflation failed.
        try {
		if (row == null) {
			// Requete le layout et le cree dans l'application
			LayoutInflater inflater = ((Activity) mContext)
					.getLayoutInflater();
			// Inflating needs mContext to be an Activity; recycled rows skip it.
			row = inflater.inflate(layoutResourceId, parent, false);

		}

		// Recupere l'objet en cours
		Store vData = data[position];

		// Libelle du magasin
        TextView storeNameText = (TextView) row
				.findViewById(R.id.textViewCity);

        storeNameText.setText(vData.getFullName());

        // Tag du magasin
        row.setTag(vData);

		// Couleur de fond suivant l'index
		View vBackgroundText = (View) row
				.findViewById(R.id.backViewCity);
		// Even positions light gray, odd ones white.
		if (position % 2 == 0)
            vBackgroundText.setBackgroundColor(row.getResources().getColor(R.color.angeLGrayColor));
		else
            vBackgroundText.setBackgroundColor(row.getResources().getColor(R.color.angeWhiteColor));

        // Les deux carres sont toujours masques pour un magasin
        View vBakeryCityProduct = (View) row.findViewById(R.id.bakeryCity);
        View vDeliveryCityProduct = (View) row.findViewById(R.id.deliveryCity);

        // Set on every bind rather than once, so no recycled row keeps the squares visible.
        vBakeryCityProduct.setVisibility(View.GONE);
        vDeliveryCityProduct.setVisibility(View.GONE);

        } catch (NullPointerException e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();

        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
		return row;
	}

    public long getToken() {
        return token;
    }

}
