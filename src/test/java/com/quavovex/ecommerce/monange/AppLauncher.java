package com.quavovex.ecommerce.monange;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.quavovex.ecommerce.monange.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;

import webservice.ShopStandIn;

/**
 * The start: does the host's part. It starts the webservice stand-in, then SplashScreenActivity,
 * and follows each activity that the app starts as the system would (FLAG_ACTIVITY_CLEAR_TOP
 * closes the screens above the activity's own), printing each screen's (and
 * dialog's) visible texts (with field errors, suggestions shown and toasts) and writing a PNG of
 * it under target/screens/; another app's screen is printed as its intent. The user's part is
 * given as steps, done one after the other on the screen shown (-Dsteps="tap Mon compte; type
 * email x"): tap TEXT (a view showing that text, a list row included, or a view id), type ID TEXT,
 * pick ID N (suggestion N of an autocomplete field), place NUMBER|ROUTE|POSTCODE|CITY|LAT|LNG
 * (the place picked in the Places stand-in) and back; a step after back has left the app starts it
 * again, as its icon would (in the same process). Outside the default test run:
 * mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dsteps="..."]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class AppLauncher {

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final File pictures = new File("target/screens");
    private int shown = 0;
    private Toast toast;

    @Test
    public void start() throws Exception {
        ShopStandIn.startShared();
        pictures.mkdirs();
        for (String step : System.getProperty("steps", "").split(";")) {
            if (screens.isEmpty()) {
                open(new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
            }
            if (!step.trim().isEmpty()) {
                System.out.println("> " + step.trim());
                act(step.trim().split(" ", 3));
                follow();
            }
        }
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && screens.stream().anyMatch(shown -> shown.get().getClass() == screen)) {
            // the screens above that activity's are closed; it is handed the intent if single top, else started anew
            while (screens.peek().get().getClass() != screen) {
                screens.pop().destroy();
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                screens.peek().restart().newIntent(intent).resume().windowFocusChanged(true);
                follow();
                return;
            }
            screens.pop().destroy();
        }
        screens.push(Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true));
        follow();
    }

    /** Lets the screen settle, shows it, then goes where the app went: a started or a finished activity. */
    private void follow() throws Exception {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Activity top = screens.peek().get();
        show(top.getClass().getSimpleName(), top.getWindow().getDecorView());
        Dialog dialog = dialog();
        if (dialog != null) {
            show("dialog", dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("== toast\n   " + ShadowToast.getTextOfLatestToast());
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() == null) {
            // another app's screen (dialer, mail, map, store): shown as the intent, then back here
            Intent chosen = next.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("   outside the app: " + next.toUri(0) + (chosen != null ? " " + chosen.toUri(0) + " " + chosen.getExtras() : ""));
            next = null;
        }
        if (top.isFinishing() || next != null) {
            if (top.isFinishing()) {
                screens.pop().pause().stop().destroy();
                if (!screens.isEmpty() && shadowOf(top).getResultIntent() != null) {
                    shadowOf(screens.peek().get()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                }
            } else {
                screens.peek().pause().stop();
            }
            if (next != null) {
                open(next);
            } else if (!screens.isEmpty()) {
                screens.peek().restart().resume().windowFocusChanged(true);
                follow();
            }
        }
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : screens.peek().get().getWindow().getDecorView();
    }

    private void act(String[] step) {
        Activity top = screens.peek().get();
        switch (step[0]) {
            case "tap":
                String text = step.length > 2 ? step[1] + " " + step[2] : step[1];
                View view = find(root(), text, true);
                view = view != null ? view : find(root(), text, false);
                view = view != null ? view : byId(text);
                if (view == null) {
                    throw new IllegalArgumentException("nothing shown reads " + text);
                }
                // scrolled into sight first, and a page of a pager beside the one shown swiped to
                view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
                for (View page = view; page.getParent() instanceof View; page = (View) page.getParent()) {
                    if (page.getParent() instanceof ViewPager) {
                        ((ViewPager) page.getParent()).setCurrentItem(page.getLeft() / Math.max(1, ((View) page.getParent()).getWidth()), false);
                    }
                }
                // the view itself or the nearest clickable parent, else the row of a list
                for (ViewParent parent = view.getParent(); !view.hasOnClickListeners() && !view.isClickable() && parent instanceof View; view = (View) parent, parent = parent.getParent()) {
                    if (parent instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) parent;
                        int position = list.getPositionForView(view);
                        View clickable = clickableIn(view);
                        if (clickable != null) {
                            clickable.performClick();
                        } else {
                            list.performItemClick(view, position, list.getItemIdAtPosition(position));
                        }
                        return;
                    }
                }
                view.performClick();
                break;
            case "type":
                TextView typed = (TextView) byId(step[1]);
                typed.requestFocus(); // tapped into first: the field left loses the focus
                typed.setText(step.length > 2 ? step[2] : "");
                break;
            case "pick":
                AutoCompleteTextView field = (AutoCompleteTextView) byId(step[1]);
                int position = Integer.parseInt(step[2]);
                field.getOnItemClickListener().onItemClick(null, field.getAdapter().getView(position, null, (ViewGroup) field.getParent()), position, position);
                break;
            case "place":
                String[] p = (step[1] + " " + step[2]).split("\\|");
                for (Fragment fragment : ((FragmentActivity) top).getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof AutocompleteSupportFragment) {
                        ((AutocompleteSupportFragment) fragment).selectPlace(Place.builder().setId(p[0] + " " + p[1]).setName(p[0] + " " + p[1])
                                .setLatLng(new LatLng(Double.parseDouble(p[4]), Double.parseDouble(p[5])))
                                .setAddressComponents(AddressComponents.newInstance(Arrays.asList(component(p[0], "street_number"),
                                        component(p[1], "route"), component(p[2], "postal_code"), component(p[3], "locality")))).build());
                    }
                }
                break;
            case "back":
                top.onBackPressed();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step[0]);
        }
    }

    private static AddressComponent component(String name, String type) {
        return new AddressComponent(name, Collections.singletonList(type));
    }

    /** The first view shown whose text (or description) is, or else holds, the text; spaces of any kind match. */
    private static View find(View view, String text, boolean whole) {
        if (!seen(view)) {
            return null;
        }
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (shown != null && (whole ? plain(shown).equals(plain(text)) : plain(shown).contains(plain(text)))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, whole);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String plain(CharSequence text) {
        return text.toString().replaceAll("[\\p{Z}\\s]+", " ").trim().toLowerCase();
    }

    /** The first view of a list row that takes taps itself. */
    private static View clickableIn(View view) {
        if (view.hasOnClickListeners() && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View clickable = clickableIn(((ViewGroup) view).getChildAt(i));
            if (clickable != null) {
                return clickable;
            }
        }
        return null;
    }

    private View byId(String name) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        View view = root().findViewById(id);
        return view != null ? view : screens.peek().get().findViewById(id);
    }

    private void show(String name, View root) throws Exception {
        System.out.println("== " + name);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(pictures, (++shown) + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   " + png);
    }

    /** Shown and of some size: a panel collapsed to no width (the app's way to hide some) is not seen. */
    private static boolean seen(View view) {
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
    }

    /** The texts of a row of a drop-down, which is not in the screen's window. */
    private static String rowTexts(View view) {
        String texts = view instanceof TextView ? ((TextView) view).getText() + " " : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += rowTexts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    private static void printTexts(View view) {
        if (!seen(view)) {
            return;
        }
        if (view instanceof TextView) {
            TextView field = (TextView) view;
            if (field.getText().length() > 0 || field.getError() != null) {
                System.out.println("   " + field.getText() + (field.getError() != null ? "  (" + field.getError() + ")" : ""));
            }
            if (view instanceof AutoCompleteTextView && ((AutoCompleteTextView) view).isPopupShowing()) {
                ListAdapter suggestions = ((AutoCompleteTextView) view).getAdapter();
                for (int i = 0; i < suggestions.getCount(); i++) {
                    System.out.println("   [" + i + "] " + rowTexts(suggestions.getView(i, null, (ViewGroup) view.getParent())));
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
