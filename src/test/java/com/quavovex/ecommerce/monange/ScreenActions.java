package com.quavovex.ecommerce.monange;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

/** What a user does on a screen: tap a view by its text, type into a field, pick a suggestion. */
final class ScreenActions {

    private ScreenActions() {
    }

    /** Taps the one view showing the text of the string resource. */
    static void tapText(Activity activity, int text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(activity.getString(text), 1, views.size());
        views.get(0).performClick();
    }

    static void type(Activity activity, int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
    }

    /** Picks a suggestion of an autocomplete field as a tap on its row does. */
    static void pickSuggestion(Activity activity, int field, int position) {
        AutoCompleteTextView view = activity.findViewById(field);
        View row = view.getAdapter().getView(position, null, new FrameLayout(activity));
        view.getOnItemClickListener().onItemClick(null, row, position, position);
    }

    /** The activity started last by this one, checked to be of the given class. */
    static Intent nextStarted(Activity activity, Class<? extends Activity> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
