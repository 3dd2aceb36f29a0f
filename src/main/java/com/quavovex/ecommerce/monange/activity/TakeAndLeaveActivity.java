package com.quavovex.ecommerce.monange.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.view.DeliveryDateView;

public class TakeAndLeaveActivity extends AppCompatActivity {

    public DeliveryDateView getSelectedDelivery() {
        return null;
    }

    public void setSelectedDelivery(DeliveryDateView selectedDelivery, int position) {
    }
}
