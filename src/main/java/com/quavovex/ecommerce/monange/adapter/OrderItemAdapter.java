/*
 * Lists an order's menus and product rows on the order detail screen. The constructor copies
 * order.getMenuAndProductRows() into an array once, so the rows shown are those present at
 * construction. Each bind reuses an OrderProductItemView holder kept in the view's tag and picks a
 * renderer by runtime type. OrderRow rows show name, an "x" quantity, price and formatted price.
 * Menu rows show name, price and an HTML description, with no quantity.
 */
package com.quavovex.ecommerce.monange.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.activity.OrderDetailActivity;
import com.quavovex.ecommerce.monange.bean.Menu;
import com.quavovex.ecommerce.monange.bean.Order;
import com.quavovex.ecommerce.monange.bean.OrderRow;
import com.quavovex.ecommerce.monange.bean.PrestashopEntity;
import com.quavovex.ecommerce.monange.view.OrderProductItemView;
import com.quavovex.ecommerce.util.UtilAnge;

import java.util.List;

public class OrderItemAdapter extends BaseAdapter {

	PrestashopEntity[] result;
	OrderDetailActivity context;
	/**
	 * Static, so each new adapter's constructor replaces it and all instances share it.
	 */
	private static LayoutInflater inflater=null;
	private int DEFAULT_BACKGROUND_COLOR;
	Order order;

	public OrderItemAdapter(OrderDetailActivity context, Order order) {
		List<PrestashopEntity> tempList = order.getMenuAndProductRows();
		result = tempList.toArray(new PrestashopEntity[tempList.size()]);
		this.context = context;
		this.order = order;
		inflater = (LayoutInflater)context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DEFAULT_BACKGROUND_COLOR = ContextCompat.getColor(this.context, R.color.angeHaloColor);
	}
	
	/**
	 * Example: a quantity of 3 shows "x3". The description line carries the row's own formatted
	 * price string.
	 */
	private void renderProductRow(View convertView, OrderProductItemView holder, OrderRow orderRow, int pos) {
		holder.name.setText(orderRow.getProduct().getName());
		holder.quantity.setText("x"+String.valueOf(orderRow.getQuantity()));
		holder.price.setText(UtilAnge.getSpannedPrice(orderRow.getPriceTTC()));
		holder.description.setText(orderRow.getFormattedPrice());
	}
	
	private void renderMenuRow(View convertView, OrderProductItemView holder, Menu menuRow, int pos) {
		holder.name.setText(menuRow.getName());
		// Cleared because a recycled view may still hold a product row's quantity.
		holder.quantity.setText("");
		holder.price.setText(UtilAnge.getSpannedPrice(menuRow.getPriceTTC()));
		// The menu description is parsed as HTML into styled text.
		holder.description.setText(Html.fromHtml(menuRow.getDescription()));
	}

	public int getCount() {
		// A null array gives an empty list instead of a crash.
		return result==null?0:result.length;
	}
	public Object getItem(int position) {
		return position;
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(final int position, View convertView, ViewGroup parent) {
		OrderProductItemView holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_order_item, null);
			holder = new OrderProductItemView(); 

			holder.thumbnail = (ImageView) convertView.findViewById(R.id.productItemPhoto);
			holder.name = (TextView) convertView.findViewById(R.id.productItemName);
			holder.description = (TextView) convertView.findViewById(R.id.productItemDesc);
			holder.quantity = (TextView) convertView.findViewById(R.id.productItemQuantity);
			holder.price = (TextView) convertView.findViewById(R.id.productItemPrice);
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.productItemDetail);

			convertView.setTag(holder);
		}
		else {
			holder = (OrderProductItemView) convertView.getTag();
		}
		holder.position = position;
		// An entity that is neither an OrderRow nor a Menu is left unbound, so the recycled view
		// keeps its previous text.
		if (result[position] instanceof OrderRow) {
			renderProductRow(convertView, holder, (OrderRow)result[position], position);
		} else if (result[position] instanceof Menu) {
			renderMenuRow(convertView, holder, (Menu)result[position], position);
		}
		return convertView;
	}
	
}
