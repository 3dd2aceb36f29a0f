package com.quavovex.ecommerce.monange;

import static com.quavovex.ecommerce.monange.ScreenActions.nextStarted;
import static com.quavovex.ecommerce.monange.ScreenActions.tapText;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.activity.LoyaltyActivity;
import com.quavovex.ecommerce.monange.activity.ProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoyaltyActivityTest extends AppTestBase {

    @Test
    public void showsTheStoredCard() {
        loginSeedCustomer();
        LoyaltyActivity loyalty = Robolectric.buildActivity(LoyaltyActivity.class).setup().get();

        TextView card = loyalty.findViewById(R.id.loyaltyCardNumber);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("1400000001", card.getText().toString());
        assertEquals(View.GONE, loyalty.findViewById(R.id.noLoyaltyCardLayout).getVisibility());
    }

    @Test
    public void withoutACardLeadsToTheProfileToAddOne() {
        loginSeedCustomer();
        prefs().edit().putLong("app_user_loyalty_card", 0).commit();
        LoyaltyActivity loyalty = Robolectric.buildActivity(LoyaltyActivity.class).setup().get();

        assertEquals(View.GONE, loyalty.findViewById(R.id.loyaltyCardNumber).getVisibility());
        assertEquals(View.VISIBLE, loyalty.findViewById(R.id.noLoyaltyCardLayout).getVisibility());
        tapText(loyalty, R.string.add_loyalty_card);
        assertEquals("loyalty", nextStarted(loyalty, ProfileActivity.class).getStringExtra("source"));
    }
}
