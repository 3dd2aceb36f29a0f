/*
 * Static UI helpers for the shop screens, sharing state through the `Cart` singleton, the current
 * store from `PrestashopStoresSharedRequest` and the user's `SharedPreferences`.
 * `setCustomActionBarWithBack`, which the two shorter entry points delegate to, installs a custom
 * action-bar layout, wires its location, profile, logo, cart and order buttons, and lays a
 * clickable logo over the activity window. `updateCartButton` later refreshes the cart badge and
 * rewires the cart buttons on that same layout, and `setActiveTab` highlights one of its tabs. The
 * store-card methods fill a store's details into views the activity has already inflated and wire
 * dial, mail and map intents. The rest launch activities or manage the drawer menu and the stored
 * login keys.
 */
package com.quavovex.ecommerce.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.quavovex.ecommerce.monange.activity.LocateActivity;
import com.quavovex.ecommerce.monange.activity.LoyaltyActivity;
import com.quavovex.ecommerce.monange.activity.MainActivity;
import com.quavovex.ecommerce.monange.activity.MainEcommerceActivity;
import com.quavovex.ecommerce.monange.activity.OrdersListActivity;
import com.quavovex.ecommerce.monange.activity.ProfileActivity;
import com.quavovex.ecommerce.monange.activity.SplashScreenActivity;
import com.quavovex.ecommerce.monange.activity.TakeAndLeaveActivity;
import com.quavovex.ecommerce.monange.activity.WayOfConsumingActivity;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.fonts.OmnesBoldEditText;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;
import com.quavovex.ecommerce.monange.service.common.ThumbnailImageTask;
import com.quavovex.ecommerce.monange.text.style.OmnesBoldTypefaceSpan;
import com.quavovex.ecommerce.monange.R;

/**
 * Only static methods; every view lookup assumes the activity or layout passed in contains the
 * referenced ids, otherwise the cast or the following call fails.
 */
public class UtilUiAnge {
    /**
     * Exactly one of the two action bars is expected: the platform one wins when non-null,
     * otherwise the support bar is used and must not be null.
     */
    public static void setActivityTitleWithFont(ActionBar myActionBar, androidx.appcompat.app.ActionBar supportActionBar, AssetManager assetManager, String actionBarTitle) {
        SpannableString spannableString = new SpannableString(actionBarTitle);
        // The typeface is loaded from the app's assets on every call rather than cached.
        Typeface font = Typeface.createFromAsset(assetManager, "fonts/Omnes-Bold.ttf");
        OmnesBoldTypefaceSpan typefaceSpan = new OmnesBoldTypefaceSpan("",font);
        // The span covers the whole title from index 0 to its length, so every character gets the
        // bold font; EXCLUSIVE_EXCLUSIVE keeps it from extending to text inserted at either end.
        spannableString.setSpan (typefaceSpan,0,spannableString.length (),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (myActionBar!=null) {
            myActionBar.setTitle(spannableString);
        } else {
            supportActionBar.setTitle(spannableString);
        }
    }

    /**
     * Fills the name and address views from stored preferences rather than from a `Store` object,
     * so it works before any store has been loaded.
     */
    public static void initBakeryViewWithPrefs(Activity context, SharedPreferences preferences) {
        // The name key is a string resource while the address key is the literal
        // "withdrawal_address"; both default to empty when nothing was saved.
        String storeName = preferences.getString(context.getString(R.string.app_user_shop_name),"");
        String storeAddress = preferences.getString("withdrawal_address","");
        long storeId = preferences.getLong(context.getString(R.string.app_user_shop),0);

        // These two ids are the same views that `initBakeryView` fills, so both methods render
        // into one layout.
        TextView nameView = (TextView) context.findViewById(R.id.deliveryStoreName);
        TextView addressView = (TextView) context.findViewById(R.id.deliveryStoreAddress);

        // `UtilAnge.isEmpty` guards the text so a missing value shows as an empty view instead of
        // any placeholder.
        nameView.setText(UtilAnge.isEmpty(storeName)?"":storeName);
        addressView.setText(UtilAnge.isEmpty(storeAddress)?"":storeAddress);
    }

    public static void initBakeryViewOld(Activity context, Store store) {
        String storeName = store.getName();
        String storeAddress = store.getAddress().getFullAddress() + "\n" + store.getCityAndPostCode();
        long storeId = store.getId();
    }

    /**
     * Shows the details panel rather than the action buttons by default.
     */
    public static void initBakeryView(Activity context, Store store) {
        initBakeryView(context,store,false);
    }

    /**
     * Switches between two layouts: with a null store only the "find a bakery" block is shown;
     * otherwise the store card is filled and its buttons are wired. `showActions` picks which of
     * the card's two panels is visible first.
     */
    public static void initBakeryView(Activity context, Store store, boolean showActions) {
        LinearLayout myBakeryLayout = (LinearLayout) context.findViewById(R.id.withdrawalPointLayout);
        LinearLayout emptyBakeryLayout = (LinearLayout) context.findViewById(R.id.emptyBakeryLayout);
        final LinearLayout myAvailabilityLayout = (LinearLayout) context.findViewById(R.id.availabilityLayout);

        // A null store is the only case treated as "no bakery selected"; a store with empty fields
        // still goes down the filled-card path.
        boolean isEmptyBakery = (store==null);
        if (isEmptyBakery) {
            myBakeryLayout.setVisibility(View.GONE);
            myAvailabilityLayout.setVisibility(View.GONE);
            emptyBakeryLayout.setVisibility(View.VISIBLE);
            // Both the empty block and the find button inside it open the locate screen, so a tap
            // anywhere in the block works.
            emptyBakeryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    locateForOrderAngeAction(context);
                }
            });

