package com.quavovex.ecommerce.monange.activity;

import android.location.Location;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.bean.City;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.view.CityAutocompleteView;

public class LocateActivity extends AppCompatActivity {

    public ArrayAdapter<City> citiesArrayAdapter;
    public CityAutocompleteView locateBakeryByZipCodeOrCity;

    public void callAngelBakery(String storePhone) {
    }

    public void mailAngelBakery(String storeMail) {
    }

    public void itineraryToAngelBakery(Location storeLocation) {
    }

    public void orderAngelBakery(Store store) {
    }

    public void processDeliveryActivity() {
    }
}
