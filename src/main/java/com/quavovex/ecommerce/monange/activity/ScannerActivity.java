package com.quavovex.ecommerce.monange.activity;

import androidx.appcompat.app.AppCompatActivity;

public class ScannerActivity extends AppCompatActivity {
}
