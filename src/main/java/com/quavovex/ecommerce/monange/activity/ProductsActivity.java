package com.quavovex.ecommerce.monange.activity;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.bean.CartRule;
import com.quavovex.ecommerce.monange.bean.Category;
import com.quavovex.ecommerce.monange.bean.Product;

public class ProductsActivity extends AppCompatActivity {

    public static final int PRODUCT_DETAIL_ACTIVITY_CODE = 1;

    public boolean saveSelectionTaskRunning = false;

    public boolean isMenu() {
        return false;
    }

    public boolean isLastStep() {
        return false;
    }

    public boolean isLastProduct(int quantity) {
        return false;
    }

    public void nextStep(Product product, int quantity) {
    }

    public void addProductInProductRule(Product product, int quantity) {
    }

    public void addProductToCart(Product product, int quantity, boolean doAdd, View view) {
    }

    public void listCartRuleProducts(CartRule cartRule, int position) {
    }

    public void listCategoryProducts(Category category) {
    }

    public void processMainEcommerce() {
    }
}