            OmnesBoldEditText findBakeryButton = (OmnesBoldEditText) context.findViewById(R.id.findBakery);
            findBakeryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    locateForOrderAngeAction(context);
                }
            });
        } else {
            // The availability notice starts hidden but keeps its space (INVISIBLE); the shop
            // check further down may make it visible.
            myBakeryLayout.setVisibility(View.VISIBLE);
            myAvailabilityLayout.setVisibility(View.INVISIBLE);
            emptyBakeryLayout.setVisibility(View.GONE);

            String storeName = store.getName();
            String storeAddress = store.getAddress().getFullAddress() + "\n" + store.getCityAndPostCode();
            long storeId = store.getId();

            // The store builds its own open or closed label from the two localized strings passed
            // in.
            String openedText = store.getOpenedText(context.getString(R.string.opened),context.getString(R.string.closed));

            final String storePhone = store.getPhone();

            final String storeMail = store.getEMail();

            boolean isStoreOpenedToday = store.isStoreOpenedToday();
            final Location storeLocation = store.getGeoLocation();
            // No start: the maps app routes from the user's own position.
            final Location sourceLocation = null;

            // A store counts as available for ordering only when it has a shop and that shop is
            // active; for example, a store whose shop exists but is inactive gives false and shows
            // the availability notice below.
            boolean isShopAvailableForCmd = store.getShop() != null && store.getShop().isActive();


            // The store name is written twice, once to the details panel and once to the actions
            // panel, so it shows whichever panel is visible.
            TextView nameView = (TextView) context.findViewById(R.id.deliveryStoreName);
            TextView nameViewActions = (TextView) context.findViewById(R.id.deliveryStoreNameActions);
            TextView addressView = (TextView) context.findViewById(R.id.deliveryStoreAddress);

            TextView openHoursView = (TextView) context.findViewById(R.id.deliveryStoreOpenHours);

            final TextView phoneView = (TextView) context.findViewById(R.id.deliveryStorePhone);

            nameView.setText(UtilAnge.isEmpty(storeName)?"":storeName);

            nameViewActions.setText(UtilAnge.isEmpty(storeName)?"":storeName);
            addressView.setText(UtilAnge.isEmpty(storeAddress)?"":storeAddress);

            openHoursView.setText(UtilAnge.isEmpty(openedText)?"":openedText);

            // With no phone the listener is cleared too, so a view reused from an earlier store
            // cannot still dial the old number.
            if (UtilAnge.isEmpty(storePhone)) {
                phoneView.setText("");
                phoneView.setOnClickListener(null);
            } else {
                SpannableString content = new SpannableString(storePhone);
                // Underlining the number marks it as tappable; a flag of 0 is passed for the span
                // mode.
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                phoneView.setText(content );
                phoneView.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     callAngelBakery(storePhone, context);
                                                 }
                                             }
                );
            }


            // Red flags a store closed today; otherwise the label uses the app's halo colour
            // resource.
            if (!isStoreOpenedToday) {
                openHoursView.setTextColor(Color.RED);

            } else {
                openHoursView.setTextColor(context.getResources().getColor(R.color.angeHaloColor));
            }

            // This overrides the INVISIBLE set earlier: the notice shows only when the shop cannot
            // take orders.
            if (!isShopAvailableForCmd) {
                myAvailabilityLayout.setVisibility(View.VISIBLE);
            } else {
                myAvailabilityLayout.setVisibility(View.INVISIBLE);
            }
            final ImageView imgView = (ImageView) context.findViewById(R.id.deliveryStorePhoto);

            // The cache id joins the store abbreviation, the home-image key and the store id with
            // underscores; for store id 42 it ends in "_42", so each store's photo is stored under
            // its own id.
            String imageId = context.getString(R.string.p_prestashop_store_abbvr)+"_"+context.getString(R.string.p_prestashop_imghome)+"_"+storeId;
            final ThumbnailImageTask thumbnailImageTask = new ThumbnailImageTask(context, 0,imgView,store,context.getString(R.string.prestashop_apikey),imageId,true);
            // The photo is downloaded on the shared thread pool so several image tasks can run in
            // parallel and the UI thread is not blocked; the URL format is filled with the image
            // server, the store abbreviation, the id as a string and the home-image key, in that
            // order.
            thumbnailImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,String.format(context.getString(R.string.prestashop_image_url_format), context.getString(R.string.prestashop_imgserver), context.getString(R.string.p_prestashop_store_abbvr), storeId+"", context.getString(R.string.p_prestashop_imghome)));

            final LinearLayout myActions = (LinearLayout) context.findViewById(R.id.bakeryActions);
            final LinearLayout myDetails = (LinearLayout) context.findViewById(R.id.bakeryDetails);

            // The actions and details panels are kept mutually exclusive: exactly one is VISIBLE
            // and the other GONE.
            if (showActions) {
                myActions.setVisibility(View.VISIBLE);
                myDetails.setVisibility(View.GONE);
            } else {
                myActions.setVisibility(View.GONE);
                myDetails.setVisibility(View.VISIBLE);
            }
            // Tapping the photo swaps the two panels, keeping the same exclusivity as the initial
            // choice.
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current visibility is read at click time, so the toggle stays correct
                    // however many times it is tapped.
                    int visibility = myActions.getVisibility();
                    if (visibility==View.VISIBLE) {
                        myActions.setVisibility(View.GONE);
                        myDetails.setVisibility(View.VISIBLE);
                    }
                    else {
                        myActions.setVisibility(View.VISIBLE);
                        myDetails.setVisibility(View.GONE);
                    }

                }
            });

            ImageButton phoneBakeryButton = (ImageButton) context.findViewById(R.id.bakery_tel_button);
            ImageButton mailBakeryButton  = (ImageButton) context.findViewById(R.id.bakery_mail_button);
            ImageButton goBakeryButton   = (ImageButton) context.findViewById(R.id.bakery_go_button);
            // Like the phone text, the phone button does nothing for a store without a number.
            phoneBakeryButton.setEnabled(!UtilAnge.isEmpty(storePhone));
            // The listener is attached even when there is no number; the disabled state set just
            // above is what keeps taps from reaching it.
            phoneBakeryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callAngelBakery(storePhone, context);
                }
            });
            // The address is captured when the card is filled, so a later change to the store
            // object is not seen by this button.
            mailBakeryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mailAngelBakery(storeMail, context);
                }
            });
            // The destination is the store's geolocation read while the card was filled; the map
            // intent needs it to be non-null.
            goBakeryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itineraryToAngelBakery(storeLocation, sourceLocation, context);
                }
            });
        }

    }

    /**
     * Opens the locate screen without the "selectShopMode" extra that `goLocate` adds, so the two
     * entry points open it in different modes.
     */
    public static void locateForOrderAngeAction(Activity context) {
        Intent myIntent = new Intent(context, LocateActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and leaves the call to the user, so
     * no call permission is required.
     */
    public static void callAngelBakery(String storePhone, Activity context) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + storePhone));
        context.startActivity(callIntent);
    }

    public static void mailAngelBakery(String storeMail, Activity context) {
        Intent myIntent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes an array of recipients; here it holds just the store's address, with
        // the body preset from a string resource.
        myIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { storeMail });
        myIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.send_from_myange));
        // The "message/rfc822" type narrows the chooser to apps that handle e-mail messages.
        myIntent.setType("message/rfc822");
        context.startActivity(Intent.createChooser(myIntent, context.getString(R.string.select_a_mail_client)));
    }

    /**
     * Builds a web maps URL from the coordinates and lets the system choose the app that opens it.
     */
    public static void itineraryToAngelBakery(Location destination, Location source, Activity context) {
        // Coordinates are concatenated with Double.toString, which always uses a dot as the
        // decimal separator, so the query stays valid in any locale; for example,
        // "saddr=48.85,2.35". Without a source there is no saddr and the route starts from the
        // user's position.
        context.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?"+(source != null ? "saddr="+source.getLatitude()+","+source.getLongitude()+"&" : "")+"daddr="+destination.getLatitude()+","+destination.getLongitude())));
    }

    /**
     * This variant passes on the activity the layout was inflated with as the context.
     */
    public static void setCustomActionBarWithOutCart(ActionBar myActionBar, androidx.appcompat.app.ActionBar supportActionBar, View myLayout, boolean homeEnabled, boolean titleEnabled, boolean customizeEnabled, boolean buttonsEnabled , SharedPreferences preferences) {
        // The layout's own context is cast to `Activity` and passed on as the host, so the layout
        // must have been inflated with an activity and not an application context.
        setCustomActionBarWithBack( myActionBar,  supportActionBar,  myLayout,  homeEnabled,  titleEnabled,  customizeEnabled,  buttonsEnabled,  preferences, (Activity) myLayout.getContext(), "");
    }

    /**
     * Same setup as the back variant with an empty back page; `context` is the activity whose
     * window gets the logo overlay and which is used to read the current store.
     */
    public static void setCustomActionBar(ActionBar myActionBar, androidx.appcompat.app.ActionBar supportActionBar, View myLayout, boolean homeEnabled, boolean titleEnabled, boolean customizeEnabled, boolean buttonsEnabled , SharedPreferences preferences, Activity context) {
        setCustomActionBarWithBack( myActionBar,  supportActionBar,  myLayout,  homeEnabled,  titleEnabled,  customizeEnabled,  buttonsEnabled,  preferences, context, "");
    }

    /**
     * Two activities are involved: `myContext`, taken from the layout, starts every navigation
     * intent, while `context` receives the logo overlay and is used to look up the current store.
     * `backToPage` is accepted but not read in the code shown.
     */
    public static void setCustomActionBarWithBack(ActionBar myActionBar, androidx.appcompat.app.ActionBar supportActionBar, View myLayout, boolean homeEnabled, boolean titleEnabled, boolean customizeEnabled, boolean buttonsEnabled , SharedPreferences preferences, final Activity context, String backToPage) {
        // Casting the layout's context fails unless the layout was inflated from an activity.
        final Activity myContext = (Activity) myLayout.getContext();

        String storeName = preferences.getString(myContext.getString(R.string.app_user_shop_name), myContext.getString(R.string.angel_bakery));

        // Hiding home and title and enabling only the custom display option makes the bar show
        // nothing but `myLayout`.
        if (myActionBar != null) {
            myActionBar.setDisplayShowHomeEnabled(false);
            myActionBar.setDisplayShowTitleEnabled(false);
            myActionBar.setCustomView(myLayout);
            myActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            myActionBar.setDisplayShowCustomEnabled(true);
        } else {
            // The same sequence as the platform branch, applied to the support bar, which must
            // then be non-null.
            supportActionBar.setDisplayShowHomeEnabled(false);
            supportActionBar.setDisplayShowTitleEnabled(false);
            supportActionBar.setCustomView(myLayout);
            supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            supportActionBar.setDisplayShowCustomEnabled(true);
        }

        // The location button opens the locate screen in shop-selection mode, the same as
        // `goLocate`.
        ImageButton localisationButton = (ImageButton) myLayout.findViewById(R.id.btn_localisation);
        localisationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(myContext, LocateActivity.class);
                myIntent.putExtra("selectShopMode","true");
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myContext.startActivity(myIntent);
            }
        });

        // The profile button goes through `MainActivity.mainAction` with the "account" action
        // rather than starting an activity directly.
        ImageButton profileButton     = (ImageButton) myLayout.findViewById(R.id.btn_user_profile);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.mainAction(myContext,"account");
            }
        });


        // The built-in logo button is wired but then hidden; the larger overlay logo created below
        // takes over its role and opens the same screen.
        final ImageButton myAction           = (ImageButton) myLayout.findViewById(R.id.btn_ange);
        myAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent myIntent = new Intent(myContext, MainActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myContext.startActivity(myIntent);
            }
        });
        myAction.setVisibility(View.INVISIBLE);

        // The overlay logo is sized from this container's layout height, so the container needs an
        // explicit height in its layout params.
        final LinearLayout  btnAngeContainer           = (LinearLayout) myLayout.findViewById(R.id.btn_ange_container);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The overlay is built in code on the host activity and spans the full width, so the logo
        // can sit centred over the bar.
        final RelativeLayout rl = new RelativeLayout(context);
        rl.setLayoutParams(layoutParams);

        // Add ImageView to RelativeLayout
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The logo is a square 1.2 times the container's height, rounded down; a 50 px container
        // gives a 60 px side, so the logo overflows the bar.
        int logoSide = (int) Math.floor(btnAngeContainer.getLayoutParams().height*1.2);
        imgParams.height = logoSide;
        imgParams.width  = logoSide;
        imgParams.setMargins(0, 0, 0, 0);
        imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        final ImageView iAngeContainer = new ImageView(context);

        iAngeContainer.setImageResource(R.drawable.logo_ange_525x525);
        iAngeContainer.setLayoutParams(imgParams);
        iAngeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(myContext, MainActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myContext.startActivity(myIntent);
            }
        });
        // The same params object is given to the image twice, once via `setLayoutParams` and once
        // here; both carry the centring rule.
        rl.addView(iAngeContainer,imgParams);

        // Adds the view to the window
        context.getWindow().addContentView(rl, layoutParams);

        // The delivery-mode check picks which of the two cart icons is shown, and only one is ever
        // visible.
        RelativeLayout  cartButtonLayout       = (RelativeLayout) myLayout.findViewById(R.id.cartButtonLayout);
        ImageButton showCart           = (ImageButton) myLayout.findViewById(R.id.btn_show_cart);
        ImageButton showCartDelivery           = (ImageButton) myLayout.findViewById(R.id.btn_show_cart_delivery);
        // Delivery mode compares against `WayOfConsumingActivity.WOC_DELIVERY`; any other mode
        // shows the standard cart icon.
        if (Cart.getInstance().getDeliveryMode()==WayOfConsumingActivity.WOC_DELIVERY) {
            showCart.setVisibility(View.GONE);
            showCartDelivery.setVisibility(View.VISIBLE);
        } else {
            showCart.setVisibility(View.VISIBLE);
            showCartDelivery.setVisibility(View.GONE);
        }

        TextView qte   = (TextView) myLayout.findViewById(R.id.quantityInCart);

        // An empty cart hides the badge; otherwise the count is written as a string. Unlike
        // `updateCartButton`, this branch does not set the badge VISIBLE or change its text size.
        if (Cart.getInstance().getProductsCount()==0) {
            qte.setVisibility(View.GONE);
        } else {
            qte.setText(String.valueOf(Cart.getInstance().getProductsCount()));
        }

        // The cart area and the standard cart icon share one rule: with no current store, or a
        // shop that is missing or inactive, open shop selection; with an active shop and a cart
        // not yet ready, go to the ordering flow; otherwise open the cart.
        cartButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // `getCurrentStore` is called again for each check, so the decision reflects the
                // store saved at click time, not at setup.
                if (PrestashopStoresSharedRequest.getCurrentStore(context)!=null && PrestashopStoresSharedRequest.getCurrentStore(context).getShop()!=null && PrestashopStoresSharedRequest.getCurrentStore(context).getShop().isActive()) {
                    if (!Cart.getInstance().isCartReady()) {
                        goOrder(myContext, context);
                    } else {
                        MainActivity.mainAction(myContext, "cart");
                    }
                } else {
                    goLocate(myContext);
                }
            }
        });

        showCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PrestashopStoresSharedRequest.getCurrentStore(context)!=null && PrestashopStoresSharedRequest.getCurrentStore(context).getShop()!=null && PrestashopStoresSharedRequest.getCurrentStore(context).getShop().isActive()) {
                    if (!Cart.getInstance().isCartReady()) {
                        goOrder(myContext, context);
                    } else {
                        MainActivity.mainAction(myContext, "cart");
                    }
                } else {
                    goLocate(myContext);
                }
            }
        });

        // The delivery cart icon always opens the cart, skipping the store and readiness checks.
        showCartDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.mainAction(myContext, "cart");
            }
        });

        // The order button follows the same store check, but a ready cart opens the e-commerce
        // screen instead of the cart.
        ImageButton orderButton = (ImageButton) myLayout.findViewById(R.id.btn_order);
        orderButton.setVisibility(View.VISIBLE);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (PrestashopStoresSharedRequest.getCurrentStore(context)!=null && PrestashopStoresSharedRequest.getCurrentStore(context).getShop()!=null && PrestashopStoresSharedRequest.getCurrentStore(context).getShop().isActive()) {
                    if (!Cart.getInstance().isCartReady()) {
                        goOrder(myContext,context);
                    } else {
                        Intent myIntent = new Intent(myContext, MainEcommerceActivity.class);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myContext.startActivity(myIntent);
                    }
                } else {
                    goLocate(myContext);
                }
            }
        });
    }

    /**
     * Opens the locate screen in shop-selection mode; the string "true" is passed as the extra
     * value, not a boolean.
     */
    public static void goLocate(Activity context) {
        Intent myIntent = new Intent(context, LocateActivity.class);
        myIntent.putExtra("selectShopMode","true");
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
    }

    /**
     * Requires a current store to exist: it is dereferenced without a null check, and every caller
     * in this class checks it first.
     */
    public static void goOrder(Activity myContext,Activity context) {
        // A delivery store goes to the consumption-mode screen and any other store to the
        // take-away screen.
        Intent myIntent = new Intent(myContext,
                PrestashopStoresSharedRequest.getCurrentStore(context).isDelivery()?WayOfConsumingActivity.class:TakeAndLeaveActivity.class);
        // Both target screens receive the same "toPage" extra.
        myIntent.putExtra("toPage", 3);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
    }

    /**
     * Only makes the matching indicator visible and never hides the others; a title other than the
     * four recognised ones changes nothing.
     */
    public static void setActiveTab(View myLayout,String title) {

        if ("order".equals(title)) {
            LinearLayout btnOrderActive           = (LinearLayout) myLayout.findViewById(R.id.btn_order_active);
            btnOrderActive.setVisibility(View.VISIBLE);
        } else if ("cart".equals(title)) {
            LinearLayout btnCartActive           = (LinearLayout) myLayout.findViewById(R.id.btn_cart_active);
            btnCartActive.setVisibility(View.VISIBLE);
        } else if ("bakery".equals(title)) {
            LinearLayout btnLocalisationActive           = (LinearLayout) myLayout.findViewById(R.id.btn_localisation_active);
            btnLocalisationActive.setVisibility(View.VISIBLE);
        } else if ("profile".equals(title)) {
            LinearLayout btnUserProfileActive           = (LinearLayout) myLayout.findViewById(R.id.btn_user_profile_active);
            btnUserProfileActive.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Hides the soft keyboard for whichever view holds focus.
     */
    public static void hideKeyboard(Activity context) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = context.getCurrentFocus();
        // Without a focused view a throwaway view is created so the call below always has a
        // non-null view to read a window token from.
        if (focusedView == null)focusedView = new View(context);
        inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

    /**
     * Refreshes the cart icons, badge and listeners on a bar set up earlier; navigation starts
     * from `host`, while the layout's own activity is used to read the current store.
     */
    public static void updateCartButton(View myLayout, SharedPreferences preferences, Activity host) {
        // A null layout means no bar has been installed yet, so there is nothing to refresh.
        if (myLayout==null) return;

        final Activity context = (Activity) myLayout.getContext();

        RelativeLayout  cartButtonLayout       = (RelativeLayout) myLayout.findViewById(R.id.cartButtonLayout);
        ImageButton showCart           = (ImageButton) myLayout.findViewById(R.id.btn_show_cart);
        ImageButton showCartDelivery           = (ImageButton) myLayout.findViewById(R.id.btn_show_cart_delivery);

        if (Cart.getInstance().getDeliveryMode()==WayOfConsumingActivity.WOC_DELIVERY) {
            showCart.setVisibility(View.GONE);
            showCartDelivery.setVisibility(View.VISIBLE);
        } else {
            showCart.setVisibility(View.VISIBLE);
            showCartDelivery.setVisibility(View.GONE);
        }

        TextView qte   = (TextView) myLayout.findViewById(R.id.quantityInCart);

        // The badge also hides when the store cannot take orders, so a non-empty cart tied to an
        // inactive or missing shop shows no count.
        if (Cart.getInstance().getProductsCount()==0 || PrestashopStoresSharedRequest.getCurrentStore(context)==null || PrestashopStoresSharedRequest.getCurrentStore(context).getShop()==null || !PrestashopStoresSharedRequest.getCurrentStore(context).getShop().isActive()) {
            qte.setVisibility(View.GONE);
        } else {
            qte.setVisibility(View.VISIBLE);
            qte.setText(String.valueOf(Cart.getInstance().getProductsCount()));
            // Counts of two digits or more use a smaller font to fit the badge; for example, 12
            // items use 9sp and 7 items use 11sp.
            if (Cart.getInstance().getProductsCount()>9) {
                qte.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            } else {
                qte.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            }
        }

        // Listeners are replaced on every refresh, so they capture the current `host` rather than
        // the one from an earlier call.
        cartButtonLayout.setOnClickListener(null);
        cartButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same three-way decision as in the bar setup, with `host` starting the
                // resulting screen.
                if (PrestashopStoresSharedRequest.getCurrentStore(context)!=null && PrestashopStoresSharedRequest.getCurrentStore(context).getShop()!=null && PrestashopStoresSharedRequest.getCurrentStore(context).getShop().isActive()) {
                    if (!Cart.getInstance().isCartReady()) {
                        goOrder(host,context);
                    } else {
                        MainActivity.mainAction(host, "cart");
                    }
                } else {
                    goLocate(host);
                }
            }
        });
        showCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PrestashopStoresSharedRequest.getCurrentStore(context)!=null && PrestashopStoresSharedRequest.getCurrentStore(context).getShop()!=null && PrestashopStoresSharedRequest.getCurrentStore(context).getShop().isActive()) {
                    if (!Cart.getInstance().isCartReady()) {
                        goOrder(host,context);
                    } else {
                        MainActivity.mainAction(host, "cart");
                    }
                } else {
                    goLocate(host);
                }
            }
        });

    }

    //////////////////////////////////////////
    // Menu section
    //////////////////////////////////////////

    private static void toggleDrawer(final DrawerLayout dl,final View mDrawerList) {
        // The drawer's open state lives in its tag, which must already hold a Boolean; a null or
        // non-Boolean tag makes this unboxing cast fail.
        boolean open = (Boolean) dl.getTag();
        if (!open) {
            dl.openDrawer(mDrawerList);
        } else {
            dl.closeDrawer(mDrawerList);
        }
        // The tag is flipped after the call instead of being read from the drawer, so it stays in
        // step only when every toggle goes through this method.
        dl.setTag(!open);
    }

    /**
     * Removes the six login-related keys (login, password, loyalty card, key, address id, user
     * id); other preferences, such as the shop name and shop id, are kept.
     */
    public static void clearProfile(Activity context,  SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(context.getString(R.string.app_user_login));
        editor.remove(context.getString(R.string.app_user_password));
        editor.remove(context.getString(R.string.app_user_loyalty_card));

        editor.remove(context.getString(R.string.app_user_key));
        editor.remove(context.getString(R.string.app_user_address_id));
        editor.remove(context.getString(R.string.app_user_id));

        // `commit` writes synchronously, so the keys are gone before the caller moves on to the
        // splash screen.
        editor.commit();
    }

    /**
     * Wires the drawer's menu entries: each closes the drawer through `toggleDrawer`, then starts
     * its screen.
     */
    private static void setMenu(final Activity context, final DrawerLayout dl,final View mDrawerList, final SharedPreferences prefs) {
        // The shadow is placed on the end edge, the side this drawer is expected to open from.
        dl.setDrawerShadow(R.drawable.drawer_shadow, Gravity.END);
        // Both drawer callbacks invalidate the options menu so the activity rebuilds it for the
        // new drawer state.
        final ActionBarDrawerToggle myToggle = new ActionBarDrawerToggle(context, dl, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                context.invalidateOptionsMenu();
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                context.invalidateOptionsMenu();
            }
        };
        // The toggle is registered as the drawer's only listener.
        dl.setDrawerListener(myToggle);

        LinearLayout findAnAngeItem = (LinearLayout) mDrawerList.findViewById(R.id.findAnAngeItem);
        findAnAngeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer(dl,mDrawerList);
                Intent myIntent = new Intent(context, LocateActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(myIntent);
            }
        });

        LinearLayout orderHistoryItem = (LinearLayout) mDrawerList.findViewById(R.id.orderHistoryItem);
        orderHistoryItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer(dl,mDrawerList);
                Intent myIntent = new Intent(context, OrdersListActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(myIntent);

            }
        });

        LinearLayout userProfileItem = (LinearLayout) mDrawerList.findViewById(R.id.userProfileItem);
        userProfileItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer(dl,mDrawerList);
                Intent myIntent = new Intent(context, ProfileActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(myIntent);
            }
        });

        // The loyalty entry appears only for a stored card id above 0; a missing key defaults to 0
        // and hides it.
        long loyaltyCardId = prefs.getLong(context.getString(R.string.app_user_loyalty_card), 0);

        LinearLayout loyaltyItem = (LinearLayout) mDrawerList.findViewById(R.id.userLoyaltyCard);
        // The listener is attached only when the entry is shown, so a hidden entry has none.
        if (loyaltyCardId > 0) {
            loyaltyItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDrawer(dl, mDrawerList);
                    Intent myIntent = new Intent(context, LoyaltyActivity.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(myIntent);
                }
            });
            loyaltyItem.setVisibility(View.VISIBLE);
        } else {
            loyaltyItem.setVisibility(View.GONE);
        }

        // Logging out closes the drawer, clears the stored profile, then returns to the splash
        // screen.
        LinearLayout logoutItem = (LinearLayout) mDrawerList.findViewById(R.id.logoutItem);
        logoutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer(dl,mDrawerList);
                // The profile is cleared before the splash screen starts, so that screen no longer
                // finds the removed login keys.
                clearProfile(context,  prefs);

                Intent myIntent = new Intent(context, SplashScreenActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(myIntent);
            }
        });

    }
}
