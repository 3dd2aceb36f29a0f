package com.quavovex.ecommerce.monange.activity;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {

    public void setIncorrectLoginOrPassword() {
    }
}
