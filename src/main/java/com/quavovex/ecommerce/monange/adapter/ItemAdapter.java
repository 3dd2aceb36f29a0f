/*
 * Binds an array of Item objects, each either a Product or a CartRule (menu), to the rows of a
 * list owned by a ProductsActivity. getView inflates or reuses a row, caching its widgets in a
 * ProductView kept as the row's tag. It then calls renderCommon to reset shared widgets and fill
 * name, loyalty points, description and price, followed by renderMenu or renderProduct for the
 * type-specific widgets and click handlers. Product clicks check availability against the selected
 * delivery date, then either offer a new date through processDeliveryActivity or hand the product
 * to the activity, guarded by the activity's saveSelectionTaskRunning flag. Missing thumbnails are
 * fetched with ThumbnailTask on the thread-pool executor.
 */
package com.quavovex.ecommerce.monange.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.activity.ProductDetailsActivity;
import com.quavovex.ecommerce.monange.activity.ProductsActivity;
import com.quavovex.ecommerce.monange.activity.TakeAndLeaveActivity;
import com.quavovex.ecommerce.monange.activity.WayOfConsumingActivity;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.CartRule;
import com.quavovex.ecommerce.monange.bean.Item;
import com.quavovex.ecommerce.monange.bean.Product;
import com.quavovex.ecommerce.monange.bean.Promo;
import com.quavovex.ecommerce.monange.fonts.OmnesBoldTextView;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;
import com.quavovex.ecommerce.monange.service.common.ThumbnailTask;
import com.quavovex.ecommerce.monange.view.ObjectView;
import com.quavovex.ecommerce.monange.view.ProductView;
import com.quavovex.ecommerce.util.UtilAnge;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class ItemAdapter extends BaseAdapter {
	
	private static String TAG = "ItemAdapter";
	
	public static final long MENU_PETIT_DEJ = 17;
	public static final long MENU_ECO_SAND = 17;
	public static final long MENU_CLASSIC_SAND = 91;
	public static final long MENU_PREMIUM_SAND = 92;
	public static final long MENU_CLASSIC_SALAD = 400;
	public static final long MENU_PREMIUM_SALAD = 401;
	public static final long MENU_ECO_SALAD = 533;
    public static final long MENU_CLASSIC_SALAD_2 = 534;
    public static final long MENU_PREMIUM_SAND_2 = 410;


    private ProductsActivity context;
	private Item[] items;
	private LayoutInflater inflater;
	private int selectedBackgroundColor;
	private Calendar selectedDeliveryDate;
	private static boolean isToday = true;
	private Date now;
	
	private String backgroundColor;
	private String textColor;

	/**
	 * Keeps references to the owning activity and the item array. selectedDeliveryDate must be
	 * non-null, because renderProduct reads its time in milliseconds for every product row.
	 */
	public ItemAdapter(ProductsActivity context, Item[] items, int selectedBackgroundColor, Calendar selectedDeliveryDate, String backgroundColor, String textColor) {
		this.items = items;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.selectedBackgroundColor = selectedBackgroundColor;
		ContextCompat.getColor(this.context, R.color.angeItemBackgroundColor);
		this.selectedDeliveryDate = selectedDeliveryDate;
		this.now = new Date();
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
	}

	@Override
	public int getCount() {
		// A null item array yields an empty list rather than an exception.
		return this.items == null ? 0:this.items.length;
	}

	@Override
	public Object getItem(int position) {

		// Returns the boxed position rather than the Item stored at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

    /**
     * Rows are recycled, so this first hides every widget that another item's rendering may have
     * left visible: availability, cart quantity badge, cart button, loyalty points, instruction
     * and the promo action panel. Any exception is logged and swallowed, so a failing item leaves
     * a partly filled row instead of breaking the whole list.
     */
    public void renderCommon(final ProductView productView, Item item, int position) {

        try {
            productView.availabilityLayout.setVisibility(View.GONE);
            productView.productQuantityInCart.setVisibility(View.GONE);
            productView.productCartButtonLayout.setVisibility(View.GONE);


            productView.position = position;
            productView.name.setText(item.getName());
            productView.loyaltyPoint.setVisibility(View.GONE);
            // Loyalty points are shown only when strictly positive; zero or negative values keep
            // the label hidden.
            if(item.getLoyaltyPoint() > 0) {
                productView.loyaltyPoint.setVisibility(View.VISIBLE);
                productView.loyaltyPoint.setText("" + item.getLoyaltyPoint());
            }

            // Collapses the promo action panel through shared layout params; renderProduct reopens
            // it only on an explicit cart button click.
            productView.cartActionLayout.setLayoutParams(ObjectView.rParamsInvisible);
            productView.instruction.setVisibility(View.GONE);

            // In menu mode the description and cart button stay hidden; otherwise a non-empty
            // description is rendered as HTML.
            if (context.isMenu()) {
                productView.description.setVisibility(View.GONE);
                productView.productCartButtonLayout.setVisibility(View.GONE);
            } else {
                if (UtilAnge.isNotEmpty(items[position].getDescription())) {
                    productView.description.setVisibility(View.VISIBLE);
                    productView.description.setText(Html.fromHtml(items[position].getDescription()));
                } else {
                    productView.description.setVisibility(View.GONE);
                }
            }


            // In menu mode no price is set here; renderProduct later decides the price text for
            // products in either mode.
            if (!context.isMenu()) {
                productView.price.setText(items[position].getSpannedPrice());
            }


            // Menu rows keep the product layout INVISIBLE, which still reserves its space, and
            // display the menu layout with its own split price.
            if (items[position] instanceof CartRule) {
                productView.layout.setVisibility(View.INVISIBLE);
                productView.menuLayout.setVisibility(View.VISIBLE);
                productView.menuLayout.setLayoutParams(ObjectView.rParamsVisible);

                // Split the price into its integer part and its decimal part
                String aPrice = items[position].getFormattedPrice().replaceAll("\\s","");
                // Whitespace is stripped first, so a price such as "12,50 €" becomes "12,50€" and
                // splits into "12" and "50€". The first field then shows "12" and the second
                // ",50". Without a comma, the whole price minus the euro sign goes in the first
                // field and the second is cleared. Only the first two pieces are used.
                String[] prices = aPrice.split(",");

                if (prices.length > 1) {
                    productView.menuPriceFirst.setText(Html.fromHtml(prices[0]));
                    productView.menuPrice.setText(Html.fromHtml("," + prices[1].replace("€", "")));
                } else {
                    productView.menuPriceFirst.setText(Html.fromHtml(aPrice.replace("€", "")));
                    productView.menuPrice.setText(Html.fromHtml(""));
                }
            } else if (items[position] instanceof Product) {
                // Product rows show the product layout and collapse the menu layout with
                // rParamsCollapsed.
                productView.layout.setVisibility(View.VISIBLE);
                productView.menuLayout.setVisibility(View.GONE);

                productView.menuLayout.setLayoutParams(ObjectView.rParamsCollapsed);
            }
        }
        catch (Exception e) {
            // Logs the position and the total count so the failing row can be located.
            Log.e(TAG, "Exception while rendering item #" + position + "/" + this.getCount() + " " + e.getLocalizedMessage());
        }



    }

    /**
     * Adds product-specific state on top of renderCommon: availability notices, the promo panel,
     * price or supplement, theme colours, cart badge, thumbnail and click handlers.
     */
    public void renderProduct(final ProductView productView, final Product p) {

        // The delivery date is read once, when the row is bound, and every click on this row
        // compares against that captured value.
        final long lDeliveryDate = this.selectedDeliveryDate.getTimeInMillis();

        // Reopens the cart button that renderCommon hid.
        productView.productCartButtonLayout.setVisibility(View.VISIBLE);

        // One listener is shared by the promo blocks, the cart button, the right background and,
        // in menu mode, the whole row. Each view carries its quantity in the cart_quantity tag and
        // may carry a cart_do_add flag.
        final View.OnClickListener addClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View aView) {

                // When the product is not yet available on the chosen date, the click opens a
                // dialog instead of adding. Its positive button proposes the product's
                // availability date as the new delivery date.
                if (!p.isDateAvailable(lDeliveryDate)) {
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.product_soon_available))
                            .setMessage(context.getString(R.string.product_unavailable_change_cart_date, UtilAnge.sdfNumber.format(p.getAvailableDate())))
                            .setNegativeButton("Fermer", null)
                            .setPositiveButton("Modifier", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Builds a date-time at 11:00 on the availability date. If
                                    // parsing fails, the proposal stays 0 and
                                    // processDeliveryActivity then omits it, so the user picks a
                                    // date freely.
                                    String aDate = UtilAnge.sdfMysql.format(p.getAvailableDate().getTime()) + " 11:00";
                                    Date formatedDate = null;

                                    try {
                                        formatedDate = UtilAnge.sdtfJson.parse(aDate);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    long proposedDeliveryDate = 0;
                                    if (formatedDate != null) proposedDeliveryDate = formatedDate.getTime();
                                    processDeliveryActivity(proposedDeliveryDate);
                                }
                            }).show();
                } else if (p.isQuantityAvailable(lDeliveryDate) && p.isDateAvailable(lDeliveryDate)) {

                    // An untagged view adds a quantity of 0; every view wired in this method is
                    // tagged, with 1 or a promo quantity.
                    int productQt = 0;

                    if (aView.getTag(R.string.cart_quantity) != null) {
                        productQt = (Integer) aView.getTag(R.string.cart_quantity);
                    }

                    // The promo blocks carry no cart_do_add tag, so doAdd defaults to true for
                    // them and they add directly.
                    boolean doAdd = true;

                    if (aView.getTag(R.string.cart_do_add) != null) {
                        doAdd = (boolean) aView.getTag(R.string.cart_do_add);
                    }

                    // For a non-menu product with promos, the cart button and right background are
                    // tagged with doAdd false. Their first click only opens the promo panel with
                    // the product name and returns; choosing a block then adds the chosen
                    // quantity.
                    if (context.isMenu() || UtilAnge.isEmpty(p.getPromos()) || doAdd) {
                        productView.cartActionLayout.setLayoutParams(ObjectView.rParamsInvisible);
                    } else {
                        productView.productNameAlt.setText(p.getName());
                        productView.cartActionLayout.setLayoutParams(ObjectView.rParamsVisible);
                        return;
                    }

                    // The flag is stored on the activity and shared by all rows, so a second tap
                    // anywhere is ignored while a selection is being processed.
                    if (context.saveSelectionTaskRunning) {
                        return;
                    }

                    context.saveSelectionTaskRunning = true;


                    // Highlights the row with the selected background and recolours its layer with
                    // id background. The cast assumes both drawables are layer lists containing a
                    // gradient shape with that id.
                    if (context.isMenu()) {
                        productView.layout.setBackgroundResource(R.drawable.ic_background_categ_sel);
                    } else {
                        productView.layout.setBackgroundResource(R.drawable.ic_background_product_sel);
                    }

                    LayerDrawable background = (LayerDrawable) productView.layout.getBackground();
                    GradientDrawable altBack = (GradientDrawable) background.findDrawableByLayerId(R.id.background);
                    altBack.setColor(selectedBackgroundColor);


                    // Picks one of three outcomes. If this is not the last product, it is added to
                    // the current product rule and the flag is cleared at once. If it is not the
                    // last step, the activity moves to the next step. Otherwise the product goes
                    // to the cart. On the last two paths this adapter leaves the flag set.
                    if (!context.isLastProduct(productQt)) {
                        context.saveSelectionTaskRunning = true;
                        context.addProductInProductRule(p, productQt);

                        // The handler is created on the click thread and restores the normal cart
                        // background 500 ms later, so the highlight is briefly visible.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                productView.layout.setBackgroundResource(R.drawable.ic_background_cart_product);

                            }
                        }, 500);

                        context.saveSelectionTaskRunning = false;
                    } else if (!context.isLastStep()) {
                        context.saveSelectionTaskRunning = true;
                        context.nextStep(p, productQt);
                    } else {
                        context.saveSelectionTaskRunning = true;
                        context.addProductToCart(p, productQt, false, productView.layout);
                    }
                }
            }
        };

        // These notices run after renderCommon. An unavailable date replaces the description with
        // a red message giving the availability date. Missing stock shows the availability banner
        // and removes any click handler on its text.
        if (!p.isDateAvailable(lDeliveryDate)) {
            SpannableString spannableString = new SpannableString(context.getString(R.string.product_unavailable_until, UtilAnge.sdfNumber.format(p.getAvailableDate())));
            spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, spannableString.length(), 0);
            productView.description.setText(spannableString);
            productView.description.setVisibility(View.VISIBLE);
        } else if (!p.isQuantityAvailable(lDeliveryDate)) {
            productView.availabilityLayout.setVisibility(View.VISIBLE);
            productView.availabilityText.setText(R.string.product_unavailable);
            productView.availabilityText.setOnClickListener(null);
        }

        // Fills the promo panel only outside menu mode. Block 1 is a single unit at the normal
        // price. Block 2 is the first promo, with a struck price equal to the unit TTC price times
        // the promo quantity; for example, 2.00 times 3 gives 6.00, shown beside the promo price.
        if (!context.isMenu() && UtilAnge.isNotEmpty(p.getPromos())) {

            productView.productActionDesc1.setText(Html.fromHtml("<font color=\"#ffffff\">x1</font>"));
            productView.productActionPrice1.setText(p.getSpannedPrice());

            productView.productActionDesc1.setTag(R.string.cart_quantity, 1);
            productView.promoBlock1.setTag(R.string.cart_quantity, 1);
            productView.promoBlock1.setOnClickListener(addClickListener);

            Promo promo = p.getPromos().get(0);
            // The promo short name is HTML; one specific font colour in it is replaced with white
            // before rendering.
            productView.productActionDesc2.setText(Html.fromHtml(promo.getShortName().replace("color=\"#d0121a\"", "color=\"#ffffff\"")));
            productView.productActionPrice2.setText(promo.getSpannedPrice());
            productView.productActionBadPrice2.setText(UtilAnge.getSpannedBadPrice(p.getPriceTTC() * promo.getQuantity()));
            productView.promoBlock2.setTag(R.string.cart_quantity, promo.getQuantity());
            productView.promoBlock2.setOnClickListener(addClickListener);

            // A third block is shown only when a second promo exists; otherwise all its widgets
            // are hidden.
            if (p.getPromos().size() > 1) {
                productView.promoBlock3.setVisibility(View.VISIBLE);
                Promo promo2 = p.getPromos().get(1);
                productView.productActionDesc3.setVisibility(View.VISIBLE);
                productView.productActionPrice3.setVisibility(View.VISIBLE);
                productView.productActionBadPrice3.setVisibility(View.VISIBLE);
                productView.productActionDesc3.setText(Html.fromHtml(promo2.getShortName().replace("color=\"#d0121a\"", "color=\"#ffffff\"")));
                productView.productActionPrice3.setText(promo2.getSpannedPrice());
                productView.productActionBadPrice3.setText(UtilAnge.getSpannedBadPrice(p.getPriceTTC() * promo2.getQuantity()));
                productView.promoBlock3.setTag(R.string.cart_quantity, promo2.getQuantity());
                productView.promoBlock3.setOnClickListener(addClickListener);
            } else {
                productView.promoBlock3.setVisibility(View.GONE);
                productView.productActionDesc3.setVisibility(View.GONE);
                productView.productActionPrice3.setVisibility(View.GONE);
                productView.productActionBadPrice3.setVisibility(View.GONE);
            }
        }


        // The hot-product instruction is reset by renderCommon and shown again here only for hot
        // products.
        if(p.isHotProduct()) {
            productView.instruction.setVisibility(View.VISIBLE);
        }




        // The price starts hidden. In menu mode a product without a supplement shows no price and
        // hides the right panel. A positive supplement shows "+" followed by the formatted
        // supplement, and any other non-menu product shows its full price.
        productView.price.setVisibility(View.GONE);
        if (context.isMenu() && !(p.getPriceSupplement() > 0)) {
            productView.productRightBgLayout.setVisibility(View.INVISIBLE);
        } else {
            productView.layout.setBackgroundResource(R.drawable.ic_background_product);
            productView.name.setTextColor(ContextCompat.getColor(context, R.color.angeBlackColor));
            productView.price.setTextColor(ContextCompat.getColor(context, R.color.angeBlackColor));
            if (p.getPriceSupplement() > 0) {
                productView.price.setVisibility(View.VISIBLE);
                productView.price.setText(TextUtils.concat("+", UtilAnge.getSpannedPrice(p.getPriceSupplement())));
                productView.productRightBgLayout.setVisibility(View.VISIBLE);
            } else {
                productView.price.setVisibility(View.VISIBLE);
                productView.price.setText(p.getSpannedPrice());
            }
        }


        // Uses the theme colours passed to the constructor only when both are non-empty;
        // Color.parseColor throws IllegalArgumentException on a malformed colour string. Both
        // branches run after the price block, so they override its layout background and price
        // text colour.
        if (!TextUtils.isEmpty(this.backgroundColor) && !TextUtils.isEmpty(this.textColor)) {
            GradientDrawable altBack = (GradientDrawable) ((LayerDrawable) context.getDrawable(R.drawable.ic_background_product_right)).getDrawable(0);
            altBack.setColor(Color.parseColor(this.backgroundColor));
            productView.productRightBgLayout.setBackground(altBack);
            productView.price.setTextColor(Color.parseColor(this.textColor));
            productView.layout.setBackgroundResource(R.drawable.ic_background_product_trans);
        } else {
            GradientDrawable altBack = (GradientDrawable) ((LayerDrawable) context.getDrawable(R.drawable.ic_background_product_right)).getDrawable(0);
            altBack.setColor(ContextCompat.getColor(context, R.color.angeHaloColor));
            productView.productRightBgLayout.setBackground(altBack);
            productView.price.setTextColor(ContextCompat.getColor(context, R.color.angeBlackColor));
            productView.layout.setBackgroundResource(R.drawable.ic_background_product_trans);
        }



        // The quantity badge appears only when a cart instance exists and already holds at least
        // one of this product.
        if (Cart.getInstance() != null && Cart.getInstance().getProductQuantity(p) > 0) {
            productView.productQuantityInCart.setVisibility(View.VISIBLE);
            productView.productQuantityInCart.setText(String.valueOf(Cart.getInstance().getProductQuantity(p)));
        }

        // Without a cached thumbnail, a tag is built from the image type, product id and main
        // image id. The download URL is formatted from the image server, the same ids and the
        // image type, and the task receives the row position and view.
        if (p.getThumbnail() == null) {
            String tag = "product_" + context.getString(R.string.p_prestashop_imghome) + "_" + p.getId() + "_" + p.getMainImageId();

            ThumbnailTask task = new ThumbnailTask(context, productView.position, productView, p, context.getString(R.string.prestashop_apikey), tag, true);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.format(context.getString(R.string.prestashop_product_image_url_format), context.getString(R.string.prestashop_imgserver), p.getId() + "", p.getMainImageId() + "", context.getString(R.string.p_prestashop_imghome)));
        } else {
            productView.setImageBitmap(p.getThumbnail());
        }


        if(p.isHotProduct()) {
            productView.instruction.setVisibility(View.VISIBLE);
        }

        // In menu mode the whole row adds one unit. Otherwise the cart button and right background
        // add one unit, or open the promo panel when promos exist. The description areas open
        // ProductDetailsActivity for a result, with the product as an extra.
        if(context.isMenu()) {
            productView.layout.setTag(R.string.cart_quantity, 1);
            productView.layout.setTag(R.string.cart_do_add, p.getPromos().size() == 0);
            productView.layout.setOnClickListener(addClickListener);
        } else {
            productView.productCartButtonLayout.setTag(R.string.cart_quantity, 1);
            productView.productCartButtonLayout.setTag(R.string.cart_do_add, p.getPromos().size() == 0);
            productView.productCartButtonLayout.setOnClickListener(addClickListener);

            productView.productRightBgLayout.setTag(R.string.cart_quantity, 1);
            productView.productRightBgLayout.setTag(R.string.cart_do_add, p.getPromos().size() == 0);
            productView.productRightBgLayout.setOnClickListener(addClickListener);

            productView.productDescContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    Intent anIntent = new Intent(context, ProductDetailsActivity.class);
                    anIntent.putExtra("product", p);
                    anIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivityForResult(anIntent, ProductsActivity.PRODUCT_DETAIL_ACTIVITY_CODE);
                }
            });

            productView.productDescDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    Intent anIntent = new Intent(context, ProductDetailsActivity.class);
                    anIntent.putExtra("product", p);
                    anIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivityForResult(anIntent, ProductsActivity.PRODUCT_DETAIL_ACTIVITY_CODE);
                }
            });
        }

        // Tapping the open promo panel collapses it without adding anything.
        productView.cartActionLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View aView) {

                productView.cartActionLayout.setLayoutParams(ObjectView.rParamsInvisible);
            }
        });
    }

    /**
     * Opens the date-selection screen. Delivery stores use WayOfConsumingActivity and the others
     * use TakeAndLeaveActivity, both started at page 1 with store change allowed.
     */
    public void processDeliveryActivity(long proposedDeliveryDate) {
        // Check if current bakery is a delivery bakery
        Intent intent;
        if (PrestashopStoresSharedRequest.getCurrentStore(context).isDelivery()) {
            intent = new Intent(context, WayOfConsumingActivity.class);
        } else {
            intent = new Intent(context, TakeAndLeaveActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.putExtra("allowChangeBakery", true);
        intent.putExtra("toPage", 1);
        // Only a positive date is sent, so the 0 left by a failed parse means no proposal.
        if (proposedDeliveryDate > 0) {
            intent.putExtra("proposedDeliveryDate", proposedDeliveryDate);
        }

        context.startActivity(intent);
    }

    /**
     * Fills a menu row: text colours come from the cart rule, a missing thumbnail is fetched like
     * a product image but with the cart-rule image type, and a click either adds directly or lists
     * the rule's products.
     */
    public void renderMenu(final ProductView productView, final CartRule cartRule) {

        LayerDrawable background = (LayerDrawable) productView.productRightBgLayout.getBackground();
        productView.name.setTextColor(cartRule.getTextColor());
        productView.price.setTextColor(cartRule.getTextColor());
        productView.price.setVisibility(View.VISIBLE);

        if (cartRule.getThumbnail() == null) {
            String tag = "cartrules_" + context.getString(R.string.p_prestashop_cartruledefault) + "_" + cartRule.getId();
            ThumbnailTask task = new ThumbnailTask(context, productView.position, productView, cartRule, context.getString(R.string.prestashop_apikey), tag, true);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.format(context.getString(R.string.prestashop_image_url_format), context.getString(R.string.prestashop_imgserver), context.getString(R.string.p_prestashop_cart_rules_abbvr), cartRule.getId() + "", context.getString(R.string.p_prestashop_cartruledefault)));
        } else {
            productView.setImageBitmap(cartRule.getThumbnail());
        }

        productView.menuLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View aView) {

                // A rule with a single group holding a single product skips the listing and adds
                // that product with the group's quantity, provided its id is positive. Any other
                // shape opens the product list starting at index 0.
                if (cartRule.getProductRuleGroups().size() == 1 && cartRule.getProductRuleGroups().get(0).getProductCount() == 1) {
                    long alonePid = cartRule.getProductRuleGroups().get(0).getAloneProductId();
                    if (alonePid > 0) {
                        context.addProductToCart(new Product(alonePid), cartRule.getProductRuleGroups().get(0).getQuantity(), true, aView);
                    }
                } else {
                    context.listCartRuleProducts(cartRule, 0);
                }

            }
        });
    }

    /**
     * Inflates a new row when none is recycled and caches every widget lookup in a ProductView
     * stored as the view's tag. Inflating with a null root means the layout's root layout params
     * are not applied at this point.
     */
    @Override
    public View getView(final int position, View aView, ViewGroup parent) {

        // Get current productView
        ProductView productView;
        if (aView == null) {
            aView = inflater.inflate(R.layout.view_product, null);
            productView = new ProductView();

            productView.thumbnail = (ImageView) aView.findViewById(R.id.productPhoto);
            productView.name = (TextView) aView.findViewById(R.id.productName);
            productView.description = (TextView) aView.findViewById(R.id.productDescription);
            productView.loyaltyPoint = (TextView) aView.findViewById(R.id.productLoyaltyPoint);
            productView.instruction = (TextView) aView.findViewById(R.id.productIndication);
            productView.price = (TextView) aView.findViewById(R.id.productPrice);
            productView.layout = (ViewGroup) aView.findViewById(R.id.productDetail);
            productView.availabilityLayout = (ViewGroup) aView.findViewById(R.id.availabilityLayout);
            productView.availabilityText = (TextView) aView.findViewById(R.id.notAvailable);
            productView.productQuantityInCart = (TextView) aView.findViewById(R.id.productQuantityInCart);
            productView.productCartButtonLayout = (ViewGroup) aView.findViewById(R.id.productCartButtonLayout);
            productView.cartActionLayout = (ViewGroup) aView.findViewById(R.id.product_cart_action);
            productView.productNameAlt = (OmnesBoldTextView) aView.findViewById(R.id.productNameAlt);
            productView.productActionDesc1 = (TextView) aView.findViewById(R.id.product_action_desc_1);
            productView.productActionDesc2 = (TextView) aView.findViewById(R.id.product_action_desc_2);
            productView.productActionDesc3 = (TextView) aView.findViewById(R.id.product_action_desc_3);
            productView.productActionPrice1 = (TextView) aView.findViewById(R.id.product_action_price_1);
            productView.productActionPrice2 = (TextView) aView.findViewById(R.id.product_action_price_2);
            productView.productActionPrice3 = (TextView) aView.findViewById(R.id.product_action_price_3);
            productView.productActionBadPrice1 = (TextView) aView.findViewById(R.id.product_action_normalprice_1);
            productView.productActionBadPrice2 = (TextView) aView.findViewById(R.id.product_action_normalprice_2);
            productView.productActionBadPrice3 = (TextView) aView.findViewById(R.id.product_action_normalprice_3);
            productView.productRightBgLayout = (ViewGroup) aView.findViewById(R.id.product_background_right);
            productView.productDescContent = (ViewGroup) aView.findViewById(R.id.productDescContent);
            productView.productDescDetail = (ViewGroup) aView.findViewById(R.id.productDescDetail);
            productView.promoBlock1 = (ViewGroup) aView.findViewById(R.id.promoBlock1);
            productView.promoBlock2 = (ViewGroup) aView.findViewById(R.id.promoBlock2);
            productView.promoBlock3 = (ViewGroup) aView.findViewById(R.id.promoBlock3);
            productView.productBack = (ViewGroup) aView.findViewById(R.id.productBack);

            productView.menuLayout = (ViewGroup) aView.findViewById(R.id.menuDetail);
            productView.menuImage = (ImageView) aView.findViewById(R.id.menuImage);
            productView.menuPrice = (TextView) aView.findViewById(R.id.menuPrice);
            productView.menuPriceFirst = (TextView) aView.findViewById(R.id.menuPriceFirst);

            aView.setTag(productView);
        } else {
            // A recycled row gets the default photo decoded again, so the previous item's image is
            // not shown while the new thumbnail loads.
            productView = (ProductView) aView.getTag();
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_default_product_photo_c8d32d);
            productView.thumbnail.setImageBitmap(bitmap);
        }

        // Common rendering always comes first, because the type-specific renderers rely on its
        // resets. An item that is neither a CartRule nor a Product receives only the common part.
        this.renderCommon(productView, this.items[position], position);
        if (items[position] instanceof CartRule) {
            productView.isMenu = true;
            this.renderMenu(productView, (CartRule) this.items[position]);

        } else if (items[position] instanceof Product) {
            productView.isMenu = false;
            this.renderProduct(productView, (Product) this.items[position]);
        }

        return aView;
    }
}
