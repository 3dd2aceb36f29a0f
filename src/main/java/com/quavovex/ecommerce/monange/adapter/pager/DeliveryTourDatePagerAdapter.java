/*
 * Pages a store's planning days for delivery tours. Each day gets one DeliveryTourDateView, built
 * from that day alone in the constructor. The constructor chooses the selected day: the day
 * matching currentCalendar if it is open for ordering, or else the first open day. That day is
 * flagged and receives the calendar's time. instantiateItem binds each inflated page to its view
 * holder and lets a tap on an open day move the selection through goToCurrent. A null planning
 * gives zero pages and no holders.
 */
package com.quavovex.ecommerce.monange.adapter.pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.bean.StorePlanningDay;
import com.quavovex.ecommerce.monange.view.DeliveryTourDateView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DeliveryTourDatePagerAdapter extends PagerAdapter {

	private StorePlanningDay[] storePlanning;
	/**
	 * Holders matched one-to-one with storePlanning by index.
	 */
	private DeliveryTourDateView[] deliveryDateViews;
	private DeliveryTourDateView currentDeliveryDateView;
	/**
	 * Index of the chosen day, or -1 while none is chosen; goToCurrent uses it as an array index.
	 */
	private int selectedIndice;
	private boolean firstOpenedFound;
	/**
	 * Time-limit text view given by the caller; it is kept on the adapter.
	 */
	private TextView deliveryTourTimeLimit;


	public DeliveryTourDatePagerAdapter(StorePlanningDay[] storePlanning,
																			Calendar currentCalendar, TextView deliveryTourTimeLimit) {
		this.deliveryTourTimeLimit = deliveryTourTimeLimit;
		firstOpenedFound = false;
		selectedIndice=-1;
		this.storePlanning=storePlanning;
		if(this.storePlanning==null) return;

		deliveryDateViews = new DeliveryTourDateView[storePlanning.length];
		for (int i=0 ; i <storePlanning.length ; i++) {
			deliveryDateViews[i] = new DeliveryTourDateView(
					storePlanning[i]
			);
		}
		setSelectedDeliveryDate(currentCalendar);
	}


	/**
	 * Matching is done on yyyyMMdd text, so the time of day is ignored on both sides. The first
	 * loop ends at the first same-day match, open or closed. A closed match leaves dateFound false
	 * and lets the second loop take the earliest open day.
	 */
	private void setSelectedDeliveryDate(Calendar currentCalendar) {
		//RECHERCHE LA DATE SELECTIONNE
		boolean dateFound = false;
		boolean dateFoundClose = false;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		if(currentCalendar!=null) {
			Calendar checkCalendar = Calendar.getInstance();
			checkCalendar.setTimeInMillis(currentCalendar.getTimeInMillis());
			for (int i=0 ; i < this.storePlanning.length && !dateFound && !dateFoundClose ; i++) {
				if (dateFormat.format(storePlanning[i].getDeliveryDate().getTime()).equals(dateFormat.format(checkCalendar.getTime()))) {
					if(this.storePlanning[i].isOrderOpened()) {
						selectedIndice = i;
						dateFound = true;
					} else {
						dateFoundClose = true;
					}
				}
			}
		}
		if (!dateFound) {
			//PAS DE DATE SELECTIONNE ALORS ON SELECTIONNE LA DATE OUVERTE PROCHAINE
			for (int i=0 ; i <this.storePlanning.length && !dateFound; i++) {
				if(this.storePlanning[i].isOrderOpened()) {
					selectedIndice=i;
					dateFound=true;
				}
			}
		}
		// Both a matched day and a fallback day pass this test while the calendar is non-null, so
		// either one gets the calendar's hour and minute.
		if(dateFound && currentCalendar!=null && selectedIndice>-1) {
			//INDIQUE LE NOUVEAU JOUR COURANT SELECTIONNE
			deliveryDateViews[selectedIndice].setCurrentSelectedDeliveryDate(true);
			deliveryDateViews[selectedIndice].setCurrentHourAndMinute(currentCalendar.get(Calendar.HOUR_OF_DAY),currentCalendar.get(Calendar.MINUTE));
		}
	}

	/**
	 * Marks the holder at selectedIndice as current with its index and keeps a reference to it.
	 */
	public void goToCurrent() {
		deliveryDateViews[selectedIndice].setCurrent(selectedIndice);
		this.currentDeliveryDateView = deliveryDateViews[selectedIndice];
	}

	@Override
	public int getCount() {
		return this.storePlanning!=null ? this.storePlanning.length : 0;
	}

	public DeliveryTourDateView[] getDeliveryDateViews() {
		return deliveryDateViews;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new page is inflated on every call, and the holder's fields are rebound to that page's
		// views.
		View v =  inflater.inflate(R.layout.view_delivery_date, null);
		deliveryDateViews[position].deliveryDayName =  ((TextView) v.findViewById(R.id.deliveryDayName));
		deliveryDateViews[position].deliveryDayNumber = ((TextView) v.findViewById(R.id.deliveryDayNumber));
		deliveryDateViews[position].dateChooserLayout =(RelativeLayout)v.findViewById(R.id.date_chooser_layout);
		deliveryDateViews[position].init(position);
		// Closed days get no listener, so tapping them changes nothing.
		if(deliveryDateViews[position].isOrderOpen()) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedIndice = position;
					goToCurrent();
				}
			});
		}

		// The inflated view is both added to the pager and returned as the page key.
		container.addView(v, 0);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup view, int position, Object object) {
		view.removeView((RelativeLayout) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}
}
