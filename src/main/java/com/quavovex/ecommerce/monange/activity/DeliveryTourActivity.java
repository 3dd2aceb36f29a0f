package com.quavovex.ecommerce.monange.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.view.DeliveryTourDateView;

public class DeliveryTourActivity extends AppCompatActivity {

    public DeliveryTourDateView getSelectedDelivery() {
        return null;
    }

    public void setSelectedDelivery(DeliveryTourDateView selectedDelivery, int position) {
    }
}
