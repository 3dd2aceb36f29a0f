/*
 * Checks that LoyaltyActivity shows the stored loyalty card number and hides the no-card panel.
 * With a stored card of 0 it does the opposite and offers to add a card through ProfileActivity,
 * which it starts with source "loyalty". After the profile is saved, the loyalty screen shows the
 * number once it is paused and resumed.
 */
package com.quavovex.ecommerce.monange;

import static com.quavovex.ecommerce.monange.ScreenActions.nextStarted;
import static com.quavovex.ecommerce.monange.ScreenActions.tapText;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.activity.LoyaltyActivity;
import com.quavovex.ecommerce.monange.activity.ProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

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
    public void withoutACardLeadsToTheProfileToAddOneWhichShowsOnReturn() throws Exception {
        loginSeedCustomer();
        // A stored card value of 0 is what makes the screen show the no-card panel.
        prefs().edit().putLong("app_user_loyalty_card", 0).commit();
        // The controller is kept so the same activity can be paused and resumed after the profile
        // is saved.
        ActivityController<LoyaltyActivity> controller = Robolectric.buildActivity(LoyaltyActivity.class).setup();
        LoyaltyActivity loyalty = controller.get();

        assertEquals(View.GONE, loyalty.findViewById(R.id.loyaltyCardNumber).getVisibility());
        assertEquals(View.VISIBLE, loyalty.findViewById(R.id.noLoyaltyCardLayout).getVisibility());
        tapText(loyalty, R.string.add_loyalty_card);
        Intent toProfile = nextStarted(loyalty, ProfileActivity.class);
        assertEquals("loyalty", toProfile.getStringExtra("source"));

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, toProfile).setup().get();
        TextView card = profile.findViewById(R.id.profileLoyalty);
        // The profile loads card 1400000001 asynchronously, so saving sends that number back.
        waitUntil(() -> card.getText().toString().equals("1400000001"));
        profile.findViewById(R.id.profile_save).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Pause then resume makes the existing activity show the saved number without being
        // rebuilt.
        controller.pause().resume();
        assertEquals("1400000001", ((TextView) loyalty.findViewById(R.id.loyaltyCardNumber)).getText().toString());
    }
}
