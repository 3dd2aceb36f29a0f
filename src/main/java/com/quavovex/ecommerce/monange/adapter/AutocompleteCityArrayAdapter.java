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
import com.quavovex.ecommerce.monange.bean.City;

/**
 * Array Adapter pour le choix d'une ville
 *
 */
public class AutocompleteCityArrayAdapter extends ArrayAdapter<City> {

	// Le contexte
	private Context mContext;
	// Le layout a associe
	private int layoutResourceId;
	// Les donnees a associees
	private City data[] = null;
    // Token
    private long token;

	/**
	 * Constructeur de l'array adapter
	 * 
	 * @param context
	 *            le contexte
	 * @param layoutResourceId
	 *            le layout
	 * @param data
	 *            la liste d'objet qui est traitee
     * @param token
     *              Sert a dire que c'est le resultat d'une autocompletion qui correspond bien a un token d'autocompletion
	 */
	public AutocompleteCityArrayAdapter(Context context,
			int layoutResourceId, City[] data, long token) {

		// Initialisation
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		mContext = context;
		this.data = data;
        // Only read back through getToken(), so a caller can tell which autocompletion request
        // produced this list.
        this.token = token;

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
		// Recycled rows are reused; inflating a new one needs mContext to be an Activity.
		if (row == null) {
			// Requete le layout et le cree dans l'application
			LayoutInflater inflater = ((Activity) mContext)
					.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

		}

		// Recupere l'objet en cours
		City vData = data[position];

		// Libelle de la ville
        TextView cityText = (TextView) row
				.findViewById(R.id.textViewCity);

        cityText.setText(vData.getFullName());
		row.setTag(vData);

		// Couleur de fond suivant l'index
		View vBackgroundText = row
				.findViewById(R.id.backViewCity);
		// Rows alternate: even positions light gray, odd ones white.
		if (position % 2 == 0)
            vBackgroundText.setBackgroundColor(row.getResources().getColor(R.color.angeLGrayColor));
		else
            vBackgroundText.setBackgroundColor(row.getResources().getColor(R.color.angeWhiteColor));

        // Affichage de deux carres suivant qu'il y a d'autres donnees
        View vBakeryCityProduct = row.findViewById(R.id.bakeryCity);
        View vDeliveryCityProduct = row
                .findViewById(R.id.deliveryCity);

        // Both branches set visibility because a recycled row keeps the state of the city shown in
        // it before.
        if (vData.isHasBakery())
            vBakeryCityProduct.setVisibility(View.VISIBLE);
        else
            vBakeryCityProduct.setVisibility(View.GONE);

        if (vData.isHasDelivery())
            vDeliveryCityProduct.setVisibility(View.VISIBLE);
        else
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
