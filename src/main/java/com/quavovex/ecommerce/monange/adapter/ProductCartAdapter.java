/*
 * Renders the shared Cart's menus and product rows on the cart screen, flags rows that cannot be
 * served for the chosen delivery, and wires buttons that change the cart. The row list is copied
 * from Cart.getInstance() when the adapter is built. Each button changes the cart and then asks
 * the CartActivity to renderCart and setCartModified; when no products remain, it clears the cart
 * and calls onBackPressed instead. Binding a flagged row sets the activity's allProductIsOK to
 * false, and only the nested update task sets it back to true. Menu thumbnails not yet loaded are
 * fetched by a ThumbnailTask.
 */
package com.quavovex.ecommerce.monange.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.activity.CartActivity;
import com.quavovex.ecommerce.monange.activity.WayOfConsumingActivity;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.CartRow;
import com.quavovex.ecommerce.monange.bean.Menu;
import com.quavovex.ecommerce.monange.bean.PrestashopEntity;
import com.quavovex.ecommerce.monange.fonts.OmnesBoldButton;
import com.quavovex.ecommerce.monange.fonts.OmnesBoldTextView;
import com.quavovex.ecommerce.monange.service.common.ThumbnailTask;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopCreateOrUpdate;
import com.quavovex.ecommerce.monange.view.ProductCartView;
import com.quavovex.ecommerce.util.UtilAnge;

import java.util.HashMap;
import java.util.List;

public class ProductCartAdapter extends BaseAdapter {

	PrestashopEntity[] result;
	CartActivity context;
	/**
	 * Static, so each new adapter's constructor replaces it and all instances share it.
	 */
	private static LayoutInflater inflater=null;
	private int DEFAULT_BACKGROUND_COLOR;
	/**
	 * Computed once from the delivery date in the constructor; the stock checks below apply only
	 * when delivery is today.
	 */
	private boolean isToday;
	private long lDeliveryDate;

