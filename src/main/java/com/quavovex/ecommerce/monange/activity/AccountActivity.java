package com.quavovex.ecommerce.monange.activity;

import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.view.CityAutocompleteView;

public class AccountActivity extends AppCompatActivity {

    public ArrayAdapter<Store> storesArrayAdapter;
    public CityAutocompleteView mBakerySearch;
}
