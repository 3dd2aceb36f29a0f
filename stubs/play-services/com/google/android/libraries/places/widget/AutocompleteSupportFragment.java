/* Stand-in for the Google Places SDK (see stubs/README.md): not served in a version that resolves here, so this plain replacement only lets the app's code run; it looks nothing up. */
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.List;

/** A search field that hands its listener the Place picked in it (selectPlace). */
public class AutocompleteSupportFragment extends Fragment {
    private PlaceSelectionListener listener;
    private TextView field;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        field = new TextView(inflater.getContext());
        field.setHint("Adresse");
        return field;
    }

    public void setPlaceFields(List<Place.Field> fields) {
    }

    public void setCountry(String country) {
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    public void selectPlace(Place place) {
        if (field != null) {
            field.setText(place.getName());
        }
        listener.onPlaceSelected(place);
    }
}