	public ProductCartAdapter(CartActivity context, long lDeliveryDate) {
		List<PrestashopEntity> tempList = Cart.getInstance().getCartMenuAndRows();
		result = tempList.toArray(new PrestashopEntity[tempList.size()]);
		this.context = context;
		this.lDeliveryDate = lDeliveryDate;
		inflater = (LayoutInflater)context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DEFAULT_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.angeHaloColor);
		isToday = DateUtils.isToday(lDeliveryDate);
	}

	/**
	 * Shows at most one warning, tested in this order: not yet available on the cart's delivery
	 * date, out of stock for a same-day delivery, then not deliverable in delivery mode. Otherwise
	 * the warning area is hidden. Example: a delivery time of 1000 and an available time of 2000
	 * gives the not-yet-available message with the formatted available date, even if stock is also
	 * zero.
	 */
	private void renderProductRow(View convertView, ProductCartView holder, CartRow cartRow, int pos) {
		//check product availability
		if (cartRow.getAvailableDate() != null && Cart.getInstance() != null 
				&& (Cart.getInstance().getDeliveryDate() != null) 
				&& Cart.getInstance().getDeliveryDate().getTime()<cartRow.getAvailableDate().getTime()) {
			holder.availabilityLayout.setVisibility(View.VISIBLE);
			holder.notAvailable.setText(context.getString(R.string.product_not_yet_available, UtilAnge.sdfText.format(cartRow.getAvailableDate())));
			context.allProductIsOK = false;
		} else if (cartRow.getQuantityAvailable() < 1 && isToday) {
			holder.availabilityLayout.setVisibility(View.VISIBLE);
			holder.notAvailable.setText(context.getString(R.string.product_unavailable));
			context.allProductIsOK = false;
		} else if (Cart.getInstance().getDeliveryMode() == WayOfConsumingActivity.WOC_DELIVERY
				&& !cartRow.getProduct().isDeliverable()) {
			holder.availabilityLayout.setVisibility(View.VISIBLE);
			holder.notAvailable.setText(context.getString(R.string.product_undeliverable));
			context.allProductIsOK = false;
		} else {
			holder.availabilityLayout.setVisibility(View.GONE);
		}

		holder.name.setText(cartRow.getProduct().getName());
		// Set on every bind because a recycled view may carry state from another row.
		holder.name.setTextColor(ContextCompat.getColor(context, R.color.angeBlackColor));
		
		holder.quantity.setText(String.valueOf(cartRow.getQuantityOutOfMenu()));
		// An empty description hides the line instead of leaving a blank gap.
		if (TextUtils.isEmpty(cartRow.getProduct().getDescription())) {
			holder.description.setVisibility(View.GONE);
		} else {
			holder.description.setText(cartRow.getProduct().getDescription());
			holder.description.setVisibility(View.VISIBLE);
		}
		
		// renderMenuRow hides these controls, so product rows must show them again explicitly.
		holder.cartProductQuantityLayout.setVisibility(View.VISIBLE);
		holder.productCartMenuPrice.setText(UtilAnge.getSpannedPrice(cartRow.getPriceTTC()));

		// Listeners are replaced on each bind so that a recycled row acts on the cartRow it now
		// shows.
		holder.plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cartRow.add(1);
				
				context.renderCart();
				context.setCartModified();
			}
		});
		holder.minusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cartRow.removeOne();
				// If the cart reports no products left after the removal, it is cleared and the
				// screen is closed through onBackPressed instead of being re-rendered.
				if (cartRow.getCart().getProductsCount() > 0) {
					context.renderCart();
					context.setCartModified();
				} else {
					Cart.getInstance().clear();
					context.onBackPressed();
				}
			}
		});
		// Removes every unit of this row; the second trash button below does the same.
		holder.productCartTrash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cartRow.removeAll();
				if (Cart.getInstance().getProductsCount() > 0) {
					context.renderCart();
					context.setCartModified();
				} else {
					Cart.getInstance().clear();
					context.onBackPressed();
				}
			}
		});
		holder.productCartTrash2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cartRow.removeAll();
				if (Cart.getInstance().getProductsCount() > 0) {
					context.renderCart();
					context.setCartModified();
				} else {
					Cart.getInstance().clear();
					context.onBackPressed();
				}
			}
		});
	}
	
	private void renderMenuRow(View convertView, ProductCartView holder, final Menu menuRow, int pos) {
		holder.name.setText(menuRow.getName());
		// A menu always shows a fixed quantity of 1.
		holder.quantity.setText("1");
		holder.description.setVisibility(View.VISIBLE);
		holder.description.setText(Html.fromHtml(menuRow.getDescription()));
		// A menu is flagged when isAllProductAvailable is false, but only for a same-day delivery.
		if (!menuRow.isAllProductAvailable() && isToday) {
			holder.availabilityLayout.setVisibility(View.VISIBLE);
			holder.notAvailable.setText(context.getString(R.string.product_unavailable));
			context.allProductIsOK = false;
		} else {
			holder.availabilityLayout.setVisibility(View.GONE);
		}		
		
		// Hides the quantity controls and shows the trash layout, so a menu can only be removed as
		// a whole.
		holder.cartProductQuantityLayout.setVisibility(View.GONE);
		holder.cartProductTrashLayout.setVisibility(View.VISIBLE);
		holder.productCartMenuPrice.setText(UtilAnge.getSpannedPrice(menuRow.getPriceTTC()));
		
		// A download starts only when the menu has a main image and no thumbnail yet; otherwise
		// the holder gets whatever thumbnail the Menu already holds.
		if (menuRow.hasMainImage() && menuRow.getThumbnail() == null) {
    		// The key combines the "cartrules_" prefix, the size resource and the image id, so
    		// each menu image at that size gets its own key.
    		String key = "cartrules_"+context.getString(R.string.p_prestashop_img48x48)+'_'+menuRow.getMainImageId();

    		ThumbnailTask task = new ThumbnailTask((Activity)convertView.getContext(), pos, holder, menuRow, 
    				context.getString(R.string.prestashop_apikey), key, true);
    				
			// The URL is filled from four resources: image server, cart-rules path segment, image
			// id and size.
			String imageSourceUrl = String.format(context.getString(R.string.prestashop_image_url_format), 
					context.getString(R.string.prestashop_imgserver), 
					context.getString(R.string.p_prestashop_cart_rules_abbvr),  ""+menuRow.getMainImageId(),
					context.getString(R.string.p_prestashop_img48x48));

			// Runs on AsyncTask.THREAD_POOL_EXECUTOR so that several row images can load in
			// parallel instead of queuing on the serial default executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageSourceUrl);
		} else {
			holder.setImageBitmap(menuRow.getThumbnail());
		}

		holder.productCartTrash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Removes the whole menu from the shared Cart, then re-renders or leaves the
				// screen in the same way as the product buttons.
				Cart.getInstance().removeMenu(menuRow);
				if (Cart.getInstance().getProductsCount() > 0) {
					context.renderCart();
					context.setCartModified();
				} else {
					Cart.getInstance().clear();
					context.onBackPressed();
				}
			}
		});
	}

	public int getCount() {
		return result==null?0:result.length;
	}
	public Object getItem(int position) {
		return position;
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(final int position, View convertView, ViewGroup parent) {
		ProductCartView holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_cart_product, null);
			holder = new ProductCartView(); 

			holder.thumbnail = (ImageView) convertView.findViewById(R.id.productCartPhoto);
			holder.name = (OmnesBoldTextView) convertView.findViewById(R.id.productCartName);
			holder.description = (TextView) convertView.findViewById(R.id.productCartDescription);
			holder.quantity = (OmnesBoldTextView) convertView.findViewById(R.id.productCartQuantity);
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.productCartDetail);
			holder.plusButton = (OmnesBoldButton) convertView.findViewById(R.id.cartProductAddOne);
			holder.minusButton = (OmnesBoldButton) convertView.findViewById(R.id.cartProductRemoveOne);
			holder.cartProductQuantityLayout = (LinearLayout) convertView.findViewById(R.id.cartProductQuantityLayout);
			holder.cartProductTrashLayout = (LinearLayout) convertView.findViewById(R.id.cartProductTrashLayout);
			holder.productCartTrash = (ImageButton) convertView.findViewById(R.id.productCartTrash);
			holder.productCartTrash2 = (ImageButton) convertView.findViewById(R.id.productCartTrash2);
			holder.productCartMenuPrice = (TextView) convertView.findViewById(R.id.productCartMenuPrice);
			holder.availabilityLayout = (RelativeLayout) convertView.findViewById(R.id.availabilityLayout);
			holder.notAvailable = (TextView) convertView.findViewById(R.id.notAvailable);
			convertView.setTag(holder);
		}
		else { 
			holder = (ProductCartView) convertView.getTag();
			// A recycled view first gets the default photo. This stops a product row, which never
			// sets a thumbnail, or a menu still loading from showing the previous row's image.
			holder.thumbnail.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_default_product_photo_c8d32d));
		}
		holder.position = position;
		// The background is reset on each bind for the same recycling reason.
		holder.layout.setBackgroundResource(R.drawable.ic_background_cart_product);
		if (result[position] instanceof CartRow) {
			renderProductRow(convertView, holder, (CartRow)result[position], position);
		} else if (result[position] instanceof Menu) {
			renderMenuRow(convertView, holder, (Menu)result[position], position);
		}
		return convertView;
	}
	
	/**
	 * Sends the shared Cart to the "carts" service with entity name "cart", using Cart's blank
	 * schema as the XML schema. On a reply it may re-render the cart, and it always releases the
	 * activity's mCartTask.
	 */
	private class PrestashopUpdateCartTask extends PrestashopCreateOrUpdate {
		private ProductCartView productCartView;

		public PrestashopUpdateCartTask(String baseUrl, String apiKey, ProductCartView productCartView) {
			super(baseUrl, false, apiKey, Cart.getInstance());
			this.setServiceName("carts");
			this.setEntityName("cart");
			this.productCartView = productCartView;
		}

		@Override
		protected void readBlankSchema() {
			xmlSchema = Cart.getBlankSchema();
		}

		@Override
		protected void onPostExecute(String xmlResponse) {
			// allProductIsOK is reset to true before any re-render, so binding during renderCart
			// can flag rows again. renderCart runs only when the reply starts with "<?xml" and
			// yields exactly one id entry.
			context.allProductIsOK = true;
			if (UtilAnge.isNotEmpty(xmlResponse) && xmlResponse.startsWith("<?xml")) {
				List<HashMap<String,Object>> resultArr = getFieldValuesList(xmlResponse, 
						new String[]{"id"});
				if (resultArr != null && resultArr.size() == 1) {
					context.renderCart();
				}
			}
			// Cleared on every reply, whether or not it was accepted.
			context.mCartTask = null;
		}
	}

}
