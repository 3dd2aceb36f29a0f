/*
 * Shows an array of orders as rows in the orders list, each with its coloured reference, delivery
 * date, product count and a total that reflects any loyalty discount. Rows are recycled: the first
 * bind inflates the layout and caches its views in an OrderView holder stored as the view's tag,
 * and later binds reuse that holder. Tapping the row area or its button passes that order to
 * showOrderDetail on the owning OrdersListActivity, so the context must be that activity.
 */
package com.quavovex.ecommerce.monange.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.activity.OrdersListActivity;
import com.quavovex.ecommerce.monange.bean.Order;
import com.quavovex.ecommerce.monange.view.OrderView;
import com.quavovex.ecommerce.util.UtilAnge;

public class OrderAdapter extends BaseAdapter {

	Order[] result;
	Context context;
	/**
	 * Static, so each new adapter's constructor replaces it and all instances share it.
	 */
	private static LayoutInflater inflater=null;

	public OrderAdapter(OrdersListActivity context, Order[] orders) {
		result = orders;
		this.context = context;
		inflater = (LayoutInflater)context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public int getCount() {
		// A null array gives an empty list instead of a crash.
		return result==null?0:result.length;
	}
	public Object getItem(int position) {
		// Returns the index itself, not the Order object.
		return position;
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(final int position, View convertView, ViewGroup parent) {
		OrderView holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_order, null);
			holder = new OrderView(); 

			holder.orderNumber = (TextView) convertView.findViewById(R.id.orderNumber);
			holder.orderPickupDate = (TextView) convertView.findViewById(R.id.orderPickupDate);
			holder.orderProductCount = (TextView) convertView.findViewById(R.id.orderProductCount);
			holder.orderEntityLayout = (RelativeLayout) convertView.findViewById(R.id.orderEntityLayout);
			holder.orderTotal = (TextView) convertView.findViewById(R.id.orderTotal);	
			holder.orderLoyalty = (TextView) convertView.findViewById(R.id.orderLoyalty);
			holder.orderViewButton = (Button) convertView.findViewById(R.id.orderViewButton);

			convertView.setTag(holder);
		}
		else {
			holder = (OrderView) convertView.getTag();
		}
		holder.position = position;
		// The label string is formatted with an empty argument, and the reference is then appended
		// as a separate span in the orange colour.
		holder.orderNumber.setText(TextUtils.concat(String.format(context.getString(R.string.order_reference_with_text), ""),
				UtilAnge.getSpannedTextWithColor(result[position].getReference(), context.getResources().getColor(R.color.angeOrangeColor))));
		// Example: 3 products gives the date, a dash, the x_products text for "3" and a trailing
		// "s"; 1 product gets no "s".
		holder.orderProductCount.setText(UtilAnge.sdtf.format(result[position].getDeliveryDate())
				+" - "+String.format(context.getString(R.string.x_products), ""+result[position].getProductsCount())
				+(result[position].getProductsCount()>1?"s":""));
		// Example: a total of 20.00 with loyalty of 3.00 shows 20.00 in the bad-price style
		// followed by 17.00, and -3.00 on the loyalty line. Without loyalty, that line is hidden
		// so a recycled row does not keep it.
		if (result[position].getOrderLoyalty() > 0) {
			holder.orderTotal.setText(TextUtils.concat(
					UtilAnge.getSpannedBadPrice(result[position].getOrderTotal()), 
					" ", UtilAnge.getSpannedPrice(result[position].getOrderTotal()-result[position].getOrderLoyalty())));
			holder.orderLoyalty.setText(UtilAnge.getSpannedPrice(-result[position].getOrderLoyalty()));
			holder.orderLoyalty.setVisibility(View.VISIBLE);
		} else {
			holder.orderTotal.setText(UtilAnge.getSpannedPrice(result[position].getOrderTotal()));
			holder.orderLoyalty.setVisibility(View.GONE);
		}

		// Listeners are set on every bind so that a recycled row opens the order at its current
		// position.
		holder.orderEntityLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((OrdersListActivity)context).showOrderDetail(result[position]);
			}
		});
		holder.orderViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((OrdersListActivity)context).showOrderDetail(result[position]);
			}
		});
		return convertView;
	}
}
